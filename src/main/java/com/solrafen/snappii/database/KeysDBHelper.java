/*
 * SQLite helper for a local database with one table that stores a key value for each app db id,
 * app state, data source and field. Other code uses its public column constants to read and write
 * that table. onCreate builds the table, and onUpgrade drops and rebuilds it, so stored rows are
 * lost when the version changes.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeysDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "KeysDB";
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "key";
	public static final String COLUMN_APP_DB_ID = "app_db_id";
	public static final String COLUMN_APP_STATE = "app_state";
	public static final String COLUMN_DATA_SOURCE_ID = "datasource_id";
	public static final String COLUMN_FIELD_ID = "field";
	public static final String COLUMN_VALUE = "key_value";

	public KeysDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column except key_value must be given on insert; key_value becomes -1 when left
		// out.
		final String DATABASE_CREATE = "CREATE TABLE "
				+ TABLE_NAME
				+ "("
				+ COLUMN_APP_DB_ID + " INTEGER not null, " 
				+ COLUMN_APP_STATE + " INTEGER not null, " 
				+ COLUMN_DATA_SOURCE_ID + " INTEGER not null, " 
				+ COLUMN_FIELD_ID + " TEXT not null, " 
				+ COLUMN_VALUE	+ " INTEGER DEFAULT -1)";

		try{
			db.execSQL(DATABASE_CREATE);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * SQLiteOpenHelper calls this only when DATABASE_VERSION is higher than the version of the
	 * database on the device.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS key");
		onCreate(db);
	}
}
