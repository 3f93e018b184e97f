/*
 * Holds one VCCS account's login and server settings, fixed in the constructor, plus the SDK id
 * and state that are set once the account exists.
 */
package com.lanvino.common.controller.collaboration.account;

/** The VCCS account a conference is joined with, and its SDK id and state once created. */
public class SimpleVccsAccount {
	private final String mGroup;
	private final String mUser;
	private final String mPassword;
	private final String mDisplayName;
	private final String mXmppAddress;
	private final String mWebSocketURL;
	/**
	 * -1 until setId stores the id the SDK gave out.
	 */
	private int mId = -1;
	/**
	 * Starts UNREGISTERED and is volatile, so a state set on one thread is seen by getState on any
	 * other.
	 */
	private volatile EAccountState mState = EAccountState.UNREGISTERED;

	public SimpleVccsAccount(String group, String user, String password, String displayName, String xmppAddress, String webSocketURL) {
		mGroup = group;
		mUser = user;
		mPassword = password;
		mDisplayName = displayName;
		mXmppAddress = xmppAddress;
		mWebSocketURL = webSocketURL;
	}

	public String getGroup() { return mGroup; }
	public String getUser() { return mUser; }
	public String getPassword() { return mPassword; }
	public String getDisplayName() { return mDisplayName; }
	public String getXmppAddress() { return mXmppAddress; }
	public String getWebSocketURL() { return mWebSocketURL; }

	public int getId() { return mId; }
	public void setId(int id) { mId = id; }

	public EAccountState getState() { return mState; }
	public void setState(EAccountState state) { mState = state; }
}
