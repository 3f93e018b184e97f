/*
 * Creates the contacts API and the favorites API when the controller starts, and destroys them on
 * teardown, favorites first, before the base class's own teardown runs. Both getters return null
 * until onStartCtrl has run.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi;
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl;

/**
 * The local contacts controller: serves the contacts API over the device contacts and the
 * favorites stored beside them.
 */
public class ContactsController extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> implements IContactsCtrlEvents {

	private ContactsApi mContactsApi;
	private FavoritesApi mFavoritesApi;

	public ContactsController(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		mContactsApi = new ContactsApi(getContext());
		mFavoritesApi = new FavoritesApiImpl(getContext(), this);
	}

	@Override
	public void onDestroyCtrl() {
		if (mFavoritesApi != null) {
			mFavoritesApi.destroy();
			mFavoritesApi = null;
		}
		if (mContactsApi != null) {
			// Unregisters the content observer and completes the change stream, so subscribers
			// receive onComplete.
			mContactsApi.destroy();
		}
		super.onDestroyCtrl();
	}

	@Override
	public ContactsApi getContactsApi() {
		return mContactsApi;
	}

	@Override
	public FavoritesApi getFavoritesApi() {
		return mFavoritesApi;
	}

	@Override
	public IContactsCtrlEvents getEvents() {
		return this;
	}
}
