/*
 * Holds one conference's location, plus the SDK handle and bridge details that arrive after
 * subscription. The location fields are filled only through Builder and read through getters. The
 * handle and details have setters and are volatile, so a value set on one thread is seen by
 * readers on others.
 */
package com.lanvino.common.controller.collaboration.utils;

/**
 * A VCCS conference: where it is (link parts) and, once subscribed, its SDK handle and details.
 */
public class SimpleVccsConference {

	/** What the bridge reports about a subscribed conference. */
	public static class Details {
		private final String mTitle;
		private final String mBridgeSip;
		private final boolean mLocked;
		private final boolean mLive;

		/**
		 * Details is immutable, so a changed report needs a new Details passed to setDetails.
		 */
		public Details(String title, String bridgeSip, boolean locked, boolean live) {
			mTitle = title;
			mBridgeSip = bridgeSip;
			mLocked = locked;
			mLive = live;
		}

		public String getTitle() { return mTitle; }
		public String getBridgeSip() { return mBridgeSip; }
		public boolean isLocked() { return mLocked; }
		public boolean isLive() { return mLive; }
	}

	/**
	 * Every setter writes into the one instance the Builder creates, and build returns that same
	 * instance. A setter called after build still changes the built conference, and two build
	 * calls return one object.
	 */
	public static class Builder {
		private final SimpleVccsConference mConference = new SimpleVccsConference();

		public Builder setWebSocketURL(String v) { mConference.mWebSocketURL = v; return this; }
		public Builder setOriginalURL(String v) { mConference.mOriginalURL = v; return this; }
		public Builder setServerName(String v) { mConference.mServerName = v; return this; }
		public Builder setPortNumber(int v) { mConference.mPortNumber = v; return this; }
		public Builder setGroupName(String v) { mConference.mGroupName = v; return this; }
		public Builder setSubscriptionCode(String v) { mConference.mSubscriptionCode = v; return this; }
		public Builder setUsername(String v) { mConference.mUsername = v; return this; }
		public Builder setPassword(String v) { mConference.mPassword = v; return this; }

		public SimpleVccsConference build() { return mConference; }
	}

	/**
	 * Text fields start as empty strings, so a conference built without calling a setter yields an
	 * empty string rather than null. mPortNumber starts at 0.
	 */
	private String mWebSocketURL = "";
	private String mOriginalURL = "";
	private String mServerName = "";
	private int mPortNumber;
	private String mGroupName = "";
	private String mSubscriptionCode = "";
	private String mUsername = "";
	private String mPassword = "";
	private volatile int mHandle = -1;
	private volatile Details mDetails;

	public static Builder builder() {
		return new Builder();
	}

	public String getWebSocketURL() { return mWebSocketURL; }
	public String getOriginalURL() { return mOriginalURL; }
	public String getServerName() { return mServerName; }
	public int getPortNumber() { return mPortNumber; }
	public String getGroupName() { return mGroupName; }
	public String getSubscriptionCode() { return mSubscriptionCode; }
	public String getUsername() { return mUsername; }
	public String getPassword() { return mPassword; }

	/** The SDK's conference handle, -1 until subscribed. */
	public int getHandle() { return mHandle; }
	public void setHandle(int handle) { mHandle = handle; }

	/** Null until the bridge has reported the conference. */
	public Details getDetails() { return mDetails; }
	public void setDetails(Details details) { mDetails = details; }
}
