/*
 * Holds one vCard's fields as the setters receive them, together with a list of phone numbers.
 * Only some fields have getters. The formatted name is never null, because it starts empty and its
 * setter turns null into an empty string. insertPhoneNumber builds the phone list one entry at a
 * time and puts preferred numbers at the front.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * An XMPP buddy's (or the user's own) vCard as fetched from the server: names, organisation, url,
 * phone numbers by type, e-mail, avatar and the CounterPath collaboration/softphone extensions.
 */
public class VCard {

	public enum EPhoneType {
		Fax, PagerVCard, Cell, Video, Bbs, Modem, Isdn, Pcs, Home, Work, Voice
	}

	/** One phone number of the vCard. */
	public class PhoneNumberType {
		public String number;
		public EPhoneType phoneType;
		public boolean isPreferred;
	}

	private String mAccount;
	private String mJid;
	private String mOrganization;
	private String mFormattedName = "";
	private String mFamilyName;
	private String mGivenName;
	private String mUrl;
	private String mCollab;
	private String mSoftphone;
	private String mEmail;
	/**
	 * The raw bytes and the decoded Bitmap are set separately; nothing here derives one from the
	 * other.
	 */
	private byte[] mRawAvatar;
	private Bitmap mAvatar;
	private final ArrayList<PhoneNumberType> mPhoneList = new ArrayList<>();

	public void setAccount(String account) {
		mAccount = account;
	}

	public String getJid() {
		return mJid;
	}

	public void setJid(String jid) {
		mJid = jid;
	}

	public void setOrganization(String organization) {
		mOrganization = organization;
	}

	public String getFormattedName() {
		return mFormattedName;
	}

	public void setFormattedName(String formattedName) {
		mFormattedName = formattedName != null ? formattedName : "";
	}

	public String getFamilyName() {
		return mFamilyName;
	}

	public void setFamilyName(String familyName) {
		mFamilyName = familyName;
	}

	public String getGivenName() {
		return mGivenName;
	}

	public void setGivenName(String givenName) {
		mGivenName = givenName;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setCollab(String collab) {
		mCollab = collab;
	}

	public String getSoftphone() {
		return mSoftphone;
	}

	public void setSoftphone(String softphone) {
		mSoftphone = softphone;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setRawAvatar(byte[] rawAvatar) {
		mRawAvatar = rawAvatar;
	}

	public Bitmap getAvatar() {
		return mAvatar;
	}

	public void setAvatar(Bitmap avatar) {
		mAvatar = avatar;
	}

	/** A preferred number goes first. */
	public void insertPhoneNumber(EPhoneType type, String number, boolean pref) {
		PhoneNumberType phone = new PhoneNumberType();
		phone.number = number;
		phone.phoneType = type;
		phone.isPreferred = pref;
		if (pref) {
			// Each preferred number goes to index 0, so of several preferred numbers the one
			// inserted last comes first. Example: inserting A (preferred), B, then C (preferred)
			// gives C, A, B.
			mPhoneList.add(0, phone);
		} else {
			mPhoneList.add(phone);
		}
	}

	public List<PhoneNumberType> getPhoneList() {
		// Returns the live list, so changes a caller makes show up in this vCard.
		return mPhoneList;
	}
}
