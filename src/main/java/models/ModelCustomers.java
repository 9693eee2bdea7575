/*
 * Stores customer records in the app-private SQLite database "BATDiscover", using two tables with
 * the same columns. CurrentCustomer holds the record being worked on: it is inserted, read,
 * updated by Id, and reset to empty only by InitiateCurrentCustomer, which drops and recreates it.
 * Customers holds finished records: InsertObject adds one, SelectObjects returns them all sorted
 * by timestamp, and DeleteCustomerById removes one. Each method opens the database, does its work
 * and closes it again, so no connection stays open between calls. The constructor must run before
 * other methods because it creates both tables; after Drop, queries fail until a new instance
 * recreates them.
 */
package models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import customclasses.ClassCustomers;

public class ModelCustomers {
	
	Context context;
	/**
	 * Reassigned at the start of each method and closed at the end; it carries no state from one
	 * call to the next.
	 */
	SQLiteDatabase db;
	Cursor c;
	
	public ModelCustomers(Context context) {
		this.context = context;
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		// IF NOT EXISTS keeps existing rows when the model is constructed again. Id is INTEGER
		// PRIMARY KEY, so SQLite fills it with the rowid when an insert leaves it out.
		db.execSQL("CREATE TABLE IF NOT EXISTS Customers "
		+ "(Id INTEGER PRIMARY KEY,full_name VARCHAR,facebook_name VARCHAR,phone_number VARCHAR,reference_number " +
				"VARCHAR,email VARCHAR,district VARCHAR,dob VARCHAR,nid VARCHAR,profession VARCHAR,institution VARCHAR," +
				"interests VARCHAR,last_place VARCHAR,brand VARCHAR,photo BLOB,latitude VARCHAR,longitude VARCHAR,session_time INTEGER," +
				"box_collected VARCHAR,timestamp VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS CurrentCustomer "
				+ "(Id INTEGER PRIMARY KEY,full_name VARCHAR,facebook_name VARCHAR,phone_number VARCHAR,reference_number " +
						"VARCHAR,email VARCHAR,district VARCHAR,dob VARCHAR,nid VARCHAR,profession VARCHAR,institution VARCHAR," +
						"interests VARCHAR,last_place VARCHAR,brand VARCHAR,photo BLOB,latitude VARCHAR,longitude VARCHAR,session_time INTEGER," +
						"box_collected VARCHAR,timestamp VARCHAR);");
		db.close();
	}
	
	/**
	 * Adds a row to Customers with 19 bound columns; Id is left for SQLite to assign. Android's
	 * bindString and bindBlob reject null, so every String field and the photo must be non-null or
	 * an IllegalArgumentException is thrown. session_time is bound as text, and the INTEGER column
	 * affinity stores it as a number. For example, 45 is stored as 45.
	 */
	public void InsertObject(ClassCustomers customer) throws SQLiteException {

		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		
		String sql = "INSERT INTO Customers (full_name, facebook_name, phone_number, reference_number, email, district, dob, nid, " +
				"profession, institution, interests, last_place, brand, photo, latitude, longitude, session_time, box_collected, " +
				"timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"; 

		SQLiteStatement sqLiteStatement = db.compileStatement(sql);
		
		sqLiteStatement.clearBindings();

		sqLiteStatement.bindString(1, customer.full_name);
		sqLiteStatement.bindString(2, customer.facebook_name);
		sqLiteStatement.bindString(3, customer.phone_number);
		sqLiteStatement.bindString(4, customer.reference_number);
		sqLiteStatement.bindString(5, customer.email);
		sqLiteStatement.bindString(6, customer.district);
		sqLiteStatement.bindString(7, customer.dob);
		sqLiteStatement.bindString(8, customer.nid);
		sqLiteStatement.bindString(9, customer.profession);
		sqLiteStatement.bindString(10, customer.institution);
		sqLiteStatement.bindString(11, customer.interests);
		sqLiteStatement.bindString(12, customer.last_place);
		sqLiteStatement.bindString(13, customer.brand);
		sqLiteStatement.bindBlob(14, customer.photo);
		sqLiteStatement.bindString(15, customer.latitude);
		sqLiteStatement.bindString(16, customer.longitude);
		sqLiteStatement.bindString(17, String.valueOf(customer.session_time));
		sqLiteStatement.bindString(18, customer.box_collected);
		sqLiteStatement.bindString(19, customer.timestamp);

		sqLiteStatement.executeInsert();
		sqLiteStatement.close();
		
		db.close();

	}
	
