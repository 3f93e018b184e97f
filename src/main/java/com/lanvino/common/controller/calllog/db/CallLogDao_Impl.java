/*
 * Stores, reads and deletes call-log rows in the `calllog` SQLite table through a RoomDatabase,
 * and maps each row to and from a CallLogEntity. The call type is kept as an integer through
 * CallTypeConverter, and booleans are kept as 1 or 0. Every write runs inside a database
 * transaction that is marked successful only after its statement finishes, so an exception thrown
 * part way rolls the write back. The single-row and full-list reads return Flowables that run
 * their query again whenever the `calllog` table is reported changed. The count is a Single that
 * runs its query once per subscription.
 */
package com.lanvino.common.controller.calllog.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.lanvino.common.controller.calllog.db.convertors.CallTypeConverter;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class CallLogDao_Impl implements CallLogDao {
    /**
     * Every write below opens and ends its transaction on this database, and every read queries
     * it, so all access shares its connection handling and its change tracking.
     */
    private final RoomDatabase __db;

    /**
     * Writes a whole entity with INSERT OR REPLACE, binding its 18 fields in the same order as the
     * column list in its query.
     */
    private final EntityInsertionAdapter __insertionAdapterOfCallLogEntity;

    /**
     * The same converter is used to write `callType` and to read it back in get and getAll, so
     * stored integers map back to the CallType they came from.
     */
    private final CallTypeConverter __callTypeConverter = new CallTypeConverter();

    /**
     * Deletes by primary key only, so every other field of the passed entity is ignored.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCallLogEntity;

    /**
     * Holds one reusable compiled statement; each use must acquire it and release it once it is
     * done.
     */
    private final SharedSQLiteStatement __preparedStmtOfDelete;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Only builds the adapters and statement holders; no SQL runs until one of the methods below
     * is called.
     */
    public CallLogDao_Impl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfCallLogEntity = new EntityInsertionAdapter<CallLogEntity>(db) {
            @Override
            public String createQuery() {
                // `nullif(?, 0)` turns an id of 0 into NULL, so SQLite picks the next
                // AUTOINCREMENT id: an entity with id 0 becomes a new row, while one with id 5
                // replaces the row whose id is 5.
                return "INSERT OR REPLACE INTO `calllog`(`id`,`number`,`numberType`,`callType`,`date`,`durationSeconds`,`contactId`,`displayName`,`provisioningUser`,`accountNickname`,`accountUsername`,`accountDomain`,`remoteDomain`,`remoteName`,`recordPath`,`forwardedTo`,`hostedCollab`,`new`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
                // The id is bound as it stands; turning 0 into a new row happens in the SQL above,
                // not here.
                stmt.bindLong(1, value.getId());
                // Null strings are bound as SQL NULL, but the table declares every column NOT NULL
                // and has no defaults, so a null field makes this insert fail instead of storing a
                // value.
                if (value.getNumber() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getNumber());
                }
                if (value.getNumberType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getNumberType());
                }
                // The integer written here must be one that toCallType in the read methods turns
                // back into the same CallType.
                stmt.bindLong(4, __callTypeConverter.fromCallType(value.getCallType()));
                stmt.bindLong(5, value.getDate());
                stmt.bindLong(6, value.getDurationSeconds());
                if (value.getContactId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getContactId());
                }
                if (value.getDisplayName() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getDisplayName());
                }
                if (value.getProvisioningUser() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getProvisioningUser());
                }
                if (value.getAccountNickname() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getAccountNickname());
                }
                if (value.getAccountUsername() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getAccountUsername());
                }
                if (value.getAccountDomain() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getAccountDomain());
                }
                if (value.getRemoteDomain() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getRemoteDomain());
                }
                if (value.getRemoteName() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getRemoteName());
                }
                if (value.getRecordPath() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getRecordPath());
                }
                if (value.getForwardedTo() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getForwardedTo());
                }
                final int _tmp;
                // Booleans are written as 1 or 0; the read methods treat any nonzero value as
                // true.
                _tmp = value.getHostedCollab() ? 1 : 0;
                stmt.bindLong(17, _tmp);
                stmt.bindLong(18, value.getNew() ? 1 : 0);
            }
        };
        this.__deletionAdapterOfCallLogEntity = new EntityDeletionOrUpdateAdapter<CallLogEntity>(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `calllog` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
                // Only the primary key is bound, matching the single placeholder in the DELETE
                // above.
                stmt.bindLong(1, value.getId());
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // `IS` acts like `=` here because `callType` is NOT NULL and the bound value is an
                // integer.
                final String _query = "DELETE FROM calllog WHERE callType IS ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM calllog";
                return _query;
            }
        };
    }

    @Override
    public long put(CallLogEntity entity) {
        // insertAndReturnId gives the row id of the written row: the new id when the entity had id
        // 0, otherwise the id it already had.
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfCallLogEntity.insertAndReturnId(entity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(CallLogEntity... calllog) {
        __db.beginTransaction();
        try {
            // Each entity is deleted by id within this one transaction; an empty array deletes
            // nothing, and ids that match no row are skipped without error.
            __deletionAdapterOfCallLogEntity.handleMultiple(calllog);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(CallType callType) {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it goes back to its holder even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // The type is stored through the converter, so the bound value has to be its converted
            // integer as well.
            _stmt.bindLong(_argIndex, __callTypeConverter.fromCallType(callType));
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Removes every row; on an empty table this changes nothing and raises no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public Flowable<CallLogEntity> get(long id) {
        // The id is bound once, so it stays fixed for the life of this Flowable. Each time the
        // table changes, the same bound statement runs again.
        final String _sql = "SELECT * FROM calllog WHERE id IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // Listing `calllog` means any write to that table makes this query run again and emit a
        // fresh result.
        return RxRoom.createFlowable(__db, new String[]{"calllog"}, new Callable<CallLogEntity>() {
            @Override
            public CallLogEntity call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Columns are looked up by name, so the column order of `SELECT *` does not
                    // matter; a missing column throws IllegalArgumentException.
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
                    final int _cursorIndexOfNumberType = _cursor.getColumnIndexOrThrow("numberType");
                    final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
                    final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
                    final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
                    final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
                    final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
                    final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
                    final int _cursorIndexOfAccountNickname = _cursor.getColumnIndexOrThrow("accountNickname");
                    final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
                    final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
                    final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
                    final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
                    final int _cursorIndexOfRecordPath = _cursor.getColumnIndexOrThrow("recordPath");
                    final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
                    final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
                    final int _cursorIndexOfNew = _cursor.getColumnIndexOrThrow("new");
                    final CallLogEntity _result;
                    // Because `id` is the primary key, at most one row matches; when none does,
                    // the result is null.
                    if(_cursor.moveToFirst()) {
                        _result = new CallLogEntity();
                        _result.setId(_cursor.getLong(_cursorIndexOfId));
                        _result.setNumber(_cursor.getString(_cursorIndexOfNumber));
                        _result.setNumberType(_cursor.getString(_cursorIndexOfNumberType));
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfCallType);
                        _result.setCallType(__callTypeConverter.toCallType(_tmp));
                        _result.setDate(_cursor.getLong(_cursorIndexOfDate));
                        _result.setDurationSeconds(_cursor.getInt(_cursorIndexOfDurationSeconds));
                        _result.setContactId(_cursor.getString(_cursorIndexOfContactId));
                        _result.setDisplayName(_cursor.getString(_cursorIndexOfDisplayName));
                        _result.setProvisioningUser(_cursor.getString(_cursorIndexOfProvisioningUser));
                        _result.setAccountNickname(_cursor.getString(_cursorIndexOfAccountNickname));
                        _result.setAccountUsername(_cursor.getString(_cursorIndexOfAccountUsername));
                        _result.setAccountDomain(_cursor.getString(_cursorIndexOfAccountDomain));
                        _result.setRemoteDomain(_cursor.getString(_cursorIndexOfRemoteDomain));
                        _result.setRemoteName(_cursor.getString(_cursorIndexOfRemoteName));
                        _result.setRecordPath(_cursor.getString(_cursorIndexOfRecordPath));
                        _result.setForwardedTo(_cursor.getString(_cursorIndexOfForwardedTo));
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfHostedCollab);
                        _result.setHostedCollab(_tmp_1 != 0);
                        _result.setNew(_cursor.getInt(_cursorIndexOfNew) != 0);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed after every run, but the statement is kept for the next
                    // change notification.
                    _cursor.close();
                }
            }

            // The pooled query is released only when this callable is garbage-collected, because
            // every later table change runs it again.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Flowable<List<CallLogEntity>> getAll() {
        // Rows come newest first by `date`: a row with date 200 is listed before one with date
        // 100. An empty table gives an empty list, not an error.
        final String _sql = "SELECT * FROM calllog ORDER BY date DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createFlowable(__db, new String[]{"calllog"}, new Callable<List<CallLogEntity>>() {
            @Override
            public List<CallLogEntity> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
                    final int _cursorIndexOfNumberType = _cursor.getColumnIndexOrThrow("numberType");
                    final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
                    final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
                    final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
                    final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
                    final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
                    final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
                    final int _cursorIndexOfAccountNickname = _cursor.getColumnIndexOrThrow("accountNickname");
                    final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
                    final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
                    final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
                    final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
                    final int _cursorIndexOfRecordPath = _cursor.getColumnIndexOrThrow("recordPath");
                    final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
                    final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
                    final int _cursorIndexOfNew = _cursor.getColumnIndexOrThrow("new");
                    // The list is sized to the row count up front so it does not have to grow
                    // while rows are added.
                    final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final CallLogEntity _item;
                        _item = new CallLogEntity();
                        _item.setId(_cursor.getLong(_cursorIndexOfId));
                        _item.setNumber(_cursor.getString(_cursorIndexOfNumber));
                        _item.setNumberType(_cursor.getString(_cursorIndexOfNumberType));
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfCallType);
                        _item.setCallType(__callTypeConverter.toCallType(_tmp));
                        _item.setDate(_cursor.getLong(_cursorIndexOfDate));
                        _item.setDurationSeconds(_cursor.getInt(_cursorIndexOfDurationSeconds));
                        _item.setContactId(_cursor.getString(_cursorIndexOfContactId));
                        _item.setDisplayName(_cursor.getString(_cursorIndexOfDisplayName));
                        _item.setProvisioningUser(_cursor.getString(_cursorIndexOfProvisioningUser));
                        _item.setAccountNickname(_cursor.getString(_cursorIndexOfAccountNickname));
                        _item.setAccountUsername(_cursor.getString(_cursorIndexOfAccountUsername));
                        _item.setAccountDomain(_cursor.getString(_cursorIndexOfAccountDomain));
                        _item.setRemoteDomain(_cursor.getString(_cursorIndexOfRemoteDomain));
                        _item.setRemoteName(_cursor.getString(_cursorIndexOfRemoteName));
                        _item.setRecordPath(_cursor.getString(_cursorIndexOfRecordPath));
                        _item.setForwardedTo(_cursor.getString(_cursorIndexOfForwardedTo));
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfHostedCollab);
                        _item.setHostedCollab(_tmp_1 != 0);
                        _item.setNew(_cursor.getInt(_cursorIndexOfNew) != 0);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Single<Integer> getCount() {
        // COUNT(id) returns exactly one row even for an empty table, so an empty log gives 0.
        final String _sql = "SELECT COUNT(id) FROM calllog";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Unlike get and getAll, this does not watch the table: it queries once for each
        // subscription, and each later subscription reuses the same statement.
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final Integer _result;
                    if(_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    // A Single cannot emit null, so a missing or NULL count is turned into an
                    // EmptyResultSetException that the Single reports as an error.
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The pooled query goes back to its pool only when this callable is garbage-collected,
            // since each subscription runs it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
