/*
 * Exercises the box screen that follows the form, starting it the way FormActivity does, with a
 * stored current customer's id and a start time. Each test picks yes or no through touch events.
 * It then reads the outcome from toasts, the result dialog, the upload counters in ZenmeRex and
 * the rows left in ModelCustomers. The backend's answers decide between the success dialog and the
 * one listing server messages. Connectivity is switched off through AppTest to reach the offline
 * dialog and the pending row that Home shows afterwards.
 */
package com.garnorio.bat.batdiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import customclasses.ClassCustomers;

import models.ModelCustomers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zenmerex.ZenmeRex;

@RunWith(RobolectricTestRunner.class)
public class BoxActivityTest extends AppTest {

    /** A current customer, as FormActivity leaves it, and the box screen for it. */
    private BoxActivity box(ClassCustomers customer) throws Exception {
        logIn("BP1003", "secret3");
        ModelCustomers customers = new ModelCustomers(app);
        // The current customer is initiated before the insert, in the same order FormActivityTest
        // uses.
        customers.InitiateCurrentCustomer();
        int id = customers.InsertCurrentCustomer(customer);
        // The start time lies 95000 ms in the past, which is why failedUploadIsKeptAndListedOnHome
        // expects a stored session time of 95.
        Intent intent = new Intent(app, BoxActivity.class).putExtra("id", id).putExtra("start_time", System.currentTimeMillis() - 95000);
        return Robolectric.buildActivity(BoxActivity.class, intent).setup().get();
    }

    /** Chooses yes and presses Next; returns the result dialog once it shows. */
    private Dialog submit(BoxActivity box) throws Exception {
        touch(box.findViewById(R.id.yes_button));
        touch(box.findViewById(R.id.next_button));
        // Both the success and the failure dialogs hold start_new_session, so this wait ends on
        // either outcome.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.start_new_session) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void assertHomeStartedAsANewTask() {
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Uses exact equality, so any extra flag on the Home intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void nextNeedsABoxChoice() throws Exception {
        BoxActivity box = box(customer("Sadia Islam", "", "1", new byte[0]));
        touch(box.findViewById(R.id.next_button));
        // Pressing Next before a choice only shows a toast. Switching from yes to no then shows
        // that the latest choice wins: the chosen button gets the disabled background and the
        // other goes back to white.
        assertEquals("Select PTR Box status please.", ShadowToast.getTextOfLatestToast());
        touch(box.findViewById(R.id.yes_button));
        touch(box.findViewById(R.id.no_button));
        assertEquals("no", box.box_collected);
        assertEquals(R.drawable.disabled_button, shadowOf(box.no.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.button_white, shadowOf(box.yes.getBackground()).getCreatedFromResId());
    }

    @Test
    public void acceptedUploadStoresTheCountsAndStartsANewSession() throws Exception {
        BoxActivity box = box(customer("Sadia Islam", "sadia@example.com", "5", new byte[]{1, 2, 3}));
        Dialog success = submit(box);
        // The success dialog has no try_again view.
        assertEquals(null, success.findViewById(R.id.try_again));
        assertEquals(1, new ZenmeRex(app).getTodayUploads());
        assertEquals(1, new ZenmeRex(app).getTotalUploads());
        touch(success.findViewById(R.id.start_new_session));
        // -1 means no current customer remains once a new session starts.
        assertEquals(-1, new ModelCustomers(app).GetCurrentCustomerId());
        assertHomeStartedAsANewTask();
    }

    @Test
    public void refusedUploadListsTheServerMessagesInOrder() throws Exception {
        // Each field is picked to break one server rule: blank name and phone, an invalid email,
        // district "7", and the latitude "north" for the last message. The expected text keeps the
        // server's order, with a newline after each message.
        ClassCustomers refused = new ClassCustomers(0, "", "", "", "", "not-an-address", "7", "", "", "", "", "", "", "",
                new byte[0], "north", "90.41", 0, "", "");
        Dialog dialog = submit(box(refused));
        assertEquals("The full name field is required.\nThe phone number field is required.\nThe email must be a valid email address.\n"
                + "The selected district id is invalid.\nProblem with internal system values\n",
                ((TextView) dialog.findViewById(R.id.error_message)).getText().toString());
    }

    @Test
    public void offlineUploadCanBeTriedAgain() throws Exception {
        BoxActivity box = box(customer("Sadia Islam", "", "2", new byte[0]));
        setOnline(false);
        Dialog offline = submit(box);
        assertEquals("No internet.", ((TextView) offline.findViewById(R.id.error_message)).getText().toString());
        setOnline(true);
        touch(offline.findViewById(R.id.try_again));
        // The retry must open a new dialog, so the wait rejects the offline dialog if it is still
        // the latest.
        await(() -> ShadowDialog.getLatestDialog() != offline && ShadowDialog.getLatestDialog().findViewById(R.id.start_new_session) != null);
        assertEquals(1, new ZenmeRex(app).getTotalUploads());
    }

    @Test
    public void failedUploadIsKeptAndListedOnHome() throws Exception {
        BoxActivity box = box(customer("Sadia Islam", "", "2", new byte[0]));
        setOnline(false);
        touch(submit(box).findViewById(R.id.start_new_session));
        assertHomeStartedAsANewTask();
        ClassCustomers[] pending = new ModelCustomers(app).SelectObjects();
        // The failed upload becomes one pending row that carries the yes choice and the 95 s
        // session.
        assertEquals(1, pending.length);
        assertEquals("yes", pending[0].box_collected);
        assertEquals(95, pending[0].session_time);
        assertEquals(-1, new ModelCustomers(app).GetCurrentCustomerId());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.pending_update_list);
        assertNotNull(list.getAdapter());
        assertEquals("Sadia Islam", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name_tv)).getText().toString());
    }
}
