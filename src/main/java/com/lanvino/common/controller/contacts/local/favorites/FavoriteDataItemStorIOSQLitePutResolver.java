/*
 * Supplies StorIO with the insert query, the update query and the column values used to write a
 * favorite; the DefaultPutResolver base decides which of the two queries runs for each item.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio.sqlite.operations.put.DefaultPutResolver;
import com.pushtorefresh.storio.sqlite.queries.InsertQuery;
import com.pushtorefresh.storio.sqlite.queries.UpdateQuery;

/** Writes a FavoriteDataItem as a "Favorites" row (insert, or update of the row with its _id). */
public class FavoriteDataItemStorIOSQLitePutResolver extends DefaultPutResolver<FavoriteDataItem> {

	@NonNull
	@Override
	protected InsertQuery mapToInsertQuery(@NonNull FavoriteDataItem object) {
		return InsertQuery.builder().table(FavoritesDatabase.TABLE).build();
	}

	@NonNull
	@Override
	protected UpdateQuery mapToUpdateQuery(@NonNull FavoriteDataItem object) {
		// The update targets the row whose _id equals the item's id, the same key the delete
		// resolver matches on.
		return UpdateQuery.builder()
				.table(FavoritesDatabase.TABLE)
				.where(FavoritesDatabase.COLUMN_ID + " = ?")
				.whereArgs(object.id)
				.build();
	}

	@NonNull
	@Override
	protected ContentValues mapToContentValues(@NonNull FavoriteDataItem object) {
		// Five values, one per column; the id is written as well, so an insert stores the local
		// contact id as the row key instead of letting SQLite assign one, and null strings become
		// NULL columns.
		ContentValues values = new ContentValues(5);
		values.put(FavoritesDatabase.COLUMN_ID, object.id);
		values.put(FavoritesDatabase.COLUMN_NAME, object.name);
		values.put(FavoritesDatabase.COLUMN_IMAGE_URI, object.imageUri);
		values.put(FavoritesDatabase.COLUMN_PREFERRED_ACTION, object.preferredAction);
		values.put(FavoritesDatabase.COLUMN_PREFERRED_ADDRESS, object.preferredAddress);
		return values;
	}
}
