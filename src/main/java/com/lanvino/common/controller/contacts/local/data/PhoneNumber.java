package com.lanvino.common.controller.contacts.local.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;

/**
 * A number of a local contact with its Android type (and custom label); softphones have type -1.
 */
public class PhoneNumber implements Parcelable {

	public static final int TYPE_SOFTPHONE = -1;

	/** What kind of address the number is. */
	public enum MainType {
		PHONE_NUMBER
	}

	public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
		@Override
		public PhoneNumber createFromParcel(Parcel in) {
			return new PhoneNumber(in.readString(), in.readInt(), in.readString());
		}

		@Override
		public PhoneNumber[] newArray(int size) {
			return new PhoneNumber[size];
		}
	};

	private final String mNumber;
	private final int mType;
	private final String mLabel;

	public PhoneNumber(String number, int type, @Nullable String label) {
		mNumber = number;
		mType = type;
		mLabel = label;
	}

	public PhoneNumber(MainType mainType, int type, String number) {
		this(number, type, null);
	}

	public String getNumber() {
		return mNumber;
	}

	/** ContactsContract phone type, or TYPE_SOFTPHONE. */
	public int getType() {
		return mType;
	}

	/** The type's label ("Mobile", "Work", the custom label, "Softphone"). */
	@Nullable
	public String getSubTypeString(Context context) {
		if (mType == TYPE_SOFTPHONE) {
			return "Softphone";
		}
		CharSequence label = Phone.getTypeLabel(context.getResources(), mType, mLabel);
		return label != null ? label.toString() : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mNumber);
		dest.writeInt(mType);
		dest.writeString(mLabel);
	}
}
