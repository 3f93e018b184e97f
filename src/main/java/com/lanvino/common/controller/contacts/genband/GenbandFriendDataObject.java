package com.lanvino.common.controller.contacts.genband;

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
}
