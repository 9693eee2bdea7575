/*
 * Final screen of a customer session: the user marks whether a box was collected, then Next saves
 * the session length, the box answer and the end time into the current customer row and posts that
 * row as a form to the server's store_latest endpoint. A background task sends the request. Back
 * on the UI thread, it either stores the returned upload counts and offers a new session, or lists
 * the server's validation messages in a retry dialog. The shared flag progressDialogShow ties
 * these steps together: it is set when the progress dialog opens, cleared by CloseDialog, and
 * blocks a second submission while set.
 */
package com.garnorio.bat.batdiscover;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import customclasses.ClassCustomers;

import helpermethods.NetworkHelpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import models.ModelCustomers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zenmerex.ZenmeRex;

public class BoxActivity extends AppCompatActivity {

    /**
     * Empty until a Yes or No press sets it to "yes" or "no"; Next refuses to submit while it is
     * empty.
     */
    String box_collected;
    Context context;
    Button yes, no;
    /**
     * Starts from the intent extra, or -1 when that extra is absent, but submitToServer replaces
     * it with the model's current customer id before use.
     */
    int id;
    /**
     * Snapshot of the current customer, read back after the update in submitToServer. The
     * background task serializes this object, and a retry resends it unchanged.
     */
    ClassCustomers customer;
    ProgressDialog progressDialog;
    /**
     * True while progressDialog is on screen; set wherever that dialog is shown and cleared only
     * by CloseDialog.
     */
    boolean progressDialogShow;
    String code;
    /**
     * Session start in epoch milliseconds, taken from the intent; 0 when the extra is missing.
     */
    long start_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box);

        context = this;
        // Must be set before any touch, because the Next listener calls isEmpty on it.
        box_collected = "";

        code = getIntent().getStringExtra("code");

        InitializeIntentValues();
        InitializeOnScreenElements();
    }

    private void InitializeIntentValues() {
        Intent intent = getIntent();

        id = intent.getIntExtra("id", -1);
        start_time = intent.getLongExtra("start_time", 0);
    }

    private void InitializeOnScreenElements() {

        yes = findViewById(R.id.yes_button);
        yes.setBackgroundResource(R.drawable.button_white);
        // One listener class serves both answer buttons and tells them apart by view id; both
        // buttons start with the unselected white background.
        yes.setOnTouchListener(new BoxCollectedOnTouchListener());

        no = findViewById(R.id.no_button);
        no.setBackgroundResource(R.drawable.button_white);
        no.setOnTouchListener(new BoxCollectedOnTouchListener());

        Button next = findViewById(R.id.next_button);
        next.setOnTouchListener(new NextButtonOnTouchListener());
    }

    /**
     * Order matters: the customer row is updated first and only then read back, so the posted
     * snapshot carries the new session time, box answer and end time.
     */
    private void submitToServer() {
        long end_time = Calendar.getInstance().getTimeInMillis();
        // Elapsed seconds, truncated by integer division: a start of 1,000,000 ms and an end of
        // 1,045,500 ms give 45,500 ms and a session_time of 45.
        int difference = (int) (end_time - start_time) / 1000;

        ModelCustomers mc = new ModelCustomers(context);

        id = mc.GetCurrentCustomerId();
        // The end time is stored as its millisecond count in text, and the task later sends it as
        // the time field.
        mc.UpdateCurrentCustomerById(id, difference, box_collected, String.valueOf(end_time));
        customer = mc.SelectCurrentCustomer(id);

        // The progress dialog opens before the network check, so the no-network path relies on
        // UnsuccessfulDialogShow calling CloseDialog to remove it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Sending data");
        progressDialog.setMessage("Please wait a while");
        progressDialog.show();
        progressDialogShow = true;

        ZenmeRex sp = new ZenmeRex(context);

        NetworkHelpers networkHelpers = new NetworkHelpers(context);
        if (networkHelpers.isNetworkAvailable()) {
            // The API token travels in the URL query, while the customer fields go in the request
            // body that the task builds.
            new CustomerStoreAsyncTask(this).execute(sp.getAPI() + "customers/store_latest?api_token=" + sp.getAuthToken());
        } else {
            UnsuccessfulDialogShow("No internet.");
        }
    }

    private void verifyOTP() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_verify_code);

        Button verifyButton = dialog.findViewById(R.id.verifyButton);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText codeEditText = dialog.findViewById(R.id.codeEditText);
                String verifyCode = codeEditText.getText().toString();

                if (verifyCode.equals(getIntent().getStringExtra("code"))) {
                    submitToServer();
                } else {
                    Toast.makeText(context, "Wrong code. Try again.", Toast.LENGTH_SHORT).show();
                }

                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Adds each array element followed by a newline: ["a","b"] added onto "x\n" gives "x\na\nb\n".
     * An empty array returns the text unchanged.
     */
    private String AppendErrorText(JSONArray array, String errorText) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            errorText = errorText + array.getString(i) + '\n';
        }
        return errorText;
    }

    /**
     * Dismisses the progress dialog and shows the completion dialog, whose only action starts a
     * fresh session.
     */
    private void SuccessfulDialogShow() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_successful_submission);
        // A transparent window background means only the layout's own drawing shows, instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.start_new_session).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on press-down and returns true, consuming the whole gesture, so no later
                // click is delivered for the same touch.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ModelCustomers modelCustomers = new ModelCustomers(context);
                        // Resets the model's current customer before leaving, so the next session
                        // does not reuse this record.
                        modelCustomers.InitiateCurrentCustomer();
                        dialog.cancel();
                        Intent intent = new Intent(BoxActivity.this, HomeActivity.class);
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from
                        // HomeActivity cannot return to this finished session.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        CloseDialog();
        dialog.show();
    }

    /**
     * Shows errorMessage, which is empty when no checked field reported an error. The dialog
     * offers either a retry with the same snapshot or giving up the upload for a new session.
     */
    private void UnsuccessfulDialogShow(String errorMessage) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_unsuccessful_submission);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView errorTextView = dialog.findViewById(R.id.error_message);
        errorTextView.setText(errorMessage);
        dialog.findViewById(R.id.try_again).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Retry reopens the progress dialog and resends the existing customer
                        // snapshot, with no network check and without updating the model row
                        // again.
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle("Sending data");
                        progressDialog.setMessage("Please wait a while");
                        progressDialog.show();
                        progressDialogShow = true;

                        dialog.cancel();

                        final ZenmeRex sp = new ZenmeRex(context);
                        new CustomerStoreAsyncTask(BoxActivity.this).execute(sp.getAPI() + "customers/store_latest?api_token=" + sp.getAuthToken());
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        dialog.findViewById(R.id.start_new_session).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ModelCustomers modelCustomers = new ModelCustomers(context);
                        // Before the reset, the unsent snapshot is passed to the model's
                        // InsertObject, so the record is kept locally rather than dropped.
                        modelCustomers.InsertObject(customer);
                        modelCustomers.InitiateCurrentCustomer();
                        dialog.cancel();
                        Intent intent = new Intent(BoxActivity.this, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                        break;
                }
                return true;
            }
        });
        // Dismisses the progress dialog before this one appears. When called from onPostExecute
        // after its own CloseDialog, this second call does nothing because the flag is already
        // cleared.
        CloseDialog();
        dialog.show();
    }

    private void CloseDialog() {
        // A destroyed activity's window is gone, and dismissing a dialog on it would throw.
        if (this.progressDialogShow && !isDestroyed()) {
            progressDialogShow = false;
            progressDialog.dismiss();
        }
    }

    /**
     * Submits on press-down, and only once a box choice exists. A press while a submission is
     * under way starts none.
     */
    private class NextButtonOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (progressDialogShow)
                        break;
                    if (!box_collected.isEmpty()) {
                        submitToServer();
                    } else {
                        Toast.makeText(getApplicationContext(), "Select PTR Box status please.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Posts the customer snapshot on a worker thread and handles the reply on the UI thread. It
     * holds the activity only weakly and uses that reference just to check that the activity is
     * still alive before showing dialogs.
     */
    private class CustomerStoreAsyncTask extends AsyncTask<String, Void, String> {

        private final WeakReference<BoxActivity> boxActivityWeakReference;

        private CustomerStoreAsyncTask(BoxActivity activity) {
            boxActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty unless the server answers HTTP 200. Any other code or any exception
            // returns "", which onPostExecute reports as no server response.
            String result = "";
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // The read times out after 20 s and the connect after 30 s; either timeout lands
                // in the IOException handler.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(30000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder;
                Log.d("ID", String.valueOf(id));
                Log.d("PHOTO", "data:image/png;base64," + Base64.encodeToString(customer.photo, Base64.NO_WRAP).replaceAll(" ", ""));

                // The photo field is sent only when its Base64 text is non-empty. A zero-length
                // photo array takes the second branch, which is the same field list without photo.
                if (!Base64.encodeToString(customer.photo, Base64.NO_WRAP).replaceAll(" ", "").isEmpty()) {
                    builder = new Uri.Builder()
                            .appendQueryParameter("full_name", customer.full_name)
                            .appendQueryParameter("facebook_name", customer.facebook_name)
                            .appendQueryParameter("phone_number", customer.phone_number)
                            .appendQueryParameter("reference_number", customer.reference_number)
                            .appendQueryParameter("email", customer.email)
                            .appendQueryParameter("district_id", customer.district)
                            .appendQueryParameter("dob", customer.dob)
                            .appendQueryParameter("nid", customer.nid)
                            .appendQueryParameter("profession", customer.profession)
                            .appendQueryParameter("institution", customer.institution)
                            .appendQueryParameter("interests", customer.interests)
                            .appendQueryParameter("last_place", customer.last_place)
                            .appendQueryParameter("photo", "data:image/png;base64," + Base64.encodeToString(customer.photo, Base64.NO_WRAP).replaceAll(" ", ""))
                            .appendQueryParameter("lat", customer.latitude)
                            .appendQueryParameter("long", customer.longitude)
                            .appendQueryParameter("session_time", String.valueOf(customer.session_time))
                            .appendQueryParameter("brand", customer.brand)
                            .appendQueryParameter("box_collected", customer.box_collected)
                            .appendQueryParameter("time", customer.timestamp);
                } else {
                    builder = new Uri.Builder()
                            .appendQueryParameter("full_name", customer.full_name)
                            .appendQueryParameter("facebook_name", customer.facebook_name)
                            .appendQueryParameter("phone_number", customer.phone_number)
                            .appendQueryParameter("reference_number", customer.reference_number)
                            .appendQueryParameter("email", customer.email)
                            .appendQueryParameter("district_id", customer.district)
                            .appendQueryParameter("dob", customer.dob)
                            .appendQueryParameter("nid", customer.nid)
                            .appendQueryParameter("profession", customer.profession)
                            .appendQueryParameter("institution", customer.institution)
                            .appendQueryParameter("interests", customer.interests)
                            .appendQueryParameter("last_place", customer.last_place)
                            .appendQueryParameter("lat", customer.latitude)
                            .appendQueryParameter("long", customer.longitude)
                            .appendQueryParameter("session_time", String.valueOf(customer.session_time))
                            .appendQueryParameter("brand", customer.brand)
                            .appendQueryParameter("box_collected", customer.box_collected)
                            .appendQueryParameter("time", customer.timestamp);
                }

                // getEncodedQuery yields percent-encoded name=value pairs joined by &, used here
                // as a form-encoded body rather than as part of the URL.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int responseCode = conn.getResponseCode();
                Log.d("RESPONSE CODE", String.valueOf(responseCode) + " 200");
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String output;
                    // Lines are joined without separators, which is enough for a JSON body.
                    while ((output = br.readLine()) != null) {
                        result = result + output;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("RESPONSE", s);

            // Expected reply is {"success":true,"data":{"total_uploads":n,"today_uploads":m}} or
            // {"success":false,"errors":{field:[messages]}}. A missing key or non-JSON text throws
            // JSONException, which the catch block reports.
            if (!s.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        JSONObject userData = jsonObject.getJSONObject("data");
                        ZenmeRex sp = new ZenmeRex(context);
                        // Saves the server's upload counts through ZenmeRex, total first and then
                        // today.
                        sp.setUploads(userData.getInt("total_uploads"), userData.getInt("today_uploads"));

                        CloseDialog();
                        // Dialogs are shown only while the activity is alive, not finishing and
                        // not destroyed, as after a rotation. A dialog on a gone window fails to
                        // attach.
                        if (boxActivityWeakReference.get() != null && !boxActivityWeakReference.get().isFinishing() && !boxActivityWeakReference.get().isDestroyed())
                            SuccessfulDialogShow();
                    } else {
                        CloseDialog();
                        JSONObject errors = jsonObject.getJSONObject("errors");
                        String errorText = "";

                        // Messages are collected in this fixed field order. Error keys not checked
                        // here, such as reference_number or profession, are ignored.
                        if (!errors.isNull("full_name")) {
                            errorText = AppendErrorText(errors.getJSONArray("full_name"), errorText);
                        }
                        if (!errors.isNull("phone_number")) {
                            errorText = AppendErrorText(errors.getJSONArray("phone_number"), errorText);
                        }
                        if (!errors.isNull("email")) {
                            errorText = AppendErrorText(errors.getJSONArray("email"), errorText);
                        }
                        if (!errors.isNull("district_id")) {
                            errorText = AppendErrorText(errors.getJSONArray("district_id"), errorText);
                        }
                        if (!errors.isNull("dob")) {
                            errorText = AppendErrorText(errors.getJSONArray("dob"), errorText);
                        }
                        if (!errors.isNull("nid")) {
                            errorText = AppendErrorText(errors.getJSONArray("nid"), errorText);
                        }
                        if (!errors.isNull("brand")) {
                            errorText = AppendErrorText(errors.getJSONArray("brand"), errorText);
                        }
                        if (!errors.isNull("interests")) {
                            errorText = AppendErrorText(errors.getJSONArray("interests"), errorText);
                        }
                        // Errors on lat, long, box_collected or session_time add one generic line,
                        // once, however many of them are present. With errors {"email":["Bad
                        // email"],"lat":["Required"]} the text becomes "Bad email\nProblem with
                        // internal system values\n".
                        if (!errors.isNull("lat") || !errors.isNull("long") || !errors.isNull("box_collected") || !errors.isNull("session_time")) {
                            JSONArray array = new JSONArray();
                            array.put("Problem with internal system values");
                            errorText = AppendErrorText(array, errorText);
                        }
                        // facebook_name is checked after the generic line, so its messages come
                        // after that line.
                        if (!errors.isNull("facebook_name")) {
                            errorText = AppendErrorText(errors.getJSONArray("facebook_name"), errorText);
                        }

                        if (boxActivityWeakReference.get() != null && !boxActivityWeakReference.get().isFinishing() && !boxActivityWeakReference.get().isDestroyed()) {
                            UnsuccessfulDialogShow(errorText);
                        }
                    }
                } catch (JSONException e) {
                    CloseDialog();
                    e.printStackTrace();
                    if (boxActivityWeakReference.get() != null && !boxActivityWeakReference.get().isFinishing() && !boxActivityWeakReference.get().isDestroyed())
                        UnsuccessfulDialogShow("Server response could not be found.");
                }
            } else {
                CloseDialog();
                if (boxActivityWeakReference.get() != null && !boxActivityWeakReference.get().isFinishing() && !boxActivityWeakReference.get().isDestroyed())
                    UnsuccessfulDialogShow("No server response");
            }
        }
    }

    /**
     * Records the answer on press-down: the pressed button gets the disabled_button drawable as
     * its selected look and the other goes back to white. Each later press replaces the previous
     * answer.
     */
    private class BoxCollectedOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (v.getId() == R.id.yes_button) {
                        yes.setBackgroundResource(R.drawable.disabled_button);
                        no.setBackgroundResource(R.drawable.button_white);
                        box_collected = "yes";
                    } else if (v.getId() == R.id.no_button) {
                        yes.setBackgroundResource(R.drawable.button_white);
                        no.setBackgroundResource(R.drawable.disabled_button);
                        box_collected = "no";
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
