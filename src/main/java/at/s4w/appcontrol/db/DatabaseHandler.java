/*
 * Stores receiver records (MAC address, password, active flag, identifier, last connection time,
 * friendly name, button number) in one SQLite table through SQLiteOpenHelper, which creates or
 * recreates the table on first open or version change. Writers build ContentValues keyed by the
 * column constants, and readers map cursor columns back onto ReceiverModel objects by position.
 * The shared row mapper fillModel depends on the table's declared column order, so changing the
 * CREATE statement also means changing those indices. Each method opens its own database handle;
 * only the insert and delete paths close it.
 */
package at.s4w.appcontrol.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * In-memory list that starts empty; within this class it is only read by getFakeReceiver.
	 */
	private ArrayList<ReceiverModel> items = null;

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "ReceiverModelsDB";

	// Receiver table name
	private static final String TABLE_RECEIVERS = "receivers";

	// Receiver Table Columns names
	private static final String KEY_ID = "id";
	private static final String KEY_MACADRESS = "macadress";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_ACTIVE = "active";
	private static final String KEY_RECEIVER_IDENTIFIER = "identifier";
	private static final String KEY_LAST_CON_DATE = "lastConnectionDate";
	private static final String KEY_FRIENDLYNAME = "friendlyName";
	private static final String KEY_BUTTON_NUMBER = "buttonNumber";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		items = new ArrayList<ReceiverModel>();
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here fixes the positions seen by SELECT *: id 0, macadress 1, password 2,
		// active 3, identifier 4, lastConnectionDate 5, friendlyName 6, buttonNumber 7. fillModel
		// reads by these indices.
		String CREATE_RECEIVERS_TABLE = "CREATE TABLE " + TABLE_RECEIVERS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_MACADRESS + " TEXT," + KEY_PASSWORD + " TEXT," + KEY_ACTIVE
				+ " TEXT," + KEY_RECEIVER_IDENTIFIER + " TEXT," + KEY_LAST_CON_DATE + " INT," + KEY_FRIENDLYNAME + " TEXT," + KEY_BUTTON_NUMBER + " TEXT" + ")";
		db.execSQL(CREATE_RECEIVERS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECEIVERS);
		// Create tables again
		onCreate(db);
	}

	
	// All CRUD(Create, Read, Update, Delete) Operations

	/**
	 * Adding new ReceiverModel
	 * @param receiver receiver to insert
	 */
	public void addReceiverModel(ReceiverModel receiver) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		
		// Only these five columns are written, so password and active start as NULL, and id is
		// assigned by SQLite as the INTEGER PRIMARY KEY.
		values.put(KEY_MACADRESS, receiver.getMacadress());
		values.put(KEY_FRIENDLYNAME, receiver.getFriendlyName());
		values.put(KEY_BUTTON_NUMBER, receiver.getButtonNumber());
		values.put(KEY_LAST_CON_DATE, receiver.getLastConnectionDate());
		values.put(KEY_RECEIVER_IDENTIFIER, receiver.getIdentifier());
	
		db.insert(TABLE_RECEIVERS, null, values);
		db.close(); // Closing database connection
	}

	/** 
	 * Getting single receiver
	 * @param id row id of the receiver
	 */
	public ReceiverModel getReceiverModel(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_RECEIVERS, new String[] { KEY_ID, KEY_MACADRESS, KEY_FRIENDLYNAME, KEY_PASSWORD, KEY_ACTIVE, KEY_RECEIVER_IDENTIFIER, KEY_LAST_CON_DATE, KEY_BUTTON_NUMBER }, KEY_ID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();

		// Indices follow the projection above, not the table order, so friendlyName is 2 and
		// identifier is 5 here.
		ReceiverModel receiver = new ReceiverModel(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(3), cursor.getString(2), cursor.getString(4), cursor.getString(5),
				cursor.getInt(6));
		receiver.setButtonNumber(cursor.getString(7));
		receiver.setFriendlyName(cursor.getString(2));
		receiver.setMacadress(cursor.getString(1));
		receiver.setIdentifier(cursor.getString(5));
		cursor.close();

		// return receiver
		return receiver;
	}
	
	/**
	 * Newest lastConnectionDate first, so list callers get the most recently connected receiver at
	 * index 0.
	 */
	public static final String SELECT_QUERY = "SELECT  * FROM " + TABLE_RECEIVERS + " ORDER BY "+KEY_LAST_CON_DATE+" DESC";
	
	/** 
	 * Getting all ReceiverModels
	 * @return List<ReceiverModel> receivers
	 */
	public List<ReceiverModel> getAllReceiverModels() {
		List<ReceiverModel> receiverList = new ArrayList<ReceiverModel>();

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(SELECT_QUERY, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ReceiverModel receiver = new ReceiverModel();
				fillModel(cursor, receiver);
				receiverList.add(receiver);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return receiver list
		return receiverList;
	}
	
	/**
	 * Assumes a cursor from SELECT * on this table and reads by table position, e.g. getString(6)
	 * is friendlyName and getInt(5) is lastConnectionDate.
	 */
	private void fillModel(Cursor cursor, ReceiverModel receiver) {
		receiver.setId(Integer.parseInt(cursor.getString(0)));
		receiver.setMacadress(cursor.getString(1));
		receiver.setIdentifier(cursor.getString(4));
		receiver.setFriendlyName(cursor.getString(6));
		receiver.setPassword(cursor.getString(2));
		receiver.setLastConnectionDate(cursor.getInt(5));
		receiver.setButtonNumber(cursor.getString(7));
	}
	
	/** 
	 * Getting all ReceiverModels keyed by identifier
	 * @return Map<String, ReceiverModel> receivers
	 */
	public Map<String, ReceiverModel> getAllReceiverModelsMap() {
		Map<String, ReceiverModel> receiverList = new HashMap<String, ReceiverModel>();

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(SELECT_QUERY, null);

		// looping through all rows and adding to map
		if (cursor.moveToFirst()) {
			do {
				ReceiverModel receiver = new ReceiverModel();
				fillModel(cursor, receiver);
				// Rows sharing an identifier overwrite each other. Because rows come newest first,
				// the last put wins: with dates 200 and 100 for identifier X, the map keeps the
				// row dated 100.
				receiverList.put(receiver.getIdentifier(), receiver);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return receiver map
		return receiverList;
	}
	
	/** 
	 * Updating single receiver
	 */
	public int updateReceiverModel(ReceiverModel receiver) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_MACADRESS, receiver.getMacadress());
		values.put(KEY_FRIENDLYNAME, receiver.getFriendlyName());
		values.put(KEY_PASSWORD, receiver.getPassword());
		values.put(KEY_ACTIVE, receiver.getActive());
		values.put(KEY_RECEIVER_IDENTIFIER, receiver.getIdentifier());
		values.put(KEY_BUTTON_NUMBER, receiver.getButtonNumber());
		values.put(KEY_LAST_CON_DATE, receiver.getLastConnectionDate());

		// updating row
		return db.update(TABLE_RECEIVERS, values, KEY_ID + " = " + receiver.getId(), null);
	}
	
	public int updateLastCon(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// Unix time in whole seconds, cast to int to fit the INT column; milliseconds would not
		// fit in an int.
		values.put(KEY_LAST_CON_DATE, (int) (System.currentTimeMillis() / 1000));

		// updating row
		return db.update(TABLE_RECEIVERS, values, KEY_ID + " = " + id, null);
	}
	
	/** 
	 * Deleting single receiver
	 */
	public void deleteReceiverModel(ReceiverModel receiver) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_RECEIVERS, KEY_ID + " = ?", new String[] { String.valueOf(receiver.getId()) });
		db.close();
	}
	
	/**
	 * Builds a throwaway model only to carry the id, since deleteReceiverModel reads nothing else
	 * from it.
	 */
	public void deleteReceiverModelbyId(int receiverId) {
		ReceiverModel r = new ReceiverModel();
		r.setId(receiverId);
		deleteReceiverModel(r);
	}
	
	public ReceiverModel getFakeReceiver(int pos) {
		return items.get(pos);
	}
	
	/** 
	 * Getting receiver Count
	 */
	public int getReceiverModelsCount() {
		// Counts by fetching every row and asking the cursor for its size rather than using
		// COUNT(*).
		String countQuery = "SELECT  * FROM " + TABLE_RECEIVERS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
