/*
 * Saves a login reply: from its data object it builds a ClassUser with the code, name, upload
 * counts and profile picture, then stores that user and the api_token through ZenmeRex.
 */
package midetix;

import android.content.Context;

import customclasses.ClassUser;

import org.json.JSONException;
import org.json.JSONObject;

import zenmerex.ZenmeRex;

public class APIUsersLogin {

    Context context;

    public APIUsersLogin(Context context) {
        this.context = context;
    }

    /**
     * Every key is read before anything is stored, so a missing or mistyped field returns false
     * and saves nothing.
     */
    public boolean setData(JSONObject data) {
        boolean ret;
        try {
            JSONObject user = data.getJSONObject("data");

            ClassUser classUser = new ClassUser(user.getString("bp_code"), user.getString("name"), 0,
                    user.getInt("today_uploads"), user.getInt("total_uploads"), "", user.getString("profile_pic"));
            ZenmeRex sp = new ZenmeRex(context);

            sp.setAuthToken(user.getString("api_token"));
            sp.setUserDetails(classUser);

            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

}
