/*
 * Declares the store of favorite contacts: listener registration, a filterable provider for lists,
 * lookup by id, and add, update, remove and clear operations that each report success as a
 * boolean.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;

/** The user's favorite contacts: stored, listed, searched and kept in step with the contacts. */
public interface FavoritesApi {

	void addListener(@NonNull FavoritesApiListener listener);

	void removeListener(@NonNull FavoritesApiListener listener);

	@NonNull
	IFilterableDataProvider<FavoriteDataItem> getFavoritesProvider();

	/**
	 * Returns null when no favorite has this id.
	 */
	@Nullable
	FavoriteDataItem getFavorite(int id);

	boolean addFavorite(@NonNull FavoriteDataItem favorite);

	boolean addFavorites(@NonNull FavoriteDataItem[] favorites);

	boolean updateFavorite(@NonNull FavoriteDataItem favorite);

	boolean updateFavorites(@NonNull FavoriteDataItem[] favorites);

	boolean removeFavorite(@NonNull FavoriteDataItem favorite);

	/**
	 * The id here is the local contact id, the same value as a favorite's id field.
	 */
	boolean removeFavorite(int id);

	boolean removeFavorites(@NonNull FavoriteDataItem[] favorites);

	boolean clearFavorites();

	void destroy();
}
