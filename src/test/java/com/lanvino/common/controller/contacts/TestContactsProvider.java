package com.lanvino.common.controller.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test-only stand-in for Android's contacts provider (Robolectric has none): data rows of phone numbers, answered
 * for any query on the data table with the requested columns; rows are filtered by the MIME types passed as
 * selection arguments when the selection names the MIME type, and by contact id when it starts with one.
 * Inserts: a raw contact gets the next id (contact id = raw contact id); its name row and phone rows are kept in
 * {@link #NAMES} and added as phone rows.
 */
public class TestContactsProvider extends ContentProvider {

	private static final List<String[]> ROWS = new ArrayList<>();
	/** Inserted name rows: raw contact id, given name, family name. */
	public static final List<String[]> NAMES = new ArrayList<>();
	private static int sNextId = 100;

	/** Adds a phone data row: contact id, display name, number. */
	public static void addPhone(String contactId, String displayName, String number) {
		ROWS.add(new String[]{contactId, displayName, number, String.valueOf(Phone.TYPE_MOBILE), Phone.CONTENT_ITEM_TYPE});
	}

	public static void clear() {
		ROWS.clear();
		NAMES.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : new String[]{Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA1};
		MatrixCursor cursor = new MatrixCursor(columns);
		boolean byMimeType = selection != null && selection.contains(Data.MIMETYPE) && selectionArgs != null;
		boolean byId = selection != null && selection.matches("(_id|contact_id) = \\?.*") && selectionArgs != null;
		for (String[] row : ROWS) {
			if (byMimeType && !Arrays.asList(selectionArgs).contains(row[4]) || byId && !row[0].equals(selectionArgs[0])) {
				continue;
			}
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = value(row, columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	private static Object value(String[] row, String column) {
		switch (column) {
			case Data.CONTACT_ID:
			case Data._ID:
				return row[0];
			case Data.DISPLAY_NAME:
				return row[1];
			case Data.DATA1:
				return row[2];
			case Data.DATA2:
				return row[3];
			case Data.MIMETYPE:
				return row[4];
			default:
				return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.equals(RawContacts.CONTENT_URI)) {
			return ContentUris.withAppendedId(uri, sNextId++);
		}
		String id = values.getAsString(Data.RAW_CONTACT_ID);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
			NAMES.add(new String[]{id, values.getAsString(StructuredName.GIVEN_NAME), values.getAsString(StructuredName.FAMILY_NAME)});
		} else if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
			ROWS.add(new String[]{id, "", values.getAsString(Phone.NUMBER), values.getAsString(Phone.TYPE), Phone.CONTENT_ITEM_TYPE});
		}
		return ContentUris.withAppendedId(Data.CONTENT_URI, sNextId++);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
