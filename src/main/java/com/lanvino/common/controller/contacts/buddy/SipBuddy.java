package com.lanvino.common.controller.contacts.buddy;

/**
 * A SIP presence buddy: an extension of a local contact, subscribed over SIP.
 */
public class SipBuddy extends Buddy {

	private String mContactId = "";

	@Override
	public EBuddyType getBuddyType() {
		return EBuddyType.SIP;
	}

	public String getContactId() {
		return mContactId;
	}

	public void setContactId(String contactId) {
		mContactId = contactId != null ? contactId : "";
	}
}
