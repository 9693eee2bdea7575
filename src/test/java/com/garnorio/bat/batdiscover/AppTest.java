/*
 * Base class for the Robolectric tests. Each test gets a freshly started Backend, whose base URL
 * is published as the "api" system property, plus the Robolectric application. The helpers act out
 * what a device and its user would do: logging in and storing the answer, building customers, and
 * switching connectivity and location through shadows. Other helpers touch views, read started
 * intents and run the main looper until background work has landed.
 */
package com.garnorio.bat.batdiscover;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import backend.Backend;

import customclasses.ClassCustomers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import midetix.APIDistricts;
import midetix.APIUsersLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the backend stand-in for each test and points the app's "api" setting at it.
 */
public abstract class AppTest {

    Backend backend;
    Application app;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("api", backend.api());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        // Cleared before stopping, so nothing after this test reads the stopped backend's URL.
        System.clearProperty("api");
        backend.stop();
    }

    /** Logs in at the stand-in and stores the answer as LoginActivity does. */
    void logIn(String bpCode, String password) throws Exception {
        // Posts to the same endpoint as LoginActivity but writes the body unencoded. It therefore
        // matches what LoginActivity sends only for values without "&", "=", spaces or other
        // characters that need escaping.
        HttpURLConnection conn = (HttpURLConnection) new URL(backend.api() + "users/login").openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(("bp_code=" + bpCode + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the request; a failure status makes getInputStream throw,
        // which fails the test instead of storing anything.
        JSONObject answer = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Unlike LoginActivity, this ignores both boolean results, so a rejected login does not
        // stop the test here.
        new APIUsersLogin(app).setData(answer);
        new APIDistricts(app).SetData(answer.getJSONArray("districts"));
    }

    /**
     * Every customer built here shares the same phone, birth date, brand, coordinates and trailing
     * values, so tests differ only in name, email, district and photo.
     */
    static ClassCustomers customer(String fullName, String email, String district, byte[] photo) {
        return new ClassCustomers(0, fullName, "", "01711000000", "R-1", email, district, "1990-01-01", "", "", "", "", "",
                "Brand", photo, "23.81", "90.41", 30, "yes", "1700000000000");
    }

    void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkHelpers.isNetworkAvailable return false, and the
        // connected Wi-Fi info makes it return true.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Location on with both providers, as the high accuracy mode, or off. */
    void setLocationOn(boolean on) {
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // All three switches move together, so a test never sees location on while a provider is
        // off.
        location.setLocationEnabled(on);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    void setLastFix(double latitude, double longitude) {
        // Sets the fused provider's last known location; HomeActivityTest expects these
        // coordinates back as the form intent's latitude and longitude extras.
        Location fix = new Location(LocationManager.FUSED_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.FUSED_PROVIDER, fix);
    }

    static void touch(View view) {
        // Only a down event is dispatched, with no matching up, so a view reacts only if its
        // handler acts on the down event; tests use performClick where a plain click is wanted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    Intent nextStarted() {
        // Each call removes the intent it returns, so the next call sees the following intent or
        // null.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, as background uploads finish. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1500 rounds of 20 ms looper time plus 20 ms of real sleep, about 30 s of wall
        // time before failing. The looper is idled first, so a condition already met returns
        // without sleeping.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs the main looper until every upload started so far has ended and shown its result. */
    static void awaitUploads() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks one at a time in submission order, so this marker runs
        // only after every task already queued on it has finished its background work.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        await(done::get);
        // A final idle runs the onPostExecute callbacks that those tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
