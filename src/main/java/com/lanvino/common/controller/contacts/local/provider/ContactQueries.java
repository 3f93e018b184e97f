package com.lanvino.common.controller.contacts.local.provider;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

/**
 * Queries on Android's contacts provider used by the contact lists, pickers and smart dial. The
 * column order of each projection is what the data providers read by index.
 */
public final class ContactQueries {

	private ContactQueries() {
	}

	/** All contacts: id, lookup key, display name, photo URI, photo id. */
	public static final class AllContacts {
		public static final Uri CONTENT_URI = Contacts.CONTENT_URI;
		public static final String[] PROJECTION = {
				Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI, Contacts.PHOTO_ID
		};
	}

	/**
	 * Data rows matching a query by name (display, given or family) or by number, e-mail or SIP
	 * address: contact id, display name, photo URI, mime type, data, photo id. Four placeholders,
	 * each a LIKE pattern.
	 */
	public static final class Filter {
		public static final Uri URI = Data.CONTENT_URI;
		public static final String[] PROJECTION = {
				Data.CONTACT_ID, Data.DISPLAY_NAME, Data.PHOTO_URI, Data.MIMETYPE, Data.DATA1, Data.PHOTO_ID
		};
		private static final String MATCH = Data.DISPLAY_NAME + " <> '' AND "
				+ Data.MIMETYPE + " IN ('" + StructuredName.CONTENT_ITEM_TYPE + "', '" + Phone.CONTENT_ITEM_TYPE
				+ "', '" + Email.CONTENT_ITEM_TYPE + "', '" + SipAddress.CONTENT_ITEM_TYPE + "') AND ("
				+ Data.DISPLAY_NAME + " LIKE ? OR ("
				+ Data.MIMETYPE + " = '" + StructuredName.CONTENT_ITEM_TYPE + "' AND ("
				+ StructuredName.GIVEN_NAME + " LIKE ? OR " + StructuredName.FAMILY_NAME + " LIKE ?)) OR ("
				+ Data.MIMETYPE + " <> '" + StructuredName.CONTENT_ITEM_TYPE + "' AND " + Data.DATA1 + " LIKE ?))";
		public static final String SELECTION = MATCH + " AND " + Data.IN_VISIBLE_GROUP + " = 1";
		public static final String SELECTION_NO_GROUP = MATCH;
	}

	/** Rows of the contact list providers: id, first, last, query data, its type, photo URI, photo id. */
	public static final class FilterResult {
		public static final String[] PROJECTION = {
				"_id", "first_name", "last_name", "query_data", "query_data_type", "photo_uri", "photo_id"
		};
	}

	/**
	 * Phone numbers for SMS: contact id, display name, photo URI, number type, number. The selection
	 * takes two LIKE patterns (name, number).
	 */
	public static final class Sms {
		public static final Uri URI = Phone.CONTENT_URI;
		public static final String[] PROJECTION = {
				Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_URI, Phone.TYPE, Phone.NUMBER
		};
		public static final String SELECTION = Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?";
	}

	/**
	 * Numbers and SIP addresses for smart dial: contact id, display name, number, photo URI, type,
	 * mime type; the selection arguments are the two mime types.
	 */
	public static final class T9Query {
		public static final Uri URI = Data.CONTENT_URI;
		public static final String[] PROJECTION = {
				Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA1, Data.PHOTO_URI, Data.DATA2, Data.MIMETYPE
		};
		public static final String[] SELECTION_ARGS = {Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE};
		/** Result rows: contact id, display name, number, photo URI, number type, photo bytes, match type. */
		public static final String[] RESULT_PROJECTION = {
				"_id", "display_name", "number", "photo_uri", "number_type", "photo_bytes", "match_type"
		};
	}

}
