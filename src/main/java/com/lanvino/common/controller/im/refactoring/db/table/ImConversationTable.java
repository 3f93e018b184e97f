/*
 * Holds the table and column name constants and the CREATE statements for four tables:
 * conversations, messages, a name/value metadata table and a per-conversation unsent-text table.
 * Resolvers and type mappings import these constants statically, and several names such as _id,
 * deleted, modTime and syncMe are shared by conversations and messages. Each statement uses IF NOT
 * EXISTS, so running it on a database that already has the table leaves that table, its columns
 * and its data unchanged.
 */
package com.lanvino.common.controller.im.refactoring.db.table;

import com.pushtorefresh.storio.sqlite.queries.Query;

/** Names of the IM tables and columns, and the schema ImDatabase creates. */
public final class ImConversationTable {
    public static final String TABLE = "Conversations";
    public static final String MESSAGES_TABLE = "Messages";
    public static final String META_TABLE = "im_meta";
    public static final String STATUS_TABLE = "im_status";

    /**
     * Primary key of both Conversations and Messages, so a join of the two must qualify it.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PARTICIPANTS = "participants";
    public static final String COLUMN_REMOTE_KEY = "remoteKey";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_ACCOUNT_ID = "accountId";
    public static final String COLUMN_CONTACT_ID = "contactId";
    public static final String COLUMN_DELETED = "deleted";
    public static final String COLUMN_DISPLAY_NAME = "displayName";
    public static final String COLUMN_MOD_TIME = "modTime";
    public static final String COLUMN_SYNC_ME = "syncMe";

    /**
     * Used by Messages and im_status; in im_status it is the primary key, so each conversation has
     * at most one unsent-text row.
     */
    public static final String COLUMN_CONVERSATION_ID = "conversationId";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_EXTERNAL_ID = "externalId";
    public static final String COLUMN_XMPP_THREAD_ID = "xmppThreadId";
    public static final String COLUMN_SYNC_REV = "syncRev";
    public static final String COLUMN_SERVER_ID = "serverId";
    public static final String COLUMN_ERROR = "error";
    public static final String COLUMN_REMOTE_ADDRESS = "remoteAddress";
    public static final String COLUMN_FILE_TRANSFER_STATE = "fileTransferState";
    public static final String COLUMN_FILE_PATH = "filePath";
    public static final String COLUMN_FILE_SIZE = "fileSize";

    public static final String COLUMN_META_NAME = "Name";
    public static final String COLUMN_META_VALUE = "Value";
    public static final String COLUMN_UNSENT_TEXT = "unsentText";

    /**
     * Has no where clause, so it returns every conversation row, including rows whose deleted flag
     * is set.
     */
    public static final Query QUERY_ALL = Query.builder().table(TABLE).build();

    // "type" lives only in Conversations and "status"/"time" only in Messages, so joins may name them
    // unqualified.
    public static final String CREATE_CONVERSATIONS = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_PARTICIPANTS + " TEXT, "
            + COLUMN_REMOTE_KEY + " TEXT, "
            + COLUMN_TYPE + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_ACCOUNT_ID + " TEXT, "
            + COLUMN_CONTACT_ID + " INTEGER NOT NULL DEFAULT -1, "
            + COLUMN_DELETED + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_DISPLAY_NAME + " TEXT, "
            + COLUMN_MOD_TIME + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_SYNC_ME + " INTEGER NOT NULL DEFAULT 1)";

    /**
     * AUTOINCREMENT keeps SQLite from reusing ids after deletes, so an id handed out once never
     * names a later message.
     */
    public static final String CREATE_MESSAGES = "CREATE TABLE IF NOT EXISTS " + MESSAGES_TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_CONVERSATION_ID + " INTEGER NOT NULL, "
            + COLUMN_TIME + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_MOD_TIME + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_STATUS + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_MESSAGE + " TEXT, "
            + COLUMN_EXTERNAL_ID + " TEXT, "
            + COLUMN_XMPP_THREAD_ID + " TEXT, "
            + COLUMN_SYNC_REV + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_SERVER_ID + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_DELETED + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_ERROR + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_REMOTE_ADDRESS + " TEXT, "
            + COLUMN_FILE_TRANSFER_STATE + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_FILE_PATH + " TEXT, "
            + COLUMN_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_SYNC_ME + " INTEGER NOT NULL DEFAULT 1)";

    /**
     * Indexed on conversationId first, then time, so lookups filtered by conversation can also
     * range over or sort by time from the index.
     */
    public static final String CREATE_MESSAGES_INDEX = "CREATE INDEX IF NOT EXISTS Messages_conversation ON "
            + MESSAGES_TABLE + " (" + COLUMN_CONVERSATION_ID + ", " + COLUMN_TIME + ")";

    /**
     * Name is the primary key, so each metadata name holds a single value.
     */
    public static final String CREATE_META = "CREATE TABLE IF NOT EXISTS " + META_TABLE + " ("
            + COLUMN_META_NAME + " TEXT PRIMARY KEY, " + COLUMN_META_VALUE + " TEXT)";

    public static final String CREATE_STATUS = "CREATE TABLE IF NOT EXISTS " + STATUS_TABLE + " ("
            + COLUMN_CONVERSATION_ID + " INTEGER PRIMARY KEY, " + COLUMN_UNSENT_TEXT + " TEXT)";

    /**
     * Private so the class stays a holder of constants and is never instantiated.
     */
    private ImConversationTable() {
    }
}
