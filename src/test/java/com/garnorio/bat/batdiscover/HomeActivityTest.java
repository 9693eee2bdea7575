/*
 * Covers the home screen end to end. The tests check the stored promoter's details and picture,
 * starting a session from a location fix, the permission and location-settings paths, and location
 * updates that follow the screen's lifecycle. They also cover the pending-customer list with
 * re-submit, re-submit all, delete and log out. State is put into ZenmeRex, ModelCustomers and
 * Robolectric shadows before the activity is built. Background work is waited for with await and
 * awaitUploads from AppTest.
 */
package com.garnorio.bat.batdiscover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import customclasses.ClassUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import models.ModelCustomers;
import models.ModelDistricts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import zenmerex.ZenmeRex;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTest {

    /**
     * Reads a TextView's text under any parent, whether a window, a list row or a dialog.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Produces real PNG bytes, so tests can check a decoded picture by its width or height.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void storePromoter(String photoURL) {
        // The values 3 and 42 are expected back on screen as today's and total uploads.
        new ZenmeRex(app).setUserDetails(new ClassUser("BP1001", "Rahim Uddin", 0, 3, 42, "01711000000", photoURL));
    }

    private void allowLocation(boolean on) {
        // Grants fine location before switching providers, so callers differ only in the on/off
        // state.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocationOn(on);
    }

    @Test
    public void showsTheStoredPromoter() {
        // The text "null" as the photo URL is expected to leave the bundled user drawable in
        // place.
        storePromoter("null");
        HomeActivity home = home();
        assertEquals("Rahim Uddin", text(home.getWindow().getDecorView(), R.id.user_name));
        assertEquals("01711000000", text(home.getWindow().getDecorView(), R.id.phone_number));
        assertEquals("3", home.todayUploads.getText().toString());
        assertEquals("42", home.totalUploads.getText().toString());
        ImageView picture = home.findViewById(R.id.profile_picture);
        assertEquals(R.drawable.user, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void loadsTheProfilePictureFromItsUrl() throws Exception {
        File file = File.createTempFile("profile", ".png");
        Files.write(file.toPath(), png(5, 7));
        storePromoter(Uri.fromFile(file).toString());
        ImageView picture = home().findViewById(R.id.profile_picture);
        // The picture loads asynchronously, so the test waits for it; a height of 7 proves it came
        // from the file rather than the default drawable.
        await(() -> picture.getDrawable() != null);
        assertEquals(7, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void startNewSessionWithAFixOpensTheForm() {
        allowLocation(true);
        // With a fix present, the press is expected to pass the coordinates on as strings, keep
        // the latitude in ZenmeRex and finish Home.
        setLastFix(23.81, 90.41);
        HomeActivity home = home();
        touch(home.findViewById(R.id.start_new_session));
        Intent form = nextStarted();
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("23.81", form.getStringExtra("latitude"));
        assertEquals("90.41", form.getStringExtra("longitude"));
        assertEquals("23.81", new ZenmeRex(app).getLat());
        assertTrue(home.isFinishing());
    }

    @Test
    public void startNewSessionNeedsLocationOnAndAFix() {
        allowLocation(false);
        HomeActivity home = home();
        touch(home.findViewById(R.id.start_new_session));
        // With location off, the press opens the location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

        allowLocation(true);
        touch(home.findViewById(R.id.start_new_session));
        // With location on but no fix, the press only shows a toast and starts nothing; the
        // earlier settings intent was already consumed by nextStarted.
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void grantedPermissionRunsTheLocationLookupAgain() {
        setLocationOn(true);
        setLastFix(22.36, 91.78);
        HomeActivity home = home();
        // Without the permission, creating Home requests ACCESS_FINE_LOCATION.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        touch(home.findViewById(R.id.start_new_session));
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        // A press while the permission is still missing shows a toast, and the permission request
        // shows up as a started intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 1 with a granted result should run the lookup again, after which the same
        // press finds the 22.36 fix.
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        touch(home.findViewById(R.id.start_new_session));
        assertEquals("22.36", nextStarted().getStringExtra("latitude"));
    }

    @Test
    public void locationUpdatesEndWhenTheScreenStopsAndStartAgainWithIt() {
        allowLocation(true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        controller.pause();
        // Granting while paused registers location listeners. Stopping removes all of them, and
        // restart plus resume registers them again once the looper idles.
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(location.getLocationUpdateListeners().isEmpty());
        controller.resume().pause().stop();
        assertTrue(location.getLocationUpdateListeners().isEmpty());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(location.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pendingRowShowsTheCustomerAndReSubmitsIt() throws Exception {
        logIn("BP1001", "secret1");
        // Two pending rows: a valid one with a 6×2 photo, and one the backend rejects for a blank
        // name, a bad email and district "9".
        new ModelCustomers(app).InsertObject(customer("Sadia Islam", "", "2", png(6, 2)));
        new ModelCustomers(app).InsertObject(customer("", "bad", "9", new byte[0]));
        // The default zone is set to UTC before Home is built, so the row's date text does not
        // depend on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        HomeActivity home = home();
        ListView list = home.findViewById(R.id.pending_update_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sadia Islam", text(row, R.id.name_tv));
        assertEquals("14-11-2023 22:13:20", text(row, R.id.date_tv));
        // Row images are decoded from the stored bytes, and width 6 identifies this photo.
        assertEquals(6, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.client_image)).getDrawable()).getBitmap().getWidth());

        touch(list.getAdapter().getView(1, null, list).findViewById(R.id.re_submit_button));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The full name field is required.\nThe email must be a valid email address.\nThe selected district id is invalid.\n",
                ShadowToast.getTextOfLatestToast());
        // A rejected re-submit shows the server messages as a toast and keeps the row, so the
        // count stays 2.
        assertEquals(2, list.getAdapter().getCount());

        touch(row.findViewById(R.id.re_submit_button));
        // Two presses on the same row must still send it only once: one row is left, and both
        // counters read 1 after all uploads end.
        touch(row.findViewById(R.id.re_submit_button));
        await(() -> list.getAdapter().getCount() == 1);
        awaitUploads();
        // The row left is the rejected one, whose name is blank.
        assertEquals("", text(list.getAdapter().getView(0, null, list), R.id.name_tv));
        assertEquals("1", home.todayUploads.getText().toString());
        assertEquals("1", home.totalUploads.getText().toString());
    }

    @Test
    public void reSubmitAllSendsAtMostAHundredRowsAPress() throws Exception {
        logIn("BP1001", "secret1");
        // Stores 101 valid rows, one more than the count a single press is expected to send.
        for (int i = 0; i < 101; i++) {
            new ModelCustomers(app).InsertObject(customer("Customer " + i, "c" + i + "@example.com", "1", new byte[0]));
        }
        HomeActivity home = home();
        touch(home.findViewById(R.id.re_submit_all));
        touch(home.findViewById(R.id.re_submit_all));
        // Two presses still stop at 100 uploads with one row left, and this is checked again after
        // every queued upload has ended.
        await(() -> "100".equals(home.totalUploads.getText().toString()));
        awaitUploads();
        assertEquals("100", home.totalUploads.getText().toString());
        assertEquals(1, new ModelCustomers(app).SelectObjects().length);
    }

    @Test
    public void longPressDeletesTheRowOnceConfirmed() throws Exception {
        new ModelCustomers(app).InsertObject(customer("Sadia Islam", "", "2", new byte[0]));
        HomeActivity home = home();
        ListView list = home.findViewById(R.id.pending_update_list);
        // A long press on the row's name asks for a confirmation that names the customer.
        // Confirming empties the table, removes the adapter and hides re-submit all.
        list.getAdapter().getView(0, null, list).findViewById(R.id.name_tv).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete Sadia Islam", text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter() == null);
        assertEquals(0, new ModelCustomers(app).SelectObjects().length);
        assertEquals(View.GONE, home.findViewById(R.id.re_submit_all).getVisibility());
    }

    @Test
    public void logOutClearsThePromoterAndTablesAndOpensLogIn() throws Exception {
        logIn("BP1001", "secret1");
        new ModelCustomers(app).InsertObject(customer("Sadia Islam", "", "2", new byte[0]));
        // Log out is expected to open the login screen and to clear the token, the user name, the
        // pending customers and the districts.
        home().findViewById(R.id.log_out).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("", new ZenmeRex(app).getAuthToken());
        assertEquals("", new ZenmeRex(app).getUserDetails().userName);
        assertEquals(0, new ModelCustomers(app).SelectObjects().length);
        assertTrue(new ModelDistricts(app).GetDistricts().isEmpty());
    }
}
