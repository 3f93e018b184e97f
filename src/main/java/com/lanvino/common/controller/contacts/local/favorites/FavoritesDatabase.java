/*
 * Opens the SQLite file that holds favorites and creates its single table on first open; the table
 * and column name constants are shared with the StorIO resolvers.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The favorites database: one table, "Favorites", keyed by the local contact id.
 */
class FavoritesDatabase extends SQLiteOpenHelper {

	static final String TABLE = "Favorites";
	/**
	 * _id is an INTEGER PRIMARY KEY, so it aliases SQLite's rowid and holds the local contact id;
	 * a second row with the same id conflicts.
	 */
	static final String COLUMN_ID = "_id";
	static final String COLUMN_NAME = "name";
	static final String COLUMN_IMAGE_URI = "imageUri";
	static final String COLUMN_PREFERRED_ACTION = "preferredAction";
	static final String COLUMN_PREFERRED_ADDRESS = "preferredAddress";

	private static final String DB_NAME = "favorites.db";
	private static final int DB_VERSION = 1;

	FavoritesDatabase(Context context, DatabaseErrorHandler errorHandler) {
		super(context, DB_NAME, null, DB_VERSION, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only name, imageUri and preferredAddress may be NULL; preferredAction is required and
		// defaults to 0.
		db.execSQL("CREATE TABLE " + TABLE + " ("
				+ COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY, "
				+ COLUMN_NAME + " TEXT, "
				+ COLUMN_IMAGE_URI + " TEXT, "
				+ COLUMN_PREFERRED_ACTION + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMN_PREFERRED_ADDRESS + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
