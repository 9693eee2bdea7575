/*
 * Keeps login state, the API base URL, the user's profile fields, upload counters and the last
 * latitude and longitude in one private SharedPreferences file. The constructor opens that file
 * and writes the "api" entry before any other call can run. Every setter goes through the single
 * shared editor and ends with apply(), which persists asynchronously. Getters read the same keys
 * back and supply a default when a key is absent.
 */
package zenmerex;

import android.content.Context;
import android.content.SharedPreferences;

import customclasses.ClassUser;

public class ZenmeRex {
    SharedPreferences sharedPreferences;
    /**
     * Created once in the constructor and reused by every setter, so edits made through any method
     * share this one editor.
     */
    SharedPreferences.Editor editor;
    Context context;

    public ZenmeRex(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("SharedPrefBATDiscover.conf", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // The API base URL is rewritten on every construction
        // from the JVM system property "api" when it is set, else the production server's
        editor.putString("api", System.getProperty("api", "https://backend.example/api/"));
        editor.apply();
    }

    public String getAuthToken() {
        return sharedPreferences.getString("auth_token", "");
    }

    public void setAuthToken(String token) {
        editor.putString("auth_token", token);
        editor.apply();
    }

    public String getAPI() {
        return sharedPreferences.getString("api", "");
    }


    /**
     * An absent key falls back to its default: userId to -1, both upload counts to 0, and each
     * string to "".
     */
    public ClassUser getUserDetails() {
        return new ClassUser(
                sharedPreferences.getString("bpCode", ""),
                sharedPreferences.getString("userName", ""),
                sharedPreferences.getInt("userId", -1),
                sharedPreferences.getInt("todayUploads", 0),
                sharedPreferences.getInt("totalUploads", 0),
                sharedPreferences.getString("phoneNumber", ""),
                sharedPreferences.getString("photoURL",""));
    }

    /**
     * The seven fields are put into the editor and then saved together by one apply().
     */
    public void setUserDetails(ClassUser user) {
        editor.putString("bpCode", user.bpCode);
        editor.putString("userName", user.userName);
        editor.putInt("userId", user.userId);
        editor.putInt("todayUploads", user.todayUploads);
        editor.putInt("totalUploads", user.totalUploads);
        editor.putString("phoneNumber", user.phoneNumber);
        editor.putString("photoURL", user.photoURL);

        editor.apply();
    }

    /**
     * clear() deletes every key in the file, "api" and "auth_token" included, so getAPI() returns
     * "" until another ZenmeRex is constructed.
     */
    public void flushData() {
        editor.clear();
        editor.apply();
    }

    /**
     * The total count comes first in the parameter list, ahead of today's count.
     */
    public void setUploads(int totalUploads, int todayUploads) {
        editor.putInt("totalUploads", totalUploads);
        editor.putInt("todayUploads", todayUploads);
        editor.apply();
    }

    public int getTodayUploads() {
        return sharedPreferences.getInt("todayUploads",0);
    }

    public int getTotalUploads() {
        return sharedPreferences.getInt("totalUploads",0);
    }

    public String getProfilePictureURL() {
        return sharedPreferences.getString("photoURL","");
    }

    /**
     * Coordinates are kept as strings exactly as given, and getLat() and getLong() return "" if
     * none were ever set.
     */
    public void setLatLong(String latitude,String longitude) {
        editor.putString("latitude",latitude);
        editor.putString("longitude",longitude);
        editor.apply();
    }
    public String getLat() {
        return sharedPreferences.getString("latitude","");
    }
    public String getLong() {
        return sharedPreferences.getString("longitude","");
    }


}
