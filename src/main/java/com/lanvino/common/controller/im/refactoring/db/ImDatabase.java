package com.lanvino.common.controller.im.refactoring.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvino.common.controller.im.refactoring.ImData;
import com.lanvino.common.util.Log;

import static com.lanvino.common.controller.im.refactoring.db.table.ImConversationTable.*;

/**
 * The IM database of one owner (the file is named after the repository). Version 1 held the legacy
 * tables ImSessions and ImMessages; version 2 adds Conversations, Messages, im_meta and im_status.
 * setupConvert moves the legacy rows into the new tables and writes the conversion markers.
 */
public class ImDatabase extends SQLiteOpenHelper {
    private static final String TAG = "ImDatabase";
    private static final int VERSION = 2;
    static final String LEGACY_SESSIONS = "ImSessions";
    static final String LEGACY_MESSAGES = "ImMessages";

    public ImDatabase(Context context, String repository, DatabaseErrorHandler errorHandler) {
        super(context, repository, null, VERSION, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
        // The legacy tables stay until setupConvert has moved their rows.
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL(CREATE_CONVERSATIONS);
        db.execSQL(CREATE_MESSAGES);
        db.execSQL(CREATE_MESSAGES_INDEX);
        db.execSQL(CREATE_META);
        db.execSQL(CREATE_STATUS);
    }

    /**
     * Copies legacy sessions and messages (keeping their ids, so messages stay with their
     * conversation), drops the legacy tables and writes both markers, all in one transaction. Then
     * the unread counters are announced anew through imData.
     */
    public void setupConvert(ImData imData) {
        SQLiteDatabase db = getWritableDatabase();
        int converted = 0;
        db.beginTransaction();
        try {
            if (hasTable(db, LEGACY_SESSIONS)) {
                db.execSQL("INSERT OR IGNORE INTO " + TABLE + " (" + COLUMN_ID + ", " + COLUMN_PARTICIPANTS + ", "
                        + COLUMN_REMOTE_KEY + ", " + COLUMN_TYPE + ", " + COLUMN_ACCOUNT_ID + ", " + COLUMN_DELETED + ", "
                        + COLUMN_MOD_TIME + ", " + COLUMN_SYNC_ME + ") SELECT _id, participants, remoteKey, type, accountId, "
                        + "deleted, modTime, 0 FROM " + LEGACY_SESSIONS);
                converted += count(db, LEGACY_SESSIONS);
                db.execSQL("DROP TABLE " + LEGACY_SESSIONS);
            }
            putMarker(db, "conversations", "conversations converted");
            if (hasTable(db, LEGACY_MESSAGES)) {
                db.execSQL("INSERT OR IGNORE INTO " + MESSAGES_TABLE + " (" + COLUMN_CONVERSATION_ID + ", " + COLUMN_TIME + ", "
                        + COLUMN_MOD_TIME + ", " + COLUMN_STATUS + ", " + COLUMN_MESSAGE + ", " + COLUMN_EXTERNAL_ID + ", "
                        + COLUMN_REMOTE_ADDRESS + ", " + COLUMN_DELETED + ", " + COLUMN_SYNC_ME + ") SELECT sessionId, time, time, "
                        + "status, message, externalId, remoteAddress, deleted, 0 FROM " + LEGACY_MESSAGES);
                converted += count(db, LEGACY_MESSAGES);
                db.execSQL("DROP TABLE " + LEGACY_MESSAGES);
            }
            putMarker(db, "messages", "messages converted");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "setupConvert: " + converted + " legacy rows converted");
        if (converted > 0) {
            imData.fireOnCounterUpdated();
        }
    }

    private static boolean hasTable(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?",
                new String[]{"table", table})) {
            return cursor.moveToFirst();
        }
    }

    private static int count(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private static void putMarker(SQLiteDatabase db, String name, String value) {
        ContentValues values = new ContentValues(2);
        values.put(COLUMN_META_NAME, name);
        values.put(COLUMN_META_VALUE, value);
        db.insertWithOnConflict(META_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