	/**
	 * Inserts 18 columns into CurrentCustomer through execSQL with an Object array. Timestamp is
	 * left out, so it stays NULL in the new row. Unlike bindString, the array may hold nulls,
	 * which are stored as NULL.
	 */
	public int InsertCurrentCustomerByStatement(ClassCustomers customer) throws SQLiteException {
		int Id = -1;
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		db.execSQL("INSERT INTO CurrentCustomer (full_name, facebook_name, phone_number, reference_number, email, district, dob, nid, " +
				"profession, institution, interests, last_place, brand, photo, latitude, longitude, session_time, box_collected) VALUES " +
				"(?,?,?,?,?," +
				"?,?,?,?,?," +
				"?,?,?,?," +
				"?,?,?,?);",
				new Object[]{customer.full_name, customer.facebook_name, customer.phone_number, customer.reference_number, customer.email,
				customer.district, customer.dob, customer.nid, customer.profession, customer.institution,
				customer.interests, customer.last_place, customer.brand, customer.photo,
				customer.latitude, customer.longitude, customer.session_time, customer.box_collected});
		// This query has no ORDER BY or WHERE, so the method returns the Id of the first row it
		// yields. That is the new row's Id only when CurrentCustomer held no other rows. If no row
		// is found, the method returns -1.
		c = db.rawQuery("SELECT Id FROM CurrentCustomer", null);
		if(c.moveToFirst()) {
			Id = c.getInt(c.getColumnIndex("Id"));
		}
		c.close();
		db.close();
		return Id;
	}
	
	/**
	 * Same binding as InsertObject, but into CurrentCustomer and including timestamp. The same
	 * non-null requirement applies to every String field and the photo.
	 */
	public int InsertCurrentCustomer(ClassCustomers customer) throws SQLiteException {
		
		int Id = -1;
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		
		String sql = "INSERT INTO CurrentCustomer (full_name, facebook_name, phone_number, reference_number, email, district, dob, nid, " +
				"profession, institution, interests, last_place, brand, photo, latitude, longitude, session_time, box_collected, " +
				"timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"; 

		SQLiteStatement sqLiteStatement = db.compileStatement(sql);
		
		sqLiteStatement.clearBindings();

		sqLiteStatement.bindString(1, customer.full_name);
		sqLiteStatement.bindString(2, customer.facebook_name);
		sqLiteStatement.bindString(3, customer.phone_number);
		sqLiteStatement.bindString(4, customer.reference_number);
		sqLiteStatement.bindString(5, customer.email);
		sqLiteStatement.bindString(6, customer.district);
		sqLiteStatement.bindString(7, customer.dob);
		sqLiteStatement.bindString(8, customer.nid);
		sqLiteStatement.bindString(9, customer.profession);
		sqLiteStatement.bindString(10, customer.institution);
		sqLiteStatement.bindString(11, customer.interests);
		sqLiteStatement.bindString(12, customer.last_place);
		sqLiteStatement.bindString(13, customer.brand);
		sqLiteStatement.bindBlob(14, customer.photo);
		sqLiteStatement.bindString(15, customer.latitude);
		sqLiteStatement.bindString(16, customer.longitude);
		sqLiteStatement.bindString(17, String.valueOf(customer.session_time));
		sqLiteStatement.bindString(18, customer.box_collected);
		sqLiteStatement.bindString(19, customer.timestamp);

		sqLiteStatement.executeInsert();
		sqLiteStatement.close();
		
		// As in InsertCurrentCustomerByStatement, this reads the first row returned, not
		// necessarily the row just inserted.
		c = db.rawQuery("SELECT Id FROM CurrentCustomer", null);
		if(c.moveToFirst()) {
			Id = c.getInt(c.getColumnIndex("Id"));
		}
		c.close();
		db.close();
		return Id;
	}
	
