/*
 * Holds one directory entry's twelve values exactly as passed, with no null replacement, and
 * presents the entry as a person list item whose unique identifier is the user id and which never
 * has an avatar. Six values have plain getters (names, number, extension, e-mail, mobile number);
 * the conversion to a local contact reads the names and the three numbers, and the remaining
 * fields are only stored.
 */
package com.lanvino.common.controller.contacts.bw;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uireusable.datatypes.IPersonListItem;

/** One entry of the BroadWorks enterprise directory; a person row of the directory list (no photo). */
public class BWContactDataObject implements IPersonListItem {

	/**
	 * getUniqueIdentifier returns this and is declared non-null, so a caller must construct the
	 * entry with a non-null user id.
	 */
	private final String mUserId;
	private final String mFirstName;
	private final String mLastName;
	private final String mNumber;
	private final String mExtension;
	private final String mImpId;
	private final String mBridgeId;
	private final String mRoomId;
	private final String mEmail;
	private final String mZip;
	private final String mLocation;
	private final String mMobileNumber;

	public BWContactDataObject(String userId, String firstName, String lastName, String number, String extension,
							   String impId, String bridgeId, String roomId, String email, String zip,
							   String location, String mobileNumber) {
		mUserId = userId;
		mFirstName = firstName;
		mLastName = lastName;
		mNumber = number;
		mExtension = extension;
		mImpId = impId;
		mBridgeId = bridgeId;
		mRoomId = roomId;
		mEmail = email;
		mZip = zip;
		mLocation = location;
		mMobileNumber = mobileNumber;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getExtension() {
		return mExtension;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getMobileNumber() {
		return mMobileNumber;
	}

	@Nullable
	@Override
	public Uri getAvatarUri() {
		// The list row falls back to its placeholder, since directory entries carry no picture.
		return null;
	}

	@NonNull
	@Override
	public String getUniqueIdentifier() {
		return mUserId;
	}
}
