package com.lanvino.common.controller.contacts.discovery;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/** The contact discovery controller the hub builds; the app calls nothing on it. */
public class ContactDiscoveryController extends RCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions>
		implements IContactDiscoveryCtrlActions {

	public ContactDiscoveryController(@NonNull Context context) {
		super(context);
	}

	@Override
	public IContactDiscoveryCtrlActions getEvents() {
		return this;
	}
}
