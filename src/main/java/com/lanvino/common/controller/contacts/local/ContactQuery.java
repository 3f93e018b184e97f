/*
 * Collects criteria through chained calls on one instance, then runs find when the returned Maybe
 * or Observable is subscribed. find gathers candidate ids (the given id, or every contact holding
 * the number as a device phone or a stored softphone), loads each from the contacts provider, and
 * picks one by display name. load builds the contact from up to three provider queries and the
 * softphone table, adding numbers only for withPhones or withSoftPhones. Fields are read at
 * subscription, so later builder calls on the same instance change what an earlier Maybe finds.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds one local contact by id, or by one of its numbers or softphones (a display name then
 * chooses among several), optionally with its numbers.
 */
public class ContactQuery {

	private final Context mContext;
	/**
	 * An id wins over a number: when both are set, the number is ignored.
	 */
	private String mId;
	private String mNumber;
	/**
	 * Only chooses among several candidates; a lookup by id has at most one.
	 */
	private String mDisplayName;
	private boolean mWithPhones;
	private boolean mWithSoftPhones;

	ContactQuery(@NonNull Context context) {
		mContext = context;
	}

	public ContactQuery byId(String id) {
		mId = id;
		return this;
	}

	public ContactQuery byNumber(String number) {
		mNumber = number;
		return this;
	}

	public ContactQuery andDisplayName(String displayName) {
		mDisplayName = displayName;
		return this;
	}

	public ContactQuery withPhones() {
		mWithPhones = true;
		return this;
	}

	public ContactQuery withSoftPhones() {
		mWithSoftPhones = true;
		return this;
	}

	public ContactQuery withAllData() {
		mWithPhones = true;
		mWithSoftPhones = true;
		return this;
	}

	/** Empty when no contact fits; the query runs on subscription. */
	public Maybe<Contact> asMaybe() {
		return Maybe.fromCallable(this::find);
	}

	/** Fails with NoSuchElementException when no contact fits. */
	public Observable<Contact> asObservable() {
		// toSingle turns an empty Maybe into the NoSuchElementException error.
		return asMaybe().toSingle().toObservable();
	}

	@Nullable
	private Contact find() {
		// The LinkedHashSet drops an id found twice, such as a contact holding the number both as
		// a phone and as a softphone, and keeps device-provider ids ahead of softphone ids.
		Set<String> ids = new LinkedHashSet<>();
		if (!TextUtils.isEmpty(mId)) {
			ids.add(mId);
		} else if (!TextUtils.isEmpty(mNumber)) {
			ids.addAll(idsForNumber(mNumber));
		}
		Contact first = null;
		for (String id : ids) {
			Contact contact = load(id);
			// Ids whose contact row is gone or could not be read are skipped.
			if (contact == null) {
				continue;
			}
			// For ids [7, 9] and display name "Ann Lee": if 7 is "Ann" and 9 is "Ann Lee", 9 is
			// returned; if neither matches, 7 is. With no display name, the first loadable id
			// wins.
			if (TextUtils.isEmpty(mDisplayName) || TextUtils.equals(mDisplayName, contact.getDisplayName())) {
				return contact;
			}
			if (first == null) {
				first = contact;
			}
		}
		return first;
	}

	private List<String> idsForNumber(String number) {
		List<String> ids = new ArrayList<>();
		try (Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID},
				Data.MIMETYPE + " = ? AND " + Phone.NUMBER + " = ?", new String[]{Phone.CONTENT_ITEM_TYPE, number}, null)) {
			while (c != null && c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} catch (RuntimeException e) {
			// no contacts provider or no permission: only softphones can match
		}
		// The softphone lookup matches by prefix, so the contains check keeps only contacts
		// holding exactly this number: "123" also fetches "1234", which is then dropped.
		for (Map.Entry<String, List<String>> entry : ContactsDB.get(mContext).getIdSoftphonePairForQuery(number).entrySet()) {
			if (entry.getValue().contains(number)) {
				ids.add(entry.getKey());
			}
		}
		return ids;
	}

	@Nullable
	private Contact load(String id) {
		ContentResolver resolver = mContext.getContentResolver();
		Contact contact;
		try (Cursor c = resolver.query(Contacts.CONTENT_URI,
				new String[]{Contacts.DISPLAY_NAME, Contacts.PHOTO_URI, Contacts.CUSTOM_RINGTONE},
				Contacts._ID + " = ?", new String[]{id}, null)) {
			// A missing row or a provider failure gives null, and find moves on to the next id.
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			contact = new Contact(Contact.Type.LOCAL, id);
			String displayName = c.getString(0);
			contact.setDisplayName(displayName != null ? displayName : "");
			contact.setPhotoUri(c.getString(1));
			contact.setRingToneUri(c.getString(2));
		} catch (RuntimeException e) {
			return null;
		}
		try (Cursor c = resolver.query(Data.CONTENT_URI, new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
				Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[]{id, StructuredName.CONTENT_ITEM_TYPE}, null)) {
			if (c != null && c.moveToFirst()) {
				contact.setFirstName(c.getString(0));
				contact.setLastName(c.getString(1));
			}
		}
		// With no structured name, the display name is split at its first space: "Ann Marie Lee"
		// gives "Ann" and "Marie Lee", and "Cher" gives "Cher" and "".
		if (contact.getFirstName().isEmpty() && contact.getLastName().isEmpty()) {
			String name = contact.getDisplayName().trim();
			int space = name.indexOf(' ');
			contact.setFirstName(space > 0 ? name.substring(0, space) : name);
			contact.setLastName(space > 0 ? name.substring(space + 1) : "");
		}
		// Phones come before softphones. With neither flag the contact still gets an empty list,
		// not null.
		List<PhoneNumber> numbers = new ArrayList<>();
		if (mWithPhones) {
			try (Cursor c = resolver.query(Data.CONTENT_URI, new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL},
					Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[]{id, Phone.CONTENT_ITEM_TYPE}, null)) {
				while (c != null && c.moveToNext()) {
					numbers.add(new PhoneNumber(c.getString(0), c.getInt(1), c.getString(2)));
				}
			}
		}
		if (mWithSoftPhones) {
			List<String> softphones = ContactsDB.get(mContext).getIdSoftphonePairForIds(Collections.singleton(id)).get(id);
			if (softphones != null) {
				for (String softphone : softphones) {
					// Softphones carry TYPE_SOFTPHONE and no label. They keep insertion order,
					// because the softphone table is read sorted by _id.
					numbers.add(new PhoneNumber(softphone, PhoneNumber.TYPE_SOFTPHONE, null));
				}
			}
		}
		contact.setAllPhoneNumbers(numbers);
		return contact;
	}
}
