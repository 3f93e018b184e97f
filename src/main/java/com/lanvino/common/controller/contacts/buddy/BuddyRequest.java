/*
 * Holds a buddy subscription request: the requesting uri, its display name, the local account
 * nickname, the request type and a new-request flag. Equality and hashing use only the account,
 * type and uri. Two requests that differ only in display name or the new flag are therefore equal
 * and collapse in sets. The Parcelable part writes and reads the fields in one fixed order so a
 * request can travel in Android bundles and intents.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class BuddyRequest implements IBuddyRequest, Parcelable {

	private String                    mUri;
	private String                    mDisplayName;
	private String                    mAccountNick;
	private IBuddyRequest.EBuddyRequestType mType;
	private boolean                   mIsNewRequest;

	public BuddyRequest(String uri, String displayName, String accountNickname, IBuddyRequest.EBuddyRequestType type, boolean isNewRequest) {
		mUri = uri;
		mDisplayName = displayName;
		mAccountNick = accountNickname;
		mType = type;
		mIsNewRequest = isNewRequest;
	}

	@Override
	public String getUri() {
		return mUri;
	}

	@Override
	public void setUri(String value) {
		mUri = value;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public void setDisplayName(String value) {
		mDisplayName = value;
	}

	@Override
	public EBuddyRequestType getType() {
		return mType;
	}

	@Override
	public void setType(EBuddyRequestType value) {
		mType = value;
	}

	@Override
	public boolean isNewRequest() {
		return mIsNewRequest;
	}

	@Override
	public void setIsNewRequest(boolean value) {
		mIsNewRequest = value;
	}

	@Override
	public String getAccountNickname() {
		return mAccountNick;
	}

	@Override
	public void setAccountNickname(String value) {
		mAccountNick = value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash covers the same three fields as equals, so equal requests always produce equal
		// hashes.
		result = prime * result + ((mAccountNick == null) ? 0 : mAccountNick.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class match means a subclass instance never equals a plain BuddyRequest.
		if (getClass() != obj.getClass())
			return false;
		BuddyRequest other = (BuddyRequest)obj;
		if (mAccountNick == null) {
			if (other.mAccountNick != null)
				return false;
		} else if (!mAccountNick.equals(other.mAccountNick))
			return false;
		if (mType != other.mType)
			return false;
		if (mUri == null) {
			if (other.mUri != null)
				return false;
		} else if (!mUri.equals(other.mUri))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BuddyRequest [uri=" + mUri + ", displayName=" + mDisplayName + ", accId=" + mAccountNick + ", type=" + mType
				+ ", isNew=" + mIsNewRequest + "]";
	}

    ////////  Parcelable interface /////////////////
    public static final Creator<BuddyRequest> CREATOR = new Creator<BuddyRequest>() {
        @Override
        public BuddyRequest createFromParcel(@NonNull Parcel in) {
            return new BuddyRequest(in);
        }

        @Override
        public BuddyRequest[] newArray(int size) {
            return new BuddyRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mUri);
        dest.writeString(mDisplayName);
        dest.writeString(mAccountNick);
        // The type travels as its enum ordinal, with -1 standing for null, so reordering the
        // EBuddyRequestType constants changes what parceled ordinals decode to.
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        // The flag goes out as byte 1 or 0 and is read back as true for any non-zero byte.
        dest.writeByte((byte) (mIsNewRequest ? 1 : 0));
    }

    protected BuddyRequest(@NonNull Parcel in) {
        // Reads must mirror the order in writeToParcel exactly: uri, display name, account, type
        // ordinal, then flag byte.
        mUri = in.readString();
        mDisplayName = in.readString();
        mAccountNick = in.readString();
        int tmpMType = in.readInt();
        // Example: a written 2 maps back to values()[2], and -1 restores a null type.
        mType = tmpMType == -1 ? null : EBuddyRequestType.values()[tmpMType];
        mIsNewRequest = in.readByte() != 0;
    }
}
