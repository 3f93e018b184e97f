/*
 * Gives StorIO the delete query for one favorite, built from the item's id alone.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.support.annotation.NonNull;

import com.pushtorefresh.storio.sqlite.operations.delete.DefaultDeleteResolver;
import com.pushtorefresh.storio.sqlite.queries.DeleteQuery;

/** Deletes the "Favorites" row of a FavoriteDataItem by its _id. */
public class FavoriteDataItemStorIOSQLiteDeleteResolver extends DefaultDeleteResolver<FavoriteDataItem> {

	@NonNull
	@Override
	protected DeleteQuery mapToDeleteQuery(@NonNull FavoriteDataItem object) {
		// The id is bound as the one argument, and _id is the table's primary key, so at most one
		// row is removed.
		return DeleteQuery.builder()
				.table(FavoritesDatabase.TABLE)
				.where(FavoritesDatabase.COLUMN_ID + " = ?")
				.whereArgs(object.id)
				.build();
	}
}
