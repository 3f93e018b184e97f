package com.lanvino.common.controller.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test-only stand-in for Android's contacts provider (Robolectric has none): data rows of phone numbers, answered
 * for any query on the data table with the requested columns; rows are filtered by the MIME types passed as
 * selection arguments when the selection names the MIME type, and by contact id when it starts with one.
 */
public class TestContactsProvider extends ContentProvider {

	private static final List<String[]> ROWS = new ArrayList<>();

	/** Adds a phone data row: contact id, display name, number. */
	public static void addPhone(String contactId, String displayName, String number) {
		ROWS.add(new String[]{contactId, displayName, number, String.valueOf(Phone.TYPE_MOBILE), Phone.CONTENT_ITEM_TYPE});
	}

	public static void clear() {
		ROWS.clear();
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
		return null;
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
