/*
 * Lets StorIO keep the unsent text of each conversation in im_status. Update and delete address
 * rows by conversation id, so a put for a conversation targets the rows of that id, and deleting
 * an ImStatusData removes that conversation's text whatever text the object holds. The get
 * resolver rebuilds the pair from a cursor by column name.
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

/** Maps ImStatusData to and from a row of im_status, keyed by conversationId. */
public class ImStatusDataSQLiteTypeMapping extends SQLiteTypeMapping<ImStatusData> {

    public ImStatusDataSQLiteTypeMapping() {
        super(new PutResolver(), new GetResolver(), new DeleteResolver());
    }

    static class PutResolver extends DefaultPutResolver<ImStatusData> {
        @NonNull
        @Override
        protected InsertQuery mapToInsertQuery(@NonNull ImStatusData object) {
            return InsertQuery.builder().table(STATUS_TABLE).build();
        }

        @NonNull
        @Override
        protected UpdateQuery mapToUpdateQuery(@NonNull ImStatusData object) {
            // The long id goes in as the single argument of the match on conversationId.
            return UpdateQuery.builder().table(STATUS_TABLE).where(COLUMN_CONVERSATION_ID + " = ?").whereArgs(object.getConversationId()).build();
        }

        @NonNull
        @Override
        protected ContentValues mapToContentValues(@NonNull ImStatusData object) {
            ContentValues values = new ContentValues(2);
            values.put(COLUMN_CONVERSATION_ID, object.getConversationId());
            // The text may be null; it is then stored as a null value.
            values.put(COLUMN_UNSENT_TEXT, object.getUnsentText());
            return values;
        }
    }

    static class GetResolver extends DefaultGetResolver<ImStatusData> {
        @NonNull
        @Override
        public ImStatusData mapFromCursor(@NonNull Cursor cursor) {
            // getColumnIndexOrThrow throws if a query left either column out.
            return new ImStatusData(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CONVERSATION_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNSENT_TEXT)));
        }
    }

    static class DeleteResolver extends DefaultDeleteResolver<ImStatusData> {
        @NonNull
        @Override
        protected DeleteQuery mapToDeleteQuery(@NonNull ImStatusData object) {
            // Only the conversation id counts; the text held by the object plays no part.
            return DeleteQuery.builder().table(STATUS_TABLE).where(COLUMN_CONVERSATION_ID + " = ?").whereArgs(object.getConversationId()).build();
        }
    }
}
