/*
 * Defines the one-table SQLite schema for saved pictures and lets SQLiteOpenHelper create it on
 * the first open.
 */
package jp.co.vellato.android.decomotion.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalStorageDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "test.db";
	private static final int DB_VERSION = 1;
	public static final String TABLE_NAME = "tablename";

	/**
	 * server_id may be null, while title, local_filename and image_filepath must be present on
	 * every insert.
	 */
	private final String CREATE_TABLE = "create table tablename( id integer primary key autoincrement,server_id integer,title text not null,local_filename text not null,image_filepath text not null)";

	
	public LocalStorageDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and recreates it, so all stored rows are lost.
		db.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(db);
	}
	
}