	/**
	 * Walks every row and keeps the Id from the last row the query yields, returning -1 for an
	 * empty table. This differs from the insert methods, which take the first row. For example,
	 * rows with Ids 1, 2 and 3 returned in that order give 3.
	 */
	public int GetCurrentCustomerId() {
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		c = db.rawQuery("SELECT Id FROM CurrentCustomer", null);
		int Id = -1;
		if(c.moveToFirst()) {
			Id = c.getInt(c.getColumnIndex("Id"));
			while(c.moveToNext()) {
				Id = c.getInt(c.getColumnIndex("Id"));
			}
		}
		
		c.close();
		db.close();
		return Id;
	}
	
	/**
	 * session_time and Id are ints concatenated straight into the SQL text, while box_collected
	 * and timestamp are bound. If no row has the given Id, nothing changes and no error is raised.
	 */
	public void UpdateCurrentCustomerById(int Id, int session_time, String box_collected, String timestamp) {
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		db.execSQL("UPDATE CurrentCustomer SET session_time="+session_time+", box_collected=?, timestamp=? WHERE Id="+Id,
				new Object[]{box_collected, timestamp});
		db.close();
	}
	
	/**
	 * Returns an empty array, not null, when Customers has no rows. Otherwise the array is sized
	 * from getCount, and each row fills the next slot in the ascending timestamp order the query
	 * gives. Timestamp is a VARCHAR, so the sort compares text, not dates.
	 */
	public ClassCustomers[] SelectObjects() {
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		c = db.rawQuery("SELECT * FROM Customers ORDER BY timestamp ASC", null);
		ClassCustomers[] customers = new ClassCustomers[0];
		
		if(c.moveToFirst())
		{
			customers = new ClassCustomers[c.getCount()];
			int count = 0;
			// The first row is read before the loop because moveToFirst has already positioned the
			// cursor. The while loop then reads the rest with moveToNext.
			ClassCustomers customer = new ClassCustomers(c.getInt(c.getColumnIndex("Id")), c.getString(c.getColumnIndex("full_name")), 
					c.getString(c.getColumnIndex("facebook_name")), c.getString(c.getColumnIndex("phone_number")), c.getString(c.getColumnIndex("reference_number")), 
					c.getString(c.getColumnIndex("email")), c.getString(c.getColumnIndex("district")), c.getString(c.getColumnIndex("dob")), 
					c.getString(c.getColumnIndex("nid")), c.getString(c.getColumnIndex("profession")), c.getString(c.getColumnIndex("institution")), 
					c.getString(c.getColumnIndex("interests")), c.getString(c.getColumnIndex("last_place")), c.getString(c.getColumnIndex("brand")), 
					c.getBlob(c.getColumnIndex("photo")), c.getString(c.getColumnIndex("latitude")), c.getString(c.getColumnIndex("longitude")), 
					c.getInt(c.getColumnIndex("session_time")), c.getString(c.getColumnIndex("box_collected")), c.getString(c.getColumnIndex("timestamp")));
			customers[count] = customer;
			count += 1;
			while(c.moveToNext())
			{
				customer = new ClassCustomers(c.getInt(c.getColumnIndex("Id")), c.getString(c.getColumnIndex("full_name")), 
						c.getString(c.getColumnIndex("facebook_name")), c.getString(c.getColumnIndex("phone_number")), c.getString(c.getColumnIndex("reference_number")), 
						c.getString(c.getColumnIndex("email")), c.getString(c.getColumnIndex("district")), c.getString(c.getColumnIndex("dob")), 
						c.getString(c.getColumnIndex("nid")), c.getString(c.getColumnIndex("profession")), c.getString(c.getColumnIndex("institution")), 
						c.getString(c.getColumnIndex("interests")), c.getString(c.getColumnIndex("last_place")), c.getString(c.getColumnIndex("brand")), 
						c.getBlob(c.getColumnIndex("photo")), c.getString(c.getColumnIndex("latitude")), c.getString(c.getColumnIndex("longitude")), 
						c.getInt(c.getColumnIndex("session_time")), c.getString(c.getColumnIndex("box_collected")), c.getString(c.getColumnIndex("timestamp")));
				customers[count] = customer;
				count += 1;
			}
		}
		
		c.close();
		db.close();
		return customers;
	}
	
