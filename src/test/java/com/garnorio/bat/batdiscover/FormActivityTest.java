/*
 * Walks FormActivity from typed fields, through a camera result, to Next, then reads the stored
 * current customer back by the id handed to BoxActivity. It checks that the typed text, the
 * district id, the intent's coordinates and the decoded photo all reach the record, and that the
 * form stays open underneath.
 */
package com.garnorio.bat.batdiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import customclasses.ClassCustomers;

import models.ModelCustomers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest extends AppTest {

    @Test
    public void nextStoresTheTypedCustomerAndOpensBox() throws Exception {
        // Logging in stores the districts that the spinner lists.
        logIn("BP1001", "secret1");
        new ModelCustomers(app).InitiateCurrentCustomer();
        Intent start = new Intent(app, FormActivity.class).putExtra("edit", false).putExtra("latitude", "23.81").putExtra("longitude", "90.41");
        FormActivity form = Robolectric.buildActivity(FormActivity.class, start).setup().get();
        ((EditText) form.findViewById(R.id.full_name)).setText("Nusrat Jahan");
        ((EditText) form.findViewById(R.id.phone_number)).setText("01811000000");
        ((EditText) form.findViewById(R.id.email)).setText("nusrat@example.com");
        ((Spinner) form.findViewById(R.id.district)).setSelection(2);

        form.findViewById(R.id.take_photo).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 4×3 thumbnail, so decoding the stored bytes back to width 4 shows the photo survived
        // the PNG round trip.
        Bitmap thumbnail = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // receiveResult is delivered through onActivityResult with the camera's request code.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));

        // With spinner position 2 chosen, the stored district is expected to be "5", the backend's
        // id for that title rather than the position.
        form.findViewById(R.id.next_button).performClick();
        Intent box = shadowOf(form).getNextStartedActivity();
        assertEquals(BoxActivity.class.getName(), box.getComponent().getClassName());
        assertTrue(box.getLongExtra("start_time", 0) > 0);
        ClassCustomers stored = new ModelCustomers(app).SelectCurrentCustomer(box.getIntExtra("id", -1));
        assertEquals("Nusrat Jahan", stored.full_name);
        assertEquals("01811000000", stored.phone_number);
        assertEquals("nusrat@example.com", stored.email);
        assertEquals("5", stored.district);
        assertEquals("23.81", stored.latitude);
        assertEquals("90.41", stored.longitude);
        assertEquals(4, BitmapFactory.decodeByteArray(stored.photo, 0, stored.photo.length).getWidth());
        assertTrue(!form.isFinishing());
    }
}
