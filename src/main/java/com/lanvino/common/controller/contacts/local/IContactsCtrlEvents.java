package com.lanvino.common.controller.contacts.local;

import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi;

/** The local (device) contacts: looked up through the contacts API; favorites kept beside them. */
public interface IContactsCtrlEvents {

	ContactsApi getContactsApi();

	FavoritesApi getFavoritesApi();
}
