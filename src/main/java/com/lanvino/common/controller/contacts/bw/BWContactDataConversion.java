package com.lanvino.common.controller.contacts.bw;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;

import java.util.List;

/** Turns a BroadWorks enterprise-directory entry into a new (not yet saved) local contact. */
public final class BWContactDataConversion {

	private BWContactDataConversion() {
	}

	/** A LOCAL contact without id holding the entry's names and its number, extension and mobile number; null for null. */
	@Nullable
	public static Contact getContact(@Nullable BWContactDataObject object) {
		if (object == null) {
			return null;
		}
		Contact contact = new Contact(Contact.Type.LOCAL, null);
		contact.setFirstName(object.getFirstName());
		contact.setLastName(object.getLastName());
		contact.setDisplayName((object.getFirstName() + " " + object.getLastName()).trim());
		List<PhoneNumber> numbers = contact.getAllPhoneNumbers();
		addNumber(numbers, object.getNumber(), Phone.TYPE_WORK, null);
		addNumber(numbers, object.getExtension(), Phone.TYPE_CUSTOM, "Extension");
		addNumber(numbers, object.getMobileNumber(), Phone.TYPE_MOBILE, null);
		return contact;
	}

	private static void addNumber(List<PhoneNumber> numbers, String number, int type, String label) {
		if (!TextUtils.isEmpty(number)) {
			numbers.add(new PhoneNumber(number, type, label));
		}
	}
}
