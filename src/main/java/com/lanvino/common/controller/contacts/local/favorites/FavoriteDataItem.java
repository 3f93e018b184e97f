package com.lanvino.common.controller.contacts.local.favorites;

/**
 * One favorite, a row of the "Favorites" table. Its id is the local contact's id.
 */
public class FavoriteDataItem {

	/** Local contact id; the row's _id. */
	public int id;
	public String name;
	public String imageUri;
	/** 0 = none. */
	public int preferredAction;
	public String preferredAddress;
}
