package com.lanvino.common.controller.contacts.local.data;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;

/**
 * A number of a local contact with its Android type (and custom label); softphones have type -1.
 */
public class PhoneNumber {

	public static final int TYPE_SOFTPHONE = -1;

	private final String mNumber;
	private final int mType;
	private final String mLabel;

	public PhoneNumber(String number, int type, @Nullable String label) {
		mNumber = number;
		mType = type;
		mLabel = label;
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
}
