/*
 * Lets StorIO store, load and delete the name and value pairs of im_meta. Update and delete
 * address rows by the name column, so putting a pair whose name is already stored changes the rows
 * with that name, and deleting removes them whatever value the object holds. Both columns are read
 * and written as plain strings.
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

/** Maps ImMetaData to and from a row of im_meta, keyed by Name. */
public class ImMetaDataSQLiteTypeMapping extends SQLiteTypeMapping<ImMetaData> {

    public ImMetaDataSQLiteTypeMapping() {
        super(new PutResolver(), new GetResolver(), new DeleteResolver());
    }

    static class PutResolver extends DefaultPutResolver<ImMetaData> {
        @NonNull
        @Override
        protected InsertQuery mapToInsertQuery(@NonNull ImMetaData object) {
            return InsertQuery.builder().table(META_TABLE).build();
        }

        @NonNull
        @Override
        protected UpdateQuery mapToUpdateQuery(@NonNull ImMetaData object) {
            // Example: putting ("messages", x) targets the rows whose name is "messages".
            return UpdateQuery.builder().table(META_TABLE).where(COLUMN_META_NAME + " = ?").whereArgs(object.getName()).build();
        }

        @NonNull
        @Override
        protected ContentValues mapToContentValues(@NonNull ImMetaData object) {
            // Two is the number of columns put below.
            ContentValues values = new ContentValues(2);
            values.put(COLUMN_META_NAME, object.getName());
            values.put(COLUMN_META_VALUE, object.getValue());
            return values;
        }
    }

    static class GetResolver extends DefaultGetResolver<ImMetaData> {
        @NonNull
        @Override
        public ImMetaData mapFromCursor(@NonNull Cursor cursor) {
            // Both columns are found by name; a cursor that lacks either one makes
            // getColumnIndexOrThrow throw.
            return new ImMetaData(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_META_NAME)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_META_VALUE)));
        }
    }

    static class DeleteResolver extends DefaultDeleteResolver<ImMetaData> {
        @NonNull
        @Override
        protected DeleteQuery mapToDeleteQuery(@NonNull ImMetaData object) {
            // Removes every row that has this name.
            return DeleteQuery.builder().table(META_TABLE).where(COLUMN_META_NAME + " = ?").whereArgs(object.getName()).build();
        }
    }
}
