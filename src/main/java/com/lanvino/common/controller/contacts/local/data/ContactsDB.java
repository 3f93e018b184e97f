package com.lanvino.common.controller.contacts.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's own data kept beside device contacts: softphone numbers of a contact, and the SIP
 * presence extensions (number at domain, the contact and the account they belong to).
 */
public class ContactsDB extends SQLiteOpenHelper {

	/** Notified on every write; the contacts API merges it with the device contacts' changes. */
	public static final Uri CHANGE_URI = Uri.parse("content://com.lanvino.contactsdb/changed");

	private static final String DB_NAME = "contacts_ext.db";
	private static final int DB_VERSION = 1;
	private static final String T_SOFTPHONES = "softphones";
	private static final String T_EXTENSIONS = "extensions";

	private static ContactsDB sInstance;

	private final Context mContext;

	/** A SIP presence extension of a local contact. */
	public static class Extension {
		long mRowId = -1;
		public String number;
		public String domain;
		public String contactId;
		public String accountId;
	}

	private ContactsDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	public static synchronized ContactsDB get(@NonNull Context context) {
		if (sInstance == null) {
			sInstance = new ContactsDB(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + T_SOFTPHONES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contactId TEXT NOT NULL, number TEXT NOT NULL)");
		db.execSQL("CREATE TABLE " + T_EXTENSIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, domain TEXT, contactId TEXT, accountId TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void notifyChange() {
		mContext.getContentResolver().notifyChange(CHANGE_URI, null);
	}

	//region Softphones

	public void addSoftphone(@NonNull String contactId, @NonNull String number) {
		ContentValues values = new ContentValues();
		values.put("contactId", contactId);
		values.put("number", number);
		getWritableDatabase().insert(T_SOFTPHONES, null, values);
		notifyChange();
	}

	/** Softphones whose number starts with the query (all for an empty query), by contact id. */
	@NonNull
	public Map<String, List<String>> getIdSoftphonePairForQuery(@NonNull String query) {
		if (TextUtils.isEmpty(query)) {
			return readSoftphones(null, null);
		}
		return readSoftphones("number LIKE ?", new String[]{query + "%"});
	}

	/** All softphones of the given contacts, by contact id. */
	@NonNull
	public Map<String, List<String>> getIdSoftphonePairForIds(@NonNull Set<String> ids) {
		if (ids.isEmpty()) {
			return new HashMap<>();
		}
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		return readSoftphones("contactId IN (" + in + ")", ids.toArray(new String[0]));
	}

	private Map<String, List<String>> readSoftphones(String selection, String[] args) {
		Map<String, List<String>> result = new HashMap<>();
		try (Cursor c = getReadableDatabase().query(T_SOFTPHONES, new String[]{"contactId", "number"},
				selection, args, null, null, "_id")) {
			while (c.moveToNext()) {
				List<String> numbers = result.get(c.getString(0));
				if (numbers == null) {
					numbers = new ArrayList<>();
					result.put(c.getString(0), numbers);
				}
				numbers.add(c.getString(1));
			}
		}
		return result;
	}

	//endregion

	//region Extensions

	public void addExtension(@NonNull Extension extension) {
		extension.mRowId = getWritableDatabase().insert(T_EXTENSIONS, null, toValues(extension));
		notifyChange();
	}

	@NonNull
	public ArrayList<Extension> getAllExtensionsData() {
		ArrayList<Extension> result = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query(T_EXTENSIONS,
				new String[]{"_id", "number", "domain", "contactId", "accountId"}, null, null, null, null, "_id")) {
			while (c.moveToNext()) {
				Extension e = new Extension();
				e.mRowId = c.getLong(0);
				e.number = c.getString(1);
				e.domain = c.getString(2);
				e.contactId = c.getString(3);
				e.accountId = c.getString(4);
				result.add(e);
			}
		}
		return result;
	}

	/** Writes back an extension read by getAllExtensionsData (its account, mostly). */
	public void updateExtension(@NonNull Extension extension) {
		getWritableDatabase().update(T_EXTENSIONS, toValues(extension), "_id = ?",
				new String[]{String.valueOf(extension.mRowId)});
		notifyChange();
	}

	public void deleteExtension(String contactId) {
		if (getWritableDatabase().delete(T_EXTENSIONS, "contactId = ?", new String[]{contactId}) > 0) {
			notifyChange();
		}
	}

	/** Whether an extension of the domain has no account or the "unknownAcc" placeholder. */
	public boolean hasExtensionsWithUnknownAccount(String domain) {
		try (Cursor c = getReadableDatabase().query(T_EXTENSIONS, new String[]{"_id"},
				"domain = ? AND (accountId IS NULL OR accountId = '' OR accountId = ?)",
				new String[]{domain == null ? "" : domain, "unknownAcc"}, null, null, null)) {
			return c.getCount() > 0;
		}
	}

	/** @return the number of extensions moved to the new account */
	public int replaceExtensionsAccountId(String oldAccountId, String newAccountId) {
		ContentValues values = new ContentValues();
		values.put("accountId", newAccountId);
		int count = getWritableDatabase().update(T_EXTENSIONS, values, "accountId = ?", new String[]{oldAccountId});
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	private static ContentValues toValues(Extension extension) {
		ContentValues values = new ContentValues();
		values.put("number", extension.number);
		values.put("domain", extension.domain);
		values.put("contactId", extension.contactId);
		values.put("accountId", extension.accountId);
		return values;
	}

	//endregion
}
