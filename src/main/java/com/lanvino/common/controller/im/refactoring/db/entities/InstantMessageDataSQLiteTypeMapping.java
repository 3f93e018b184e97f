/*
 * Converts message objects to and from rows of the messages table for StorIO. The put resolver
 * supplies an insert query, an update query and the column values; the get resolver rebuilds an
 * object from the cursor's current row; the delete resolver removes a row by its id. The
 * constructor hands all three to the base mapping, so one registered instance serves every
 * direction. Table and column names come from the shared schema constants, so renaming a column
 * there changes the reads and writes here together.
 */
package com.lanvino.common.controller.im.refactoring.db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.pushtorefresh.storio.sqlite.SQLiteTypeMapping;
import com.pushtorefresh.storio.sqlite.operations.delete.DefaultDeleteResolver;
import com.pushtorefresh.storio.sqlite.operations.get.DefaultGetResolver;
import com.pushtorefresh.storio.sqlite.operations.put.DefaultPutResolver;
import com.pushtorefresh.storio.sqlite.queries.DeleteQuery;
import com.pushtorefresh.storio.sqlite.queries.InsertQuery;
import com.pushtorefresh.storio.sqlite.queries.UpdateQuery;

import static com.lanvino.common.controller.im.refactoring.db.table.ImConversationTable.*;

/** Maps InstantMessageData to and from a row of Messages, keyed by _id (or, before it has one, by external id and conversation). */
public class InstantMessageDataSQLiteTypeMapping extends SQLiteTypeMapping<InstantMessageData> {

    public InstantMessageDataSQLiteTypeMapping() {
        super(new PutResolver(), new GetResolver(), new DeleteResolver());
    }

    /**
     * DefaultPutResolver tries the update query first and inserts only when it matched no row, so
     * the where clause chosen in mapToUpdateQuery decides whether a put overwrites an existing
     * message or adds a new one.
     */
    static class PutResolver extends DefaultPutResolver<InstantMessageData> {
        @NonNull
        @Override
        protected InsertQuery mapToInsertQuery(@NonNull InstantMessageData object) {
            // The insert names only the table; the row's values come from mapToContentValues.
            return InsertQuery.builder().table(MESSAGES_TABLE).build();
        }

        @NonNull
        @Override
        protected UpdateQuery mapToUpdateQuery(@NonNull InstantMessageData object) {
            // Without its row id a message is matched by its external id in its conversation, so adding one message
            // twice keeps one row (remote sync may store a fetched message again before the first store lands).
            if (object.getId() == null && !TextUtils.isEmpty(object.getExternalId())) {
                return UpdateQuery.builder().table(MESSAGES_TABLE).where(COLUMN_EXTERNAL_ID + " = ? AND " + COLUMN_CONVERSATION_ID + " = ?")
                        .whereArgs(object.getExternalId(), object.getConversationId()).build();
            }
            // Once the object has a row id, only that row can be updated, whatever its external
            // id.
            return UpdateQuery.builder().table(MESSAGES_TABLE).where(COLUMN_ID + " = ?").whereArgs(object.getId()).build();
        }

        @NonNull
        @Override
        protected ContentValues mapToContentValues(@NonNull InstantMessageData object) {
            // Sized for the 17 columns written below.
            ContentValues values = new ContentValues(17);
            // _id is written only when known, so a new message takes its id from the AUTOINCREMENT
            // primary key on insert.
            if (object.getId() != null) {
                values.put(COLUMN_ID, object.getId());
            }
            values.put(COLUMN_CONVERSATION_ID, object.getConversationId());
            values.put(COLUMN_TIME, object.getTime());
            values.put(COLUMN_MOD_TIME, object.getModTime());
            values.put(COLUMN_STATUS, object.getStatus());
            values.put(COLUMN_MESSAGE, object.getMessage());
            values.put(COLUMN_EXTERNAL_ID, object.getExternalId());
            values.put(COLUMN_XMPP_THREAD_ID, object.getXmppThreadId());
            values.put(COLUMN_SYNC_REV, object.getSyncRev());
            values.put(COLUMN_SERVER_ID, object.getServerId());
            values.put(COLUMN_DELETED, object.getDeleted());
            values.put(COLUMN_ERROR, object.getError());
            values.put(COLUMN_REMOTE_ADDRESS, object.getRemoteAddress());
            values.put(COLUMN_FILE_TRANSFER_STATE, object.getFileTransferState());
            values.put(COLUMN_FILE_PATH, object.getFilePath());
            values.put(COLUMN_FILE_SIZE, object.getFileSize());
            values.put(COLUMN_SYNC_ME, object.isSyncMe());
            return values;
        }
    }

    static class GetResolver extends DefaultGetResolver<InstantMessageData> {
        @NonNull
        @Override
        public InstantMessageData mapFromCursor(@NonNull Cursor cursor) {
            // Every column is looked up by name with getColumnIndexOrThrow, so a cursor whose
            // query leaves out any of these columns throws IllegalArgumentException instead of
            // leaving a field at its default.
            InstantMessageData object = new InstantMessageData();
            object.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
            object.setConversationId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CONVERSATION_ID)));
            object.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME)));
            object.setModTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_MOD_TIME)));
            object.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STATUS)));
            object.setMessage(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MESSAGE)));
            object.setExternalId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXTERNAL_ID)));
            object.setXmppThreadId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_XMPP_THREAD_ID)));
            object.setSyncRev(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SYNC_REV)));
            object.setServerId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SERVER_ID)));
            // Flags read as true only for a stored 1; 0 or any other number reads as false.
            object.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DELETED)) == 1);
            object.setError(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ERROR)));
            object.setRemoteAddress(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REMOTE_ADDRESS)));
            object.setFileTransferState(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_FILE_TRANSFER_STATE)));
            object.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILE_PATH)));
            object.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_FILE_SIZE)));
            // Same rule as deleted: only a stored 1 gives true.
            object.setSyncMe(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SYNC_ME)) == 1);
            return object;
        }
    }

    static class DeleteResolver extends DefaultDeleteResolver<InstantMessageData> {
        @NonNull
        @Override
        protected DeleteQuery mapToDeleteQuery(@NonNull InstantMessageData object) {
            // Deletes by _id alone; the external id plays no part, unlike in the update query.
            return DeleteQuery.builder().table(MESSAGES_TABLE).where(COLUMN_ID + " = ?").whereArgs(object.getId()).build();
        }
    }
}
