/*
 * Keeps a local Districts table in the "BATDiscover" database. It maps each district title to the
 * server_id taken from JSON objects. InsertObject fills the table, GetDistricts lists the titles
 * alphabetically, and GetDistrictByTitle turns a title back into its server_id. Each method opens
 * and closes the database itself.
 */
package models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import helpermethods.StringParseHelpers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelDistricts {
	
	Context context;
	SQLiteDatabase db;
	Cursor c;
	
	public ModelDistricts(Context context) {
		this.context = context;
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS Districts "
		+ "(Id INTEGER PRIMARY KEY,server_id INTEGER,title VARCHAR,created_at VARCHAR, updated_at VARCHAR);");
		db.close();
	}
	
	/**
	 * Builds the INSERT as literal SQL text. Each string value goes through escapeMetaCharacters
	 * first so a quote in the data cannot end its literal early. getInt and getString throw a
	 * JSONException if "id", "title", "created_at" or "updated_at" is missing.
	 */
	public void InsertObject(JSONObject jsonObject) throws JSONException {

		StringParseHelpers stringParseHelpers = new StringParseHelpers(context);
		
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		db.execSQL("INSERT INTO Districts (server_id, title, created_at, updated_at) VALUES " +
				"("+jsonObject.getInt("id")+",'"+stringParseHelpers.escapeMetaCharacters(jsonObject.getString("title"))+"'," +
						"'"+stringParseHelpers.escapeMetaCharacters(jsonObject.getString("created_at"))+"','"+stringParseHelpers.escapeMetaCharacters(jsonObject.getString("updated_at"))+"');");
		db.close();

	}
	
	/**
	 * Returns the server_id of the first row with an exactly matching title, or -1 if none
	 * matches. The title is bound as a parameter, so no escaping is needed here.
	 */
	public int GetDistrictByTitle(String district) {

		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		c = db.rawQuery("SELECT server_id FROM Districts WHERE title=?", new String[]{String.valueOf(district)});
		int districtId = -1;
		if(c.moveToFirst()) {
			districtId = c.getInt(c.getColumnIndex("server_id"));
		}
		c.close();
		db.close();
		return districtId;
		
	}

	/**
	 * Returns an empty list when the table has no rows. Duplicate titles are kept, one entry per
	 * row.
	 */
	public ArrayList<String> GetDistricts(){
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		c = db.rawQuery("SELECT title FROM Districts ORDER BY title ASC", null);
		ArrayList<String> districtArray = new ArrayList<String>();
		if(c.moveToFirst()){
			districtArray.add(c.getString(c.getColumnIndex("title")));
			while(c.moveToNext()){
				districtArray.add(c.getString(c.getColumnIndex("title")));
			}
		}
		c.close();
		db.close();
		return districtArray;
	}
	
	/**
	 * After this runs, queries on Districts fail until the constructor recreates the table.
	 */
	public void Drop() {
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		db.execSQL("DROP TABLE IF EXISTS Districts;");
		db.close();
	}
	
}
