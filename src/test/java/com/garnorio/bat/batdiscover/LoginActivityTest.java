package com.garnorio.bat.batdiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Arrays;

import models.ModelDistricts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zenmerex.ZenmeRex;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

    private LoginActivity typeAndLogIn(String bpCode, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.bp_code)).setText(bpCode);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void logInStoresThePromoterAndDistrictsAndOpensHome() throws Exception {
        LoginActivity login = typeAndLogIn("BP1002", "secret2");
        await(login::isFinishing);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        ZenmeRex zenmeRex = new ZenmeRex(app);
        assertEquals("Karima Begum", zenmeRex.getUserDetails().userName);
        assertEquals("BP1002", zenmeRex.getUserDetails().bpCode);
        assertFalse(zenmeRex.getAuthToken().isEmpty());
        assertEquals(Arrays.asList("Chattogram", "Dhaka", "Sylhet"), new ModelDistricts(app).GetDistricts());
        assertEquals(5, new ModelDistricts(app).GetDistrictByTitle("Sylhet"));
    }

    @Test
    public void refusedLogInShowsAMessageAndStays() throws Exception {
        LoginActivity login = typeAndLogIn("BP1002", "wrong");
        await(() -> "Wrong BP code or password.".equals(ShadowToast.getTextOfLatestToast()));
        setOnline(false);
        login.findViewById(R.id.login_button).performClick();
        assertEquals("No internet.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(nextStarted());
        assertTrue(new ZenmeRex(app).getAuthToken().isEmpty());
    }

    @Test
    public void storedTokenGoesStraightToHome() {
        new ZenmeRex(app).setAuthToken("token");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
