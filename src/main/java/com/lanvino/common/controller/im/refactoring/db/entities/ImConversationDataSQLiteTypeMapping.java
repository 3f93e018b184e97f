/*
 * Tells StorIO how to write, read and delete ImConversationData in the Conversations table. The
 * put resolver supplies the insert query, an update query matched on _id and the values of ten
 * columns; StorIO picks between insert and update. The get resolver rebuilds an object from a
 * cursor by column name, and the delete resolver removes rows by _id. Booleans go out as
 * ContentValues booleans and come back as integers compared with 1.
 */
package com.lanvino.common.controller.im.refactoring.db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio.sqlite.SQLiteTypeMapping;
import com.pushtorefresh.storio.sqlite.operations.delete.DefaultDeleteResolver;
import com.pushtorefresh.storio.sqlite.operations.get.DefaultGetResolver;
import com.pushtorefresh.storio.sqlite.operations.put.DefaultPutResolver;
import com.pushtorefresh.storio.sqlite.queries.DeleteQuery;
import com.pushtorefresh.storio.sqlite.queries.InsertQuery;
import com.pushtorefresh.storio.sqlite.queries.UpdateQuery;

import static com.lanvino.common.controller.im.refactoring.db.table.ImConversationTable.*;

/** Maps ImConversationData to and from a row of Conversations, keyed by _id. */
public class ImConversationDataSQLiteTypeMapping extends SQLiteTypeMapping<ImConversationData> {

    public ImConversationDataSQLiteTypeMapping() {
        // Each mapping builds its own three resolvers.
        super(new PutResolver(), new GetResolver(), new DeleteResolver());
    }

    static class PutResolver extends DefaultPutResolver<ImConversationData> {
        @NonNull
        @Override
        protected InsertQuery mapToInsertQuery(@NonNull ImConversationData object) {
            return InsertQuery.builder().table(TABLE).build();
        }

        @NonNull
        @Override
        protected UpdateQuery mapToUpdateQuery(@NonNull ImConversationData object) {
            // Rows are matched by _id, so an update reaches a stored row only when the object
            // carries that row's id.
            return UpdateQuery.builder().table(TABLE).where(COLUMN_ID + " = ?").whereArgs(object.getId()).build();
        }

        @NonNull
        @Override
        protected ContentValues mapToContentValues(@NonNull ImConversationData object) {
            // Ten is the number of columns put below.
            ContentValues values = new ContentValues(10);
            // The id is written too; a null id is put into the values as a null.
            values.put(COLUMN_ID, object.getId());
            values.put(COLUMN_PARTICIPANTS, object.getParticipants());
            values.put(COLUMN_REMOTE_KEY, object.getRemoteKey());
            values.put(COLUMN_TYPE, object.getType());
            values.put(COLUMN_ACCOUNT_ID, object.getAccountId());
            values.put(COLUMN_CONTACT_ID, object.getContactId());
            // Android binds a Boolean as 1 or 0, which the get resolver turns back by comparing
            // with 1.
            values.put(COLUMN_DELETED, object.isDeleted());
            values.put(COLUMN_DISPLAY_NAME, object.getDisplayName());
            values.put(COLUMN_MOD_TIME, object.getModTime());
            values.put(COLUMN_SYNC_ME, object.isSyncMe());
            return values;
        }
    }

    static class GetResolver extends DefaultGetResolver<ImConversationData> {
        @NonNull
        @Override
        public ImConversationData mapFromCursor(@NonNull Cursor cursor) {
            ImConversationData object = new ImConversationData();
            // Columns are found by name, so a cursor lacking one throws IllegalArgumentException
            // instead of reading the wrong column; a loaded object always gets a non-null id.
            object.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
            object.setParticipants(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PARTICIPANTS)));
            object.setRemoteKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REMOTE_KEY)));
            object.setType(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TYPE)));
            object.setAccountId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCOUNT_ID)));
            object.setContactId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CONTACT_ID)));
            // Only exactly 1 reads as true; 0, 2 or any other integer gives false. The same holds
            // for syncMe below.
            object.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DELETED)) == 1);
            object.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DISPLAY_NAME)));
            object.setModTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_MOD_TIME)));
            object.setSyncMe(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SYNC_ME)) == 1);
            return object;
        }
    }

    static class DeleteResolver extends DefaultDeleteResolver<ImConversationData> {
        @NonNull
        @Override
        protected DeleteQuery mapToDeleteQuery(@NonNull ImConversationData object) {
            // Deletion matches _id alone, whatever the other fields hold.
            return DeleteQuery.builder().table(TABLE).where(COLUMN_ID + " = ?").whereArgs(object.getId()).build();
        }
    }
}
