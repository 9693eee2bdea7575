/*
 * Decides at start-up whether a login is needed, and otherwise runs the login round trip. onCreate
 * checks the token held by ZenmeRex and either goes to Home at once or shows the form. The login
 * button checks connectivity, then hands LoginAsyncTask the API base URL plus "users/login", the
 * BP code and the password. The task posts them off the main thread and, back on the main thread,
 * gives the JSON answer to APIUsersLogin and its districts array to APIDistricts. Home opens only
 * when both report success.
 */
package com.garnorio.bat.batdiscover;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import helpermethods.NetworkHelpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import midetix.APIDistricts;
import midetix.APIUsersLogin;

import org.json.JSONException;
import org.json.JSONObject;

import zenmerex.ZenmeRex;

/**
 * First screen. A promoter whose token is still stored goes straight to Home; anyone else logs in
 * with the BP code and password, and the answer's user and districts are stored.
 */
public class LoginActivity extends AppCompatActivity {

    Context context;
    ZenmeRex zenmeRex;
    EditText bpCode, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        zenmeRex = new ZenmeRex(context);

        // Log-out clears the token, so a stored token means the promoter and districts are stored.
        if (!zenmeRex.getAuthToken().isEmpty()) {
            // Returning before setContentView means no login layout is inflated when a token is
            // present.
            OpenHome();
            return;
        }

        setContentView(R.layout.activity_login);
        InitializeOnScreenElements();
    }

    private void InitializeOnScreenElements() {
        bpCode = findViewById(R.id.bp_code);
        password = findViewById(R.id.password);
        findViewById(R.id.login_button).setOnClickListener(new LoginOnClickListener());
    }

    private void OpenHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes the login screen from the back stack, so Back from Home does not
        // return to it.
        finish();
    }

    private class LoginOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A press while offline shows a toast and starts no task.
            if (new NetworkHelpers(context).isNetworkAvailable()) {
                // The task reads its parameters by position: URL first, then BP code, then
                // password.
                new LoginAsyncTask(LoginActivity.this).execute(zenmeRex.getAPI() + "users/login",
                        bpCode.getText().toString(), password.getText().toString());
            } else {
                Toast.makeText(getApplicationContext(), "No internet.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts bp_code and password as form data. An empty result stands for any failure or any
     * response other than 200.
     */
    private static class LoginAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * A weak reference keeps a pending request from holding on to a destroyed activity;
         * onPostExecute drops the result if the activity is gone.
         */
        private final WeakReference<LoginActivity> loginActivityWeakReference;

        private LoginAsyncTask(LoginActivity activity) {
            loginActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setRequestMethod("POST");
                // Waits up to 30 s to connect and 20 s between reads; a timeout surfaces as an
                // IOException and so as an empty result.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(30000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Uri.Builder percent-encodes each value, so a password containing "&" is sent as
                // "%26" and cannot split into an extra field.
                String query = new Uri.Builder()
                        .appendQueryParameter("bp_code", params[1])
                        .appendQueryParameter("password", params[2])
                        .build().getEncodedQuery();

                // The body must be written and closed before getResponseCode, which completes the
                // request.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String output;
                    while ((output = br.readLine()) != null) {
                        // Lines are joined without their line breaks, which JSON parsing does not
                        // need.
                        result = result + output;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            LoginActivity activity = loginActivityWeakReference.get();
            // Nothing is shown once the activity has gone or is finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (s.isEmpty()) {
                Toast.makeText(activity, "No server response", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject response = new JSONObject(s);
                // The && short-circuits, so districts are stored only after the user data was
                // accepted. A missing "districts" array throws JSONException and lands in the
                // catch below.
                if (new APIUsersLogin(activity).setData(response)
                        && new APIDistricts(activity).SetData(response.getJSONArray("districts"))) {
                    activity.OpenHome();
                } else {
                    Toast.makeText(activity, "Wrong BP code or password.", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any body that is not a JSON object ends here rather than at the wrong-password
                // toast.
                Toast.makeText(activity, "Server response could not be found.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
