/*
 * Builds a new favorite from the current row of a StorIO query cursor over the favorites table,
 * copying all five columns into its public fields.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio.sqlite.operations.get.DefaultGetResolver;

/** Reads a FavoriteDataItem from a "Favorites" row. */
public class FavoriteDataItemStorIOSQLiteGetResolver extends DefaultGetResolver<FavoriteDataItem> {

	@NonNull
	@Override
	public FavoriteDataItem mapFromCursor(@NonNull Cursor cursor) {
		FavoriteDataItem object = new FavoriteDataItem();
		// getColumnIndexOrThrow makes a query whose projection lacks one of these columns fail
		// with IllegalArgumentException rather than read the wrong column.
		object.id = cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabase.COLUMN_ID));
		object.name = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabase.COLUMN_NAME));
		object.imageUri = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabase.COLUMN_IMAGE_URI));
		// The column is NOT NULL DEFAULT 0, so a row written without an action reads back as 0.
		object.preferredAction = cursor.getInt(cursor.getColumnIndexOrThrow(FavoritesDatabase.COLUMN_PREFERRED_ACTION));
		object.preferredAddress = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabase.COLUMN_PREFERRED_ADDRESS));
		return object;
	}
}
