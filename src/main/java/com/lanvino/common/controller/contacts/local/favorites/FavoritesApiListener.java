/*
 * Callbacks for favorite changes, one for each added, updated or removed item and one when all are
 * cleared.
 */
package com.lanvino.common.controller.contacts.local.favorites;

/** Hears favorites written successfully. */
public interface FavoritesApiListener {

	void onFavoriteAdded(FavoriteDataItem favorite);

	void onFavoriteUpdated(FavoriteDataItem favorite);

	void onFavoriteRemoved(FavoriteDataItem favorite);

	void onFavoritesCleared();
}
