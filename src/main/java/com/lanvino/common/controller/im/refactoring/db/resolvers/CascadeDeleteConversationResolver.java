/*
 * Removes a conversation's messages, then its unsent-text row, then the conversation row itself,
 * all inside one low-level transaction, so a failure part-way leaves all three tables as they
 * were.
 */
package com.lanvino.common.controller.im.refactoring.db.resolvers;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.pushtorefresh.storio.sqlite.StorIOSQLite;
import com.pushtorefresh.storio.sqlite.operations.delete.DeleteResolver;
import com.pushtorefresh.storio.sqlite.operations.delete.DeleteResult;
import com.pushtorefresh.storio.sqlite.queries.DeleteQuery;

import java.util.Arrays;
import java.util.HashSet;

import static com.lanvino.common.controller.im.refactoring.db.table.ImConversationTable.*;

/** Deletes a conversation together with its messages and its unsent text, in one transaction. */
public class CascadeDeleteConversationResolver extends DeleteResolver<ImConversationData> {

    @NonNull
    @Override
    public DeleteResult performDelete(@NonNull StorIOSQLite storIOSQLite, @NonNull ImConversationData conversation) {
        StorIOSQLite.LowLevel lowLevel = storIOSQLite.lowLevel();
        int deleted;
        // The success flag is set only after all three deletes; if any of them throws, the finally
        // block ends the transaction without it and SQLite rolls everything back.
        lowLevel.beginTransaction();
        try {
            lowLevel.delete(DeleteQuery.builder().table(MESSAGES_TABLE)
                    .where(COLUMN_CONVERSATION_ID + " = ?").whereArgs(conversation.getId()).build());
            lowLevel.delete(DeleteQuery.builder().table(STATUS_TABLE)
                    .where(COLUMN_CONVERSATION_ID + " = ?").whereArgs(conversation.getId()).build());
            // Only this count is returned, so the result tells whether the conversation row
            // existed, not how many messages went with it.
            deleted = lowLevel.delete(DeleteQuery.builder().table(TABLE)
                    .where(COLUMN_ID + " = ?").whereArgs(conversation.getId()).build());
            lowLevel.setTransactionSuccessful();
        } finally {
            lowLevel.endTransaction();
        }
        // All three tables are reported as affected so StorIO notifies observers of messages and
        // unsent text too, not only observers of conversations.
        return DeleteResult.newInstance(deleted, new HashSet<>(Arrays.asList(TABLE, MESSAGES_TABLE, STATUS_TABLE)));
    }
}
