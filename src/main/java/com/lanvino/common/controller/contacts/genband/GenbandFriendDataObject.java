package com.lanvino.common.controller.contacts.genband;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.List;

/** A Genband friend (or directory entry): names and whether it is online. */
public class GenbandFriendDataObject {

	private final String mFirstName;
	private final String mLastName;
	private boolean mOnline;
	private String mAddress = "";

	public GenbandFriendDataObject(String firstName, String lastName) {
		mFirstName = firstName != null ? firstName : "";
		mLastName = lastName != null ? lastName : "";
	}

	public GenbandFriendDataObject(String firstName, String lastName, String address) {
		this(firstName, lastName);
		mAddress = address != null ? address : "";
	}

	/** The friend's SIP/IM address (user@domain), "" when unknown. */
	public String getAddress() {
		return mAddress;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public boolean isOnline() {
		return mOnline;
	}

	public void setOnline(boolean online) {
		mOnline = online;
	}

	/** "First Last", without the space when one of them is empty. */
	public String getName() {
		return (mFirstName + " " + mLastName).trim();
	}

	/** The number to dial: the friend's address, or null when unknown. */
	public String getPrimaryContact() {
		return mAddress.isEmpty() ? null : mAddress;
	}

	/** The nickname of the SIP account the friends list comes from (the first active one), or null. */
	public String getAccountId() {
		List<Account> accounts = Controllers.get().accounts.getActiveAccounts(EAccountType.Sip);
		return accounts == null || accounts.isEmpty() ? null : accounts.get(0).getStr(EAccountSetting.Nickname);
	}

	/** Available while online, otherwise offline; Genband friends send no note. */
	public BuddyPresence getPresence() {
		BuddyPresence presence = new BuddyPresence();
		presence.setStatus(mOnline ? EPresenceStatus.Available : EPresenceStatus.Offline);
		return presence;
	}
}
