package com.garnorio.bat.batdiscover;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import customclasses.ClassUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zenmerex.ZenmeRex;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void showsTheStoredPromoter() {
        new ZenmeRex(RuntimeEnvironment.getApplication()).setUserDetails(new ClassUser("BP1001", "Rahim Uddin", 0, 3, 42, "01711000000", ""));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Rahim Uddin", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
        assertEquals("01711000000", ((TextView) home.findViewById(R.id.phone_number)).getText().toString());
        assertEquals("3", home.todayUploads.getText().toString());
        assertEquals("42", home.totalUploads.getText().toString());
    }
}
