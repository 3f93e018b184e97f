/*
 * A put resolver that skips object mapping and runs one bulk update: it reads the target status
 * and the conversation id from the given ContentValues and sets that status on the matching
 * message rows.
 */
package com.lanvino.common.controller.im.refactoring.db.resolvers;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio.sqlite.StorIOSQLite;
import com.pushtorefresh.storio.sqlite.operations.put.PutResolver;
import com.pushtorefresh.storio.sqlite.operations.put.PutResult;
import com.pushtorefresh.storio.sqlite.queries.UpdateQuery;

import static com.lanvino.common.controller.im.refactoring.db.table.ImConversationTable.*;

/**
 * Takes {status, conversationId} and writes that status onto the conversation's unread plain and
 * collaboration messages (statuses 10 and 12) in one update.
 */
public class MarkReadResolver extends PutResolver<ContentValues> {

    @NonNull
    @Override
    public PutResult performPut(@NonNull StorIOSQLite storIOSQLite, @NonNull ContentValues values) {
        // Only the status column is written; the conversation id serves the where clause and is
        // not copied into the rows.
        ContentValues update = new ContentValues(1);
        update.put(COLUMN_STATUS, values.getAsInteger(COLUMN_STATUS));
        int rows = storIOSQLite.lowLevel().update(UpdateQuery.builder()
                .table(MESSAGES_TABLE)
                .where(COLUMN_CONVERSATION_ID + " = ? AND " + COLUMN_STATUS + " IN (?, ?)")
                .whereArgs(values.getAsLong(COLUMN_CONVERSATION_ID), 10, 12)
                .build(), update);
        // Reported as an update of the messages table with the number of rows changed, which is 0
        // when no row matched.
        return PutResult.newUpdateResult(rows, MESSAGES_TABLE);
    }
}
