/*
 * Holds one person: a type and id fixed at construction, plus mutable display data (names, photo,
 * ringtone, presence, account and numbers). The name setters turn null into "", so the name
 * getters never return null. The photo URI, ringtone and number list have package-only setters,
 * which the contact query fills when it loads a contact. getPhotoAsMaybe defers reading the photo
 * until subscription.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.BuddyPresence;

import io.reactivex.Maybe;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A person as the app shows it: a device contact, a buddy, or both, or an entry of a directory.
 */
public class Contact {

	public enum Type {
		LOCAL, BUDDY, LOCAL_AND_BUDDY, LDAP, GENBAND_DIRECTORY, GENBAND_FRIEND
	}

	private final Type mType;
	/**
	 * Its meaning follows the type: a device contact id when loaded by the query, the address for
	 * a Genband friend, and null for a converted BroadWorks entry.
	 */
	private final String mId;
	private String mBuddyKey;
	private String mDisplayName = "";
	private String mFirstName = "";
	private String mLastName = "";
	private String mPhotoUri;
	private Bitmap mPhoto;
	private String mRingToneUri;
	private BuddyPresence mPresence;
	private String mAccount;
	/**
	 * getAllPhoneNumbers hands out this list itself, so callers such as the BroadWorks conversion
	 * add to it in place; setAllPhoneNumbers swaps in another list.
	 */
	private List<PhoneNumber> mAllPhoneNumbers = new ArrayList<>();

	public Contact(Type type, String id) {
		mType = type;
		mId = id;
	}

	public Type getType() {
		return mType;
	}

	public String getId() {
		return mId;
	}

	public String getBuddyKey() {
		return mBuddyKey;
	}

	public void setBuddyKey(String buddyKey) {
		mBuddyKey = buddyKey;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName != null ? displayName : "";
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName != null ? firstName : "";
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName != null ? lastName : "";
	}

	public String getPhotoUri() {
		return mPhotoUri;
	}

	void setPhotoUri(String photoUri) {
		mPhotoUri = photoUri;
	}

	public void setPhoto(Bitmap photo) {
		mPhoto = photo;
	}

	public String getRingToneUri() {
		return mRingToneUri;
	}

	void setRingToneUri(String ringToneUri) {
		mRingToneUri = ringToneUri;
	}

	public BuddyPresence getPresence() {
		return mPresence;
	}

	public void setPresence(BuddyPresence presence) {
		mPresence = presence;
	}

	public void setAccount(String account) {
		mAccount = account;
	}

	/** The numbers loaded with the contact (withPhones / withSoftPhones). */
	public List<PhoneNumber> getAllPhoneNumbers() {
		return mAllPhoneNumbers;
	}

	void setAllPhoneNumbers(List<PhoneNumber> numbers) {
		mAllPhoneNumbers = numbers;
	}

	/** The photo set on the contact, else the one its photo URI points at; empty when there is none. */
	public Maybe<Bitmap> getPhotoAsMaybe(@NonNull Context context) {
		// The work runs on the subscribing thread. A null from the callable completes the Maybe
		// empty rather than with an error.
		return Maybe.fromCallable(() -> {
			// A bitmap given to setPhoto wins over the URI, so no stream is opened.
			if (mPhoto != null) {
				return mPhoto;
			}
			if (TextUtils.isEmpty(mPhotoUri)) {
				return null;
			}
			// try-with-resources closes the stream. decodeStream yields null for data it cannot
			// decode, which also ends the Maybe empty.
			try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(mPhotoUri))) {
				return in != null ? BitmapFactory.decodeStream(in) : null;
			} catch (Exception e) {
				return null; // unreadable photo: none
			}
		});
	}
}
