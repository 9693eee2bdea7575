/*
 * Moves district records between JSON and the local SQLite store. SetData saves each JSON object
 * of an array through ModelDistricts, and GetData reads every row of the Districts table in the
 * private BATDiscover database back into ClassDistricts objects.
 */
package midetix;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import customclasses.ClassDistricts;

import models.ModelDistricts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIDistricts {

    Context context;

    public APIDistricts(Context context) {
        this.context = context;
    }

    /**
     * Returns false at the first element that is not a JSON object. Elements before it stay
     * inserted, since nothing is rolled back, and an empty array inserts nothing and returns true.
     */
    public boolean SetData(JSONArray districts) {
        boolean ret;
        try {
            ModelDistricts md = new ModelDistricts(this.context);
            for (int i = 0; i < districts.length(); i++) {
                JSONObject district = districts.getJSONObject(i);
                md.InsertObject(district);
            }
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Returns null, not an empty array, when the table has no rows.
     */
    public ClassDistricts[] GetData() {
        SQLiteDatabase db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
        String query = "SELECT * FROM Districts";
        Cursor c = db.rawQuery(query, null);
        ClassDistricts[] districts = null;
        int d = 0;
        // moveToFirst already places the cursor on the first row, so that row is built before the
        // loop, which then visits the rest. The array is sized from getCount, so d never runs past
        // its end.
        if (c.moveToFirst()) {
            districts = new ClassDistricts[c.getCount()];
            ClassDistricts district = new ClassDistricts(c.getInt(c.getColumnIndex("server_id")), c.getString(c.getColumnIndex("title")),
                    c.getString(c.getColumnIndex("created_at")), c.getString(c.getColumnIndex("updated_at")));
            districts[d] = district;
            d++;
            while (c.moveToNext()) {
                district = new ClassDistricts(c.getInt(c.getColumnIndex("server_id")), c.getString(c.getColumnIndex("title")),
                        c.getString(c.getColumnIndex("created_at")), c.getString(c.getColumnIndex("updated_at")));
                districts[d] = district;
                d++;
            }
        }
        c.close();
        db.close();
        return districts;
    }

}
