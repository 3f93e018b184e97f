package com.lanvino.common.controller.contacts.buddy;

/**
 * An XMPP roster buddy, with the vCard fetched for it.
 */
public class XmppBuddy extends Buddy {

	private VCard mVCard;

	@Override
	public EBuddyType getBuddyType() {
		return EBuddyType.XMPP;
	}

	public VCard getVCard() {
		return mVCard;
	}

	public void setVCard(VCard vCard) {
		mVCard = vCard;
	}

	/** The roster keeps no first and last names: a person row shows the roster's display name as the first name. */
	@Override
	public String getFirstName() {
		String firstName = super.getFirstName();
		return firstName.isEmpty() && getLastName().isEmpty() && getDisplayName() != null ? getDisplayName() : firstName;
	}
}
