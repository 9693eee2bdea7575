/*
 * Home screen shown after login: it fills a header from the stored user, lists locally saved
 * customers that are still waiting to be uploaded, and opens the form for a new customer once a
 * location fix is known. Location comes from the Google API client: onStart connects, onConnected
 * calls getMyLocation, and that falls back to LocationManager when the fused fix is null. Each
 * upload runs in a CustomerStoreAsyncTask. Its result is handled on the UI thread. On success the
 * row is deleted locally. The list is then rebuilt by calling InitializePendingCustomer before
 * RefreshList, because the adapter reads classCustomers and resubmitStatus by row position.
 */
package com.garnorio.bat.batdiscover;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.picasso.Picasso;

import customclasses.ClassAsyncTask;
import customclasses.ClassCustomers;
import customclasses.ClassUser;
import customclasses.ClassWrapper;

import helpermethods.NetworkHelpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import models.ModelCustomers;
import models.ModelDistricts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zenmerex.ZenmeRex;

/**
 * The activity is itself the connection and failure listener for mGoogleApiClient, so onConnected,
 * onConnectionSuspended and onConnectionFailed below are called by that client.
 */
public class HomeActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    Context context;
    /**
     * Pending customers from the local store, indexed by list row. This array, resubmitStatus and
     * trackPendingCustomers always have the same length, because InitializePendingCustomer
     * rebuilds all three together.
     */
    ClassCustomers[] classCustomers;
    ZenmeRex zenmeRex;
    ClassUser classUser;
    ListView customerList;
    public TextView todayUploads;
    public TextView totalUploads;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    double latitude;
    double longitude;
    ProgressDialog progressDialog;
    /**
     * CloseDialog dismisses progressDialog only while this flag is true, and it sets the flag back
     * to false when it does.
     */
    boolean progressDialogShow;
    /**
     * One flag per row, set to true once an upload task has been started for that row. It blocks a
     * second upload of the row until the arrays are rebuilt, which resets every flag to false.
     */
    boolean[] resubmitStatus;
    /**
     * Holds "0", "1", "2" and so on, one string per pending customer. The adapter uses it only for
     * its row count, while getView reads the row's data from classCustomers at the same position.
     */
    String[] trackPendingCustomers;
    /**
     * True between onResume and onPause. Upload results touch this screen's views only while it is
     * true.
     */
    private boolean isInFront;
    /**
     * Request code passed to every requestPermissions call here and matched in
     * onRequestPermissionsResult.
     */
    static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Assigned only in getLastKnownLocation, so it stays null until that fallback runs. This is
     * why onStop and onResume check it before removing updates.
     */
    LocationManager mLocationManager;
    LocationListener mLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // context must be set before zenmeRex is built from it, and classUser, read from zenmeRex,
        // supplies the header text in InitializeOnScreenElements.
        context = this;
        zenmeRex = new ZenmeRex(context);
        classUser = zenmeRex.getUserDetails();
        progressDialogShow = false;

        // The order matters: the arrays must exist and customerList must be found before
        // RefreshList builds the adapter from them.
        InitializePendingCustomer();
        InitializeOnScreenElements();
        InitializeGoogleAPIClient();
        InitiateLocationListener();
        RefreshList();
    }

    /**
     * Creates a new listener object on each call. The listener only logs what it receives and does
     * not change mLastLocation or the latitude and longitude fields.
     */
    private void InitiateLocationListener() {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A failure while reading the fix is caught and logged, so it never reaches the
                // location framework's callback thread.
                try {
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    Log.d("LocationListener", lat + " " + lon);

                } catch (Exception e) {
                    Log.e("onLocationChanged", "FAILED: " + e.getMessage());
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                Log.i("LocationListener", "onProviderDisabled");
            }

            @Override
            public void onProviderEnabled(String s) {
                Log.i("LocationListener", "onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String s) {
                Log.i("LocationListener", "onStatusChanged");
            }
        };
    }

    /**
     * Reloads pending customers from ModelCustomers and resets all per-row state. Example: with
     * three stored customers, trackPendingCustomers becomes {"0","1","2"} and resubmitStatus
     * becomes {false,false,false}. With none, both are empty and RefreshList hides the pending
     * controls. It is called at start and after each delete or upload result, always just before
     * RefreshList.
     */
    private void InitializePendingCustomer() {
        Log.d("CHECK", "InitializePendingCustomer called");
        ModelCustomers modelCustomers = new ModelCustomers(context);
        classCustomers = modelCustomers.SelectObjects();
        resubmitStatus = new boolean[classCustomers.length];
        trackPendingCustomers = new String[classCustomers.length];
        for (int i = 0; i < classCustomers.length; i++) {
            resubmitStatus[i] = false;
            trackPendingCustomers[i] = String.valueOf(i);
        }
    }

    private void InitializeGoogleAPIClient() {
        // The null check keeps one client for the activity's whole life. onStart and onStop
        // connect and disconnect this same instance.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Must run before RefreshList, because it is the only place customerList is assigned.
     */
    private void InitializeOnScreenElements() {
        ((TextView) findViewById(R.id.user_name)).setText(classUser.userName);
        ((TextView) findViewById(R.id.phone_number)).setText(classUser.phoneNumber);
        todayUploads = findViewById(R.id.today_uploads);
        todayUploads.setText(String.valueOf(classUser.todayUploads));
        totalUploads = findViewById(R.id.total_uploads);
        totalUploads.setText(String.valueOf(classUser.totalUploads));
        findViewById(R.id.bp_profile).setOnClickListener(new BPProfileOnClickListener());
        findViewById(R.id.log_out).setOnClickListener(new LogOutOnClickListener());
        findViewById(R.id.start_new_session).setOnTouchListener(new StartNewSessionOnTouchListener());

        // Picasso loads the stored picture URL only when it is non-empty and not the literal text
        // "null". Otherwise the bundled user drawable is shown.
        if (!zenmeRex.getProfilePictureURL().isEmpty() && !zenmeRex.getProfilePictureURL().equals("null"))
            Picasso.with(context).load(zenmeRex.getProfilePictureURL()).into(((ImageView) findViewById(R.id.profile_picture)));
        else
            ((ImageView) findViewById(R.id.profile_picture)).setImageResource(R.drawable.user);

        customerList = findViewById(R.id.pending_update_list);
        // The profile button gets a listener above but is hidden here, so that listener never
        // receives a click.
        findViewById(R.id.bp_profile).setVisibility(View.GONE);
    }

    /**
     * With at least one pending customer, it installs a new adapter and shows the resubmit-all
     * button and the pending header. With none, it hides both and clears the adapter. Setting a
     * new adapter makes every row go through getView again, so rows reflect the freshly reset
     * resubmit flags.
     */
    private void RefreshList() {
        Log.d("CHECK", "RefreshList called");
        if (customerList != null && trackPendingCustomers != null && trackPendingCustomers.length > 0) {
            customerList.setAdapter(new PendingCustomerList(context, android.R.layout.simple_list_item_1, R.id.name_tv, trackPendingCustomers));
            findViewById(R.id.re_submit_all).setVisibility(View.VISIBLE);
            // A new touch listener replaces the earlier one on each refresh. It reads the arrays
            // only when touched, so it always sees the current ones.
            findViewById(R.id.re_submit_all).setOnTouchListener(new ReSubmitAllOnTouchListener());
            findViewById(R.id.pending_uploads).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.re_submit_all).setVisibility(View.GONE);
            findViewById(R.id.pending_uploads).setVisibility(View.GONE);
            customerList.setAdapter(null);
        }
    }

    @Override
    protected void onStart() {
        // connect() returns at once. The connection result arrives later through onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        // The next onStart connects again, and onConnected asks for updates again.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
        super.onStop();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Location is read only after the client reports a connection, since the fused provider's
        // getLastLocation uses this connected client.
        getMyLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The int is the suspension cause code reported by the client, shown as a number.
        Toast.makeText(this, "connection suspended for: " + String.valueOf(i), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(this, "Connection failed due to: \n" + connectionResult.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Reacts only to ACTION_DOWN. Returning true for every event consumes the whole gesture, so
     * the button's own click handling never runs.
     */
    private class StartNewSessionOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("CHECK", "new session pressed");
                    try {
                        // Only the battery-saving and high-accuracy modes are accepted. Any other
                        // mode, including location turned off, sends the user to the system
                        // location settings.
                        if (getLocationMode(context) != Settings.Secure.LOCATION_MODE_BATTERY_SAVING && getLocationMode(context) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        else {
                            // A session starts only when the client exists, is connected and holds
                            // a fix whose latitude and longitude are both non-zero. For example, a
                            // fix at latitude 0.0 is refused with "Please try again".
                            if (mGoogleApiClient != null) {

                                if (mGoogleApiClient.isConnected()) {
                                    if (mLastLocation != null && mLastLocation.getLatitude() != 0.0 && mLastLocation.getLongitude() != 0.0 && !String.valueOf(mLastLocation.getLatitude()).equals("null") && !String.valueOf(mLastLocation.getLongitude()).equals("null")) {
                                        Toast.makeText(HomeActivity.this, String.valueOf(mLastLocation.getLatitude()) + "\n" + String.valueOf(mLastLocation.getLongitude()), Toast.LENGTH_LONG).show();
                                        StartNewSession();
                                    } else {
                                        Toast.makeText(HomeActivity.this, "Please try again", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(HomeActivity.this, "Could not fetch location", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(HomeActivity.this, "Could not fetch location", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }

                    break;
            }
            return true;
        }
    }

    /**
     * Precondition: mLastLocation is non-null, which the touch handler checks before calling. The
     * coordinates are stored in zenmeRex and also passed as string extras, and "edit" set to false
     * marks a new entry. finish() removes this screen, so Back from the form does not return here.
     */
    private void StartNewSession() {
        Intent intent = new Intent(this, FormActivity.class);
        zenmeRex.setLatLong(String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()));
        ModelCustomers modelCustomers = new ModelCustomers(context);
        modelCustomers.InitiateCurrentCustomer();
        intent.putExtra("edit", false);
        intent.putExtra("latitude", String.valueOf(mLastLocation.getLatitude()));
        intent.putExtra("longitude", String.valueOf(mLastLocation.getLongitude()));
        startActivity(intent);
        finish();
    }

    /**
     * Empty handler; the button it is attached to is hidden in InitializeOnScreenElements.
     */
    private class BPProfileOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Calls zenmeRex.flushData, then Drop on the district and customer models, then opens the
     * login screen. finish() takes this screen off the back stack.
     */
    private class LogOutOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            zenmeRex.flushData();
            ModelDistricts modelDistricts = new ModelDistricts(context);
            modelDistricts.Drop();
            ModelCustomers modelCustomers = new ModelCustomers(context);
            modelCustomers.Drop();
            Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Without fine or coarse permission, it asks for fine location, and onRequestPermissionsResult
     * calls this method again if the user grants it. With permission, it reads the fused last
     * location. Only that path sets the latitude and longitude fields. When the fused result is
     * null, it falls back to getLastKnownLocation, which also starts LocationManager updates.
     */
    private void getMyLocation() {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                Toast.makeText(this, String.valueOf(mLastLocation.getLatitude()) + "\n" + String.valueOf(mLastLocation.getLongitude()), Toast.LENGTH_LONG).show();
                latitude = mLastLocation.getLatitude();
                longitude = mLastLocation.getLongitude();
            } else {
                mLastLocation = getLastKnownLocation();
                Toast.makeText(this, "Retry to get location", Toast.LENGTH_LONG).show();
                if (mLastLocation != null)
                    Toast.makeText(this, String.valueOf(mLastLocation.getLatitude()) + "\n" + String.valueOf(mLastLocation.getLongitude()), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the system location mode as an int. It throws SettingNotFoundException when the
     * setting is absent, and the touch handler catches that.
     */
    public int getLocationMode(Context context) throws Settings.SettingNotFoundException {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
    }

    /**
     * Returns the most precise last-known fix among the enabled providers, or null if none has
     * one. Example: gps reporting 12 m accuracy and network reporting 40 m gives the gps fix.
     * Updates are requested on every enabled provider before the fixes are read.
     */
    private Location getLastKnownLocation() {

        Location bestLocation = null;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            // This second request uses code 1, the same value as the constant, so its result lands
            // in the same case of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
            Log.d("CHECK", "PERMISSION BLOCK");
        } else {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = mLocationManager.getProviders(true);
            for (String provider : providers) {
                // Minimum time 0 ms and minimum distance 0 m ask each provider to deliver updates
                // as often as it produces them, until onStop or onResume removes them.
                mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
            }
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                Log.d("CHECK LOCATION", String.valueOf(l));
                // getAccuracy is a radius in metres, so a smaller value means a tighter fix. The
                // first non-null fix is taken when nothing has been chosen yet.
                if (l != null && (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())) {
                    Log.d("CHECK", "Found best last known location: " + l);
                    bestLocation = l;
                }
            }
            if (bestLocation == null) {
                createLocationRequest();
            }
        }
        return bestLocation;
    }

    protected void createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Any result with code 1 comes here. A grant retries getMyLocation, and a denial only shows a
     * toast, so a new session stays blocked until a fix is obtained.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Every location permission request uses code 1, this constant's value. Only the
            // first result is checked, which is the fine-location grant from getMyLocation.
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {

                // grantResults is empty when the permission request is interrupted, which this
                // check treats as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "permission was granted, :)",
                            Toast.LENGTH_LONG).show();
                    getMyLocation();
                } else {
                    Toast.makeText(this, "permission denied, ...:(", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * ArrayAdapter whose strings only set the row count. Each row is inflated new, without reusing
     * convertView, and filled from classCustomers and resubmitStatus at the row's position.
     */
    private class PendingCustomerList extends ArrayAdapter<String> {
        public PendingCustomerList(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions
            View row = inflater.inflate(R.layout.list_item_pending_uploads, parent, false);

            TextView name_tv = row.findViewById(R.id.name_tv);
            TextView date_tv = row.findViewById(R.id.date_tv);
            ImageView client_image = row.findViewById(R.id.client_image);
            final Button re_submit_button = row.findViewById(R.id.re_submit_button);


            // position indexes classCustomers directly, which relies on it staying parallel to the
            // adapter's string array.
            name_tv.setText(classCustomers[position].full_name);


            // A long press on the name asks for confirmation before deleting that customer from
            // the local store.
            name_tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.confirm_delete));
                    builder.setMessage(getResources().getString(R.string.are_you_sure) + classCustomers[position].full_name);
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // After the delete, the arrays are reloaded before the list is
                            // refreshed. Positions of later rows shift down by one and all
                            // resubmit flags reset.
                            ModelCustomers modelCustomers = new ModelCustomers(HomeActivity.this.context);
                            modelCustomers.DeleteCustomerById(classCustomers[position].id);
                            InitializePendingCustomer();
                            RefreshList();
                        }

                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.show();
                    return true;
                }
            });


            // The stored timestamp is parsed as milliseconds since the epoch and shown as
            // day-month-year with a 24-hour time, in the device's default time zone.
            // Long.parseLong throws NumberFormatException for non-numeric text.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            date_tv.setText(sdf.format(new Date(Long.parseLong(classCustomers[position].timestamp))));

            byte[] bytes = classCustomers[position].photo;
            // decodeByteArray returns null when the bytes are not a decodable image, and
            // setImageBitmap(null) then leaves the view empty.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            client_image.setImageBitmap(bitmap);

            // Only rows not yet sent get a listener, and sent rows have it cleared, because rows
            // are built once per refresh.
            if (!resubmitStatus[position]) {
                re_submit_button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // A row already sent is not sent again before the list reloads.
                                if (resubmitStatus[position])
                                    break;
                                // The network is checked first. When offline, the row is not
                                // marked as sent, so a later press can try again.
                                if (new NetworkHelpers(context).isNetworkAvailable()) {
                                    ClassAsyncTask asyncTask = new ClassAsyncTask();
                                    // The auth token goes in the URL query, and the customer's
                                    // fields go in the POST body built by the task.
                                    asyncTask.url = zenmeRex.getAPI() + "customers/store_latest?api_token=" + zenmeRex.getAuthToken();
                                    asyncTask.customer = classCustomers[position];
                                    // Tasks started with execute share AsyncTask's serial
                                    // executor, so several uploads run one after another, not at
                                    // the same time.
                                    new CustomerStoreAsyncTask(HomeActivity.this).execute(asyncTask);
                                    // Marked right after the task starts, before any result. Only
                                    // the reload in onPostExecute, which runs while isInFront is
                                    // true, clears the flag again.
                                    resubmitStatus[position] = true;
                                } else {
                                    Toast.makeText(getApplicationContext(), "No internet.", Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                        return true;
                    }
                });
            } else {
                re_submit_button.setOnTouchListener(null);
            }
            return row;
        }
    }

    /**
     * POSTs one customer as a form-encoded body on a background thread. It returns the raw
     * response text, which is empty for a non-200 reply or any exception, together with the
     * customer's id. onPostExecute then reads that text as JSON on the UI thread.
     */
    public class CustomerStoreAsyncTask extends AsyncTask<ClassAsyncTask, Void, ClassWrapper> {

        public HomeActivity homeActivity;

        public CustomerStoreAsyncTask(HomeActivity activity) {
            homeActivity = activity;
        }

        @Override
        protected ClassWrapper doInBackground(ClassAsyncTask... classAsyncTasks) {
            // Stays empty if any exception is thrown below, which onPostExecute reports as "No
            // server response".
            String result = "";
            String line;
            ClassCustomers customer = classAsyncTasks[0].customer;
            try {
                // The query string carries the API token, so only the part before it is logged
                Log.d("URL", classAsyncTasks[0].url.split("\\?")[0]);
                URL url = new URL(classAsyncTasks[0].url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // The read timeout is 20 seconds and the connect timeout 30 seconds. Running out
                // of either throws an IOException, which is caught below.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(30000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder;

                // The photo field is added only when the Base64 text of the photo is non-empty.
                // Apart from that, both branches send the same fields in the same order.
                if (!Base64.encodeToString(customer.photo, Base64.NO_WRAP).replaceAll(" ", "").isEmpty()) {
                    Log.d("CHECK", "IN IF");
                    // The photo is sent as a data URI with a PNG media type and Base64 without
                    // line breaks, with any spaces removed.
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
                            .appendQueryParameter("photo", ("data:image/png;base64," + Base64.encodeToString(customer.photo, Base64.NO_WRAP)).replaceAll(" ", ""))
                            .appendQueryParameter("lat", customer.latitude)
                            .appendQueryParameter("long", customer.longitude)
                            .appendQueryParameter("session_time", String.valueOf(customer.session_time))
                            .appendQueryParameter("brand", customer.brand)
                            .appendQueryParameter("box_collected", customer.box_collected)
                            .appendQueryParameter("time", customer.timestamp);
                } else {
                    Log.d("CHECK", "IN ELSE");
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

                // getEncodedQuery yields the percent-encoded name=value&name=value text. It is
                // written as the request body, not appended to the URL.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // getOutputStream has already opened the connection, and HttpURLConnection ignores
                // connect() on an open connection.
                conn.connect();
                int responseCode = conn.getResponseCode();
                Log.d("RESPONSE CODE", String.valueOf(responseCode) + " 200");
                // Only a 200 reply's body is read. Its lines are joined without separators, which
                // JSON parsing tolerates.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null)
                        result += line;
                } else {
                    result = "";
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClassWrapper wrapper = new ClassWrapper();
            wrapper.result = result;
            // The id is carried through so onPostExecute deletes the right customer, even if the
            // arrays and positions have changed since the task started.
            wrapper.id = customer.id;
            return wrapper;
        }

        @Override
        protected void onPostExecute(ClassWrapper classWrapper) {
            super.onPostExecute(classWrapper);
            String s = classWrapper.result;
            Log.d("RESPONSE", s);
            if (!s.isEmpty()) {
                try {
                    JSONObject result = new JSONObject(s);
                    // getBoolean throws JSONException when "success" is missing or not a boolean,
                    // so such a reply ends in the catch below.
                    boolean success = result.getBoolean("success");
                    if (success) {
                        JSONObject data = result.getJSONObject("data");
                        // The server's counts replace the stored ones: total first, then today.
                        zenmeRex.setUploads(data.getInt("total_uploads"), data.getInt("today_uploads"));
                        ModelCustomers modelCustomers = new ModelCustomers(context);
                        // The local copy is removed only after the server reports success, so a
                        // failed upload keeps the customer pending.
                        modelCustomers.DeleteCustomerById(classWrapper.id);
                        // While the screen is in the background, only the stored counts and the
                        // local row change, and no views are touched.
                        if (isInFront) {
                            ((TextView) homeActivity.findViewById(R.id.today_uploads)).setText(String.valueOf(zenmeRex.getTodayUploads()));
                            ((TextView) homeActivity.findViewById(R.id.total_uploads)).setText(String.valueOf(zenmeRex.getTotalUploads()));
                            homeActivity.InitializePendingCustomer();
                            homeActivity.RefreshList();
                        }
                    } else {
                        // Reloading also clears every resubmit flag, so the rejected row can be
                        // sent again after its data is changed.
                        if (isInFront) {
                            homeActivity.InitializePendingCustomer();
                            homeActivity.RefreshList();
                        }
                        CloseDialog();
                        // getJSONObject throws if "errors" is absent, and the catch below then
                        // shows the generic message.
                        JSONObject error = result.getJSONObject("errors");
                        String errorText = "";
                        // Messages are added in a fixed field order, each message on its own line.
                        // Fields with a null or missing entry add nothing.
                        if (!error.isNull("full_name")) {
                            errorText = AppendErrorText(error.getJSONArray("full_name"), errorText);
                        }
                        if (!error.isNull("phone_number")) {
                            errorText = AppendErrorText(error.getJSONArray("phone_number"), errorText);
                        }
                        if (!error.isNull("email")) {
                            errorText = AppendErrorText(error.getJSONArray("email"), errorText);
                        }
                        if (!error.isNull("district_id")) {
                            errorText = AppendErrorText(error.getJSONArray("district_id"), errorText);
                        }
                        if (!error.isNull("dob")) {
                            errorText = AppendErrorText(error.getJSONArray("dob"), errorText);
                        }
                        if (!error.isNull("nid")) {
                            errorText = AppendErrorText(error.getJSONArray("nid"), errorText);
                        }
                        if (!error.isNull("brand")) {
                            errorText = AppendErrorText(error.getJSONArray("brand"), errorText);
                        }
                        if (!error.isNull("interests")) {
                            errorText = AppendErrorText(error.getJSONArray("interests"), errorText);
                        }
                        // Errors on the location, box and session-time fields are not shown one by
                        // one. Any of them adds a single generic line instead.
                        if (!error.isNull("lat") || !error.isNull("long") || !error.isNull("box_collected") || !error.isNull("session_time")) {
                            JSONArray j = new JSONArray();
                            j.put("Problem with internal system values");
                            errorText = AppendErrorText(j, errorText);
                        }
                        if (!error.isNull("facebook_name")) {
                            errorText = AppendErrorText(error.getJSONArray("facebook_name"), errorText);
                        }
                        // If none of the checked fields carries an error, errorText is empty and
                        // the toast has no text.
                        Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    CloseDialog();
                    Toast.makeText(getApplicationContext(), "Server response could not be found.", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            } else {
                CloseDialog();
                Toast.makeText(getApplicationContext(), "No server response", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Appends each message in the array, each followed by a newline. Example: ["Name required",
     * "Too short"] with "" returns "Name required\nToo short\n". A non-string element is converted
     * by getString.
     */
    private String AppendErrorText(JSONArray response, String error) throws JSONException {
        for (int i = 0; i < response.length(); i++) {
            error += response.getString(i);
            error += "\n";
        }
        return error;
    }

    /**
     * The flag makes repeated calls harmless: only the first call after the dialog is marked as
     * shown dismisses it.
     */
    private void CloseDialog() {
        if (progressDialogShow) {
            progressDialogShow = false;
            progressDialog.dismiss();
        }
    }

    /**
     * Starts an upload task for each row not yet sent, among at most the first 100 rows. Example:
     * with 150 pending customers, rows 0 to 99 are started, and rows 100 to 149 wait for a later
     * press after the list has been reloaded.
     */
    private class ReSubmitAllOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    NetworkHelpers networkHelpers = new NetworkHelpers(context);
                    // Going offline only shows a toast here. The loops below check the network
                    // again for each row and then start nothing.
                    if (!networkHelpers.isNetworkAvailable()) {
                        Toast.makeText(getApplicationContext(), "No internet.", Toast.LENGTH_LONG).show();
                    }
                    // Below 100 rows the loop covers every row. At 100 or more it stops at index
                    // 99, so no index passes the arrays' length in either branch.
                    if (trackPendingCustomers.length < 100) {
                        for (int position = 0; position < trackPendingCustomers.length; position++) {
                            // Rows already started from their own button are skipped, so no
                            // customer gets a second task before a reload.
                            if (!resubmitStatus[position] && networkHelpers.isNetworkAvailable()) {
                                ClassAsyncTask asyncTask = new ClassAsyncTask();
                                asyncTask.url = zenmeRex.getAPI() + "customers/store_latest?api_token=" + zenmeRex.getAuthToken();
                                asyncTask.customer = classCustomers[position];
                                new CustomerStoreAsyncTask(HomeActivity.this).execute(asyncTask);
                                resubmitStatus[position] = true;
                            }
                        }
                    } else {
                        for (int position = 0; position < 100; position++) {
                            if (!resubmitStatus[position] && networkHelpers.isNetworkAvailable()) {
                                ClassAsyncTask asyncTask = new ClassAsyncTask();
                                asyncTask.url = zenmeRex.getAPI() + "customers/store_latest?api_token=" + zenmeRex.getAuthToken();
                                asyncTask.customer = classCustomers[position];
                                new CustomerStoreAsyncTask(HomeActivity.this).execute(asyncTask);
                                resubmitStatus[position] = true;
                            }
                        }
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the listener is replaced, so upload results that arrive after this point
        // refresh the views.
        isInFront = true;
        // A new listener object replaces the earlier one each time the screen resumes, so the
        // earlier one's updates are removed first.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
        // The new listener receives no updates until getLastKnownLocation registers it again.
        InitiateLocationListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, upload results only change stored data and do not touch the views.
        isInFront = false;
    }
}