	/**
	 * Returns null when no CurrentCustomer row has the given Id. Otherwise it returns that row
	 * mapped column by column into a ClassCustomers.
	 */
	public ClassCustomers SelectCurrentCustomer(int Id) {
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		c = db.rawQuery("SELECT * FROM CurrentCustomer WHERE Id="+Id, null);
		ClassCustomers customer = null;
		
		if(c.moveToFirst())
		{
			customer = new ClassCustomers(c.getInt(c.getColumnIndex("Id")), c.getString(c.getColumnIndex("full_name")), 
					c.getString(c.getColumnIndex("facebook_name")), c.getString(c.getColumnIndex("phone_number")), c.getString(c.getColumnIndex("reference_number")), 
					c.getString(c.getColumnIndex("email")), c.getString(c.getColumnIndex("district")), c.getString(c.getColumnIndex("dob")), 
					c.getString(c.getColumnIndex("nid")), c.getString(c.getColumnIndex("profession")), c.getString(c.getColumnIndex("institution")), 
					c.getString(c.getColumnIndex("interests")), c.getString(c.getColumnIndex("last_place")), c.getString(c.getColumnIndex("brand")), 
					c.getBlob(c.getColumnIndex("photo")), c.getString(c.getColumnIndex("latitude")), c.getString(c.getColumnIndex("longitude")), 
					c.getInt(c.getColumnIndex("session_time")), c.getString(c.getColumnIndex("box_collected")), c.getString(c.getColumnIndex("timestamp")));
		}
		
		c.close();
		db.close();
		return customer;
	}

	/**
	 * Overwrites all 19 data columns of the CurrentCustomer row whose Id equals customer.id, photo
	 * included. A null field is written as NULL. In the SET list, SQLite treats each single-quoted
	 * name as a column name, since only an identifier can appear there.
	 */
	public void UpdateCurrentCustomer(ClassCustomers customer){
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		db.execSQL("UPDATE CurrentCustomer SET 'full_name'=?, 'facebook_name'=?, 'phone_number'=?, " +
				"'reference_number'=?, 'email'=?, 'district'=?, " +
				"'dob'=?, " +
				"'nid'=?, " +
				"'profession'=?, " +
				"'institution'=?, " +
				"'interests'=?, " +
				"'last_place'=?, " +
				"'brand'=?, " +
				"'photo'=?, " +
				"'latitude'=?, " +
				"'longitude'=?, " +
				"'session_time'=?, " +
				"'box_collected'=?, " +
				"'timestamp'=? " +
				"WHERE Id=?",
				new Object[]{customer.full_name, customer.facebook_name, customer.phone_number,
				customer.reference_number, customer.email, customer.district,
				customer.dob, customer.nid, customer.profession, customer.institution, customer.interests,
				customer.last_place, customer.brand, customer.photo, customer.latitude, customer.longitude,
				customer.session_time, customer.box_collected, customer.timestamp, customer.id});
		db.close();
	}
	
	/**
	 * Removes the row from Customers only; CurrentCustomer is unaffected. A missing Id deletes
	 * nothing.
	 */
	public void DeleteCustomerById(int Id) {
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		db.execSQL("DELETE FROM Customers WHERE Id="+Id+";");
		db.close();
	}
	
	/**
	 * Dropping and recreating empties CurrentCustomer. With the table empty and no AUTOINCREMENT,
	 * the next insert gets Id 1.
	 */
	public void InitiateCurrentCustomer() {
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		db.execSQL("DROP TABLE IF EXISTS CurrentCustomer;");
		db.execSQL("CREATE TABLE IF NOT EXISTS CurrentCustomer "
				+ "(Id INTEGER PRIMARY KEY,full_name VARCHAR,facebook_name VARCHAR,phone_number VARCHAR,reference_number " +
						"VARCHAR,email VARCHAR,district VARCHAR,dob VARCHAR,nid VARCHAR,profession VARCHAR,institution VARCHAR," +
						"interests VARCHAR,last_place VARCHAR,brand VARCHAR,photo BLOB,latitude VARCHAR,longitude VARCHAR,session_time INTEGER," +
						"box_collected VARCHAR,timestamp VARCHAR);");
		db.close();
	}
	
	/**
	 * Removes both tables with their data. Any other method then fails with an SQLiteException
	 * until the constructor runs again and recreates the tables.
	 */
	public void Drop() {
		db = context.openOrCreateDatabase("BATDiscover", Context.MODE_PRIVATE, null);
		db.execSQL("DROP TABLE IF EXISTS CurrentCustomer;");
		db.execSQL("DROP TABLE IF EXISTS Customers;");
		db.close();
	}

}
