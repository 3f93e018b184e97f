package com.lanvino.common.controller.contacts.ldap;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/** The LDAP directory controller the hub builds; the app calls nothing on it. */
public class LdapContactController extends RCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents>
		implements ILdapContactCtrlEvents {

	public LdapContactController(@NonNull Context context) {
		super(context);
	}

	@Override
	public ILdapContactCtrlEvents getEvents() {
		return this;
	}
}
