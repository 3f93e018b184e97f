/*
 * Creates, opens and checks the SQLite database that holds the `calllog` table at schema version
 * 1, and hands out one CallLogDao_Impl bound to it. When the database is first created it builds
 * the table plus a bookkeeping table. On each open it records the database handle and starts the
 * invalidation tracker that lets the DAO's Flowables query again after writes. During migration,
 * validateMigration checks the table's actual shape against the expected one. clearAllTables
 * empties the table and then compacts the file.
 */
package com.lanvino.common.controller.calllog.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class CallLogDatabase_Impl extends CallLogDatabase {
    /**
     * Volatile so that a DAO assigned inside the synchronized block is seen fully built by threads
     * reading it outside the lock.
     */
    private volatile CallLogDao _callLogDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 passed to Delegate is the schema version; the first string passed at the end of
        // this constructor call is the same one that createAllTables stores in
        // `room_master_table`.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The column names and order must match the INSERT column list and bind positions
                // in CallLogDao_Impl and the expected shape in validateMigration.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `calllog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `numberType` TEXT NOT NULL, `callType` INTEGER NOT NULL, `date` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `contactId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `provisioningUser` TEXT NOT NULL, `accountNickname` TEXT NOT NULL, `accountUsername` TEXT NOT NULL, `accountDomain` TEXT NOT NULL, `remoteDomain` TEXT NOT NULL, `remoteName` TEXT NOT NULL, `recordPath` TEXT NOT NULL, `forwardedTo` TEXT NOT NULL, `hostedCollab` INTEGER NOT NULL, `new` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Writes a fixed id and the same string that is passed to RoomOpenHelper below;
                // the two must stay identical.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"74e37771a15cc85a8855ebf90ae16829\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only `calllog`; `room_master_table` is left in place.
                _db.execSQL("DROP TABLE IF EXISTS `calllog`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Callbacks are optional, so the loop runs only when a list was given.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored before the tracker starts and before callbacks run, so both
                // see an open database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // The expected table shape: 18 columns, all NOT NULL, with id as primary key
                // position 1 and no foreign keys or indices. It has to match the CREATE statement
                // above column for column.
                final HashMap<String, TableInfo.Column> _columnsCalllog = new HashMap<String, TableInfo.Column>(18);
                _columnsCalllog.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsCalllog.put("number", new TableInfo.Column("number", "TEXT", true, 0));
                _columnsCalllog.put("numberType", new TableInfo.Column("numberType", "TEXT", true, 0));
                _columnsCalllog.put("callType", new TableInfo.Column("callType", "INTEGER", true, 0));
                _columnsCalllog.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
                _columnsCalllog.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", true, 0));
                _columnsCalllog.put("contactId", new TableInfo.Column("contactId", "TEXT", true, 0));
                _columnsCalllog.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0));
                _columnsCalllog.put("provisioningUser", new TableInfo.Column("provisioningUser", "TEXT", true, 0));
                _columnsCalllog.put("accountNickname", new TableInfo.Column("accountNickname", "TEXT", true, 0));
                _columnsCalllog.put("accountUsername", new TableInfo.Column("accountUsername", "TEXT", true, 0));
                _columnsCalllog.put("accountDomain", new TableInfo.Column("accountDomain", "TEXT", true, 0));
                _columnsCalllog.put("remoteDomain", new TableInfo.Column("remoteDomain", "TEXT", true, 0));
                _columnsCalllog.put("remoteName", new TableInfo.Column("remoteName", "TEXT", true, 0));
                _columnsCalllog.put("recordPath", new TableInfo.Column("recordPath", "TEXT", true, 0));
                _columnsCalllog.put("forwardedTo", new TableInfo.Column("forwardedTo", "TEXT", true, 0));
                _columnsCalllog.put("hostedCollab", new TableInfo.Column("hostedCollab", "INTEGER", true, 0));
                _columnsCalllog.put("new", new TableInfo.Column("new", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCalllog = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCalllog = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCalllog = new TableInfo("calllog", _columnsCalllog, _foreignKeysCalllog, _indicesCalllog);
                // Reads the table's actual columns, foreign keys and indices; any difference from
                // the expected shape throws IllegalStateException, printing both shapes.
                final TableInfo _existingCalllog = TableInfo.read(_db, "calllog");
                if (! _infoCalllog.equals(_existingCalllog)) {
                    throw new IllegalStateException("Migration didn't properly handle calllog(com.lanvino.common.controller.calllog.db.CallLogEntity).\n"
                            + " Expected:\n" + _infoCalllog + "\n"
                            + " Found:\n" + _existingCalllog);
                }
            }
        }, "74e37771a15cc85a8855ebf90ae16829", "040b724132c37e57f5b7ad1859a37fa6");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only `calllog` is tracked, which is the table name the DAO's Flowables subscribe to.
        return new InvalidationTracker(this, "calllog");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, since the delete and VACUUM below can take a long
        // time.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `calllog`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // These run after the transaction has ended. VACUUM cannot run inside a transaction,
            // so it is skipped when the caller still holds an outer one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public CallLogDao callLogDao() {
        // Double-checked locking: the lock is taken only until the first DAO exists, and the
        // second check stops two threads from each creating one.
        if (_callLogDao != null) {
            return _callLogDao;
        } else {
            synchronized(this) {
                if(_callLogDao == null) {
                    _callLogDao = new CallLogDao_Impl(this);
                }
                return _callLogDao;
            }
        }
    }
}
