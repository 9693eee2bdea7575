/*
 * Turns one customer record into a one-element JSON array holding an object of the customer's
 * fields. The district is sent as the numeric id that ModelDistricts finds for the record's
 * district title, and the photo is sent as a PNG data URI. The returned object uses latitude and
 * longitude as key names and keeps session_time as its own value rather than as text.
 */
package midetix;

import android.content.Context;
import android.util.Base64;

import customclasses.ClassCustomers;

import models.ModelDistricts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APICustomersStore {

    Context context;

    public APICustomersStore(Context context) {
        this.context = context;
    }

    public JSONArray getJSON(ClassCustomers customer) throws JSONException {
        ModelDistricts md = new ModelDistricts(context);
        // The record holds the district by title; this lookup converts it to the id placed under
        // district_id.
        int district_id = md.GetDistrictByTitle(customer.district);

        JSONObject object = new JSONObject();
        object.put("full_name", String.valueOf(customer.full_name));
        object.put("facebook_name", String.valueOf(customer.facebook_name));
        object.put("phone_number", String.valueOf(customer.phone_number));
        object.put("reference_number", String.valueOf(customer.reference_number));
        object.put("email", String.valueOf(customer.email));
        object.put("district_id", district_id);
        object.put("dob", String.valueOf(customer.dob));
        object.put("nid", String.valueOf(customer.nid));
        object.put("profession", String.valueOf(customer.profession));
        object.put("institution", String.valueOf(customer.institution));
        object.put("interests", String.valueOf(customer.interests));
        object.put("last_place", String.valueOf(customer.last_place));
        object.put("brand", String.valueOf(customer.brand));
        object.put("photo", "data:image/png;base64," + Base64.encodeToString(customer.photo, Base64.NO_WRAP));
        object.put("lat", String.valueOf(customer.latitude));
        object.put("long", String.valueOf(customer.longitude));
        object.put("session_time", customer.session_time);

        JSONObject object1 = new JSONObject();
        object1.put("full_name", customer.full_name);
        object1.put("facebook_name", customer.facebook_name);
        object1.put("phone_number", customer.phone_number);
        object1.put("reference_number", customer.reference_number);
        object1.put("email", customer.email);
        object1.put("district_id", district_id);
        object1.put("dob", customer.dob);
        object1.put("nid", customer.nid);
        object1.put("profession", customer.profession);
        object1.put("institution", customer.institution);
        object1.put("interests", customer.interests);
        object1.put("last_place", customer.last_place);
        object1.put("brand", customer.brand);
        // NO_WRAP keeps the Base64 text on one line, and the data:image/png;base64, prefix turns
        // it into a data URI. An empty photo gives just the prefix.
        object1.put("photo", "data:image/png;base64," + Base64.encodeToString(customer.photo, Base64.NO_WRAP));

        object1.put("latitude", customer.latitude);
        object1.put("longitude", customer.longitude);
        object1.put("session_time", customer.session_time);

        JSONArray array = new JSONArray();
        // The returned array always holds exactly one customer object.
        array.put(object1);
        return array;
    }
}
