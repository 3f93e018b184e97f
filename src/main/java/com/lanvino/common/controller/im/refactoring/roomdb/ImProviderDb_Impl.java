/*
 * Builds the open helper for a two-table database. The delegate creates the rooms and messages
 * tables with a unique index on message external ids and records a schema identity hash; after a
 * migration it compares the real table layout with the expected one. onOpen stores the database
 * and starts invalidation tracking before user callbacks run. clearAllTables empties both tables
 * in one transaction and then checkpoints and vacuums, and the DAO is created lazily once and
 * reused.
 */
package com.lanvino.common.controller.im.refactoring.roomdb;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Implements ImProviderDb (Room 1.1.1): creates and validates the `rooms` and `messages` tables of
 * version 1, tracks both for invalidation and hands out one ChatRoomDao_Impl.
 */
@SuppressWarnings("unchecked")
public class ImProviderDb_Impl extends ImProviderDb {
  /**
   * volatile so that the unlocked null check in getChatRoomDao sees a fully constructed DAO
   * published by another thread.
   */
  private volatile ChatRoomDao _chatRoomDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper checks an existing file against schema version 1 given here and against the
    // identity hash passed after the delegate.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rooms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `chatKey` TEXT NOT NULL, `jid` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `owners` TEXT NOT NULL, `members` TEXT NOT NULL, `invited` TEXT NOT NULL, `password` TEXT NOT NULL, `color` INTEGER NOT NULL, `accountId` TEXT NOT NULL, `isPrivateRoom` INTEGER NOT NULL, `modTime` INTEGER NOT NULL, `creationTime` INTEGER NOT NULL, `state` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chatId` INTEGER NOT NULL, `status` INTEGER NOT NULL, `creationTime` INTEGER NOT NULL, `modificationTime` INTEGER NOT NULL, `text` TEXT NOT NULL, `externalId` TEXT NOT NULL, `xmppThreadId` INTEGER NOT NULL, `error` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `read` INTEGER NOT NULL, `serverId` INTEGER NOT NULL, `syncRev` INTEGER NOT NULL, `remoteAddress` TEXT NOT NULL, `filePath` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `fileProgress` INTEGER NOT NULL)");
        // The index is unique across the whole table, not per chat, and externalId is NOT NULL, so
        // every message needs an external id and a second insert with the same one violates the
        // constraint.
        _db.execSQL("CREATE UNIQUE INDEX `index_messages_externalId` ON `messages` (`externalId`)");
        // This table keeps the identity hash in a single fixed row so that a later open can
        // compare it with the hash passed to RoomOpenHelper.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3fe815ba322a889aa55707d58a984951\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the two data tables; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `rooms`");
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks added to the database run once the tables exist; the list can be null, hence
        // the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before tracking and callbacks start, so a query issued from an
        // onOpen callback finds it set.
        mDatabase = _db;
        // Starts invalidation tracking on this connection for the tables named in
        // createInvalidationTracker.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected layout of rooms: each TableInfo.Column gives the name, the declared type,
        // whether it is NOT NULL, and its position in the primary key (1 for id, 0 for every other
        // column).
        final HashMap<String, TableInfo.Column> _columnsRooms = new HashMap<String, TableInfo.Column>(16);
        _columnsRooms.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRooms.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsRooms.put("chatKey", new TableInfo.Column("chatKey", "TEXT", true, 0));
        _columnsRooms.put("jid", new TableInfo.Column("jid", "TEXT", true, 0));
        _columnsRooms.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsRooms.put("description", new TableInfo.Column("description", "TEXT", true, 0));
        _columnsRooms.put("owners", new TableInfo.Column("owners", "TEXT", true, 0));
        _columnsRooms.put("members", new TableInfo.Column("members", "TEXT", true, 0));
        _columnsRooms.put("invited", new TableInfo.Column("invited", "TEXT", true, 0));
        _columnsRooms.put("password", new TableInfo.Column("password", "TEXT", true, 0));
        _columnsRooms.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        _columnsRooms.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 0));
        _columnsRooms.put("isPrivateRoom", new TableInfo.Column("isPrivateRoom", "INTEGER", true, 0));
        _columnsRooms.put("modTime", new TableInfo.Column("modTime", "INTEGER", true, 0));
        _columnsRooms.put("creationTime", new TableInfo.Column("creationTime", "INTEGER", true, 0));
        _columnsRooms.put("state", new TableInfo.Column("state", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRooms = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRooms = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRooms = new TableInfo("rooms", _columnsRooms, _foreignKeysRooms, _indicesRooms);
        final TableInfo _existingRooms = TableInfo.read(_db, "rooms");
        // Any difference in columns, types, nullability, keys or indices throws, so a migration
        // that leaves the table even slightly off stops the open instead of running on a
        // mismatched schema.
        if (! _infoRooms.equals(_existingRooms)) {
          throw new IllegalStateException("Migration didn't properly handle rooms(com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom).\n"
                  + " Expected:\n" + _infoRooms + "\n"
                  + " Found:\n" + _existingRooms);
        }
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(17);
        _columnsMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMessages.put("chatId", new TableInfo.Column("chatId", "INTEGER", true, 0));
        _columnsMessages.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsMessages.put("creationTime", new TableInfo.Column("creationTime", "INTEGER", true, 0));
        _columnsMessages.put("modificationTime", new TableInfo.Column("modificationTime", "INTEGER", true, 0));
        _columnsMessages.put("text", new TableInfo.Column("text", "TEXT", true, 0));
        _columnsMessages.put("externalId", new TableInfo.Column("externalId", "TEXT", true, 0));
        _columnsMessages.put("xmppThreadId", new TableInfo.Column("xmppThreadId", "INTEGER", true, 0));
        _columnsMessages.put("error", new TableInfo.Column("error", "INTEGER", true, 0));
        _columnsMessages.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
        _columnsMessages.put("read", new TableInfo.Column("read", "INTEGER", true, 0));
        _columnsMessages.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 0));
        _columnsMessages.put("syncRev", new TableInfo.Column("syncRev", "INTEGER", true, 0));
        _columnsMessages.put("remoteAddress", new TableInfo.Column("remoteAddress", "TEXT", true, 0));
        _columnsMessages.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0));
        _columnsMessages.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0));
        _columnsMessages.put("fileProgress", new TableInfo.Column("fileProgress", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(1);
        // The unique index is part of the expectation, so a migrated messages table without
        // index_messages_externalId fails validation.
        _indicesMessages.add(new TableInfo.Index("index_messages_externalId", true, Arrays.asList("externalId")));
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.read(_db, "messages");
        if (! _infoMessages.equals(_existingMessages)) {
          throw new IllegalStateException("Migration didn't properly handle messages(com.lanvino.common.controller.im.refactoring.roomdb.entities.Message).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
      }
    }, "3fe815ba322a889aa55707d58a984951", "3fe815ba322a889aa55707d58a984951");
    // The file name and the open-helper factory both come from the builder's configuration, so
    // another SQLite helper implementation can be plugged in without changing this class.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these two tables are watched; writes to any other table raise no invalidation.
    return new InvalidationTracker(this, "rooms","messages");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, before any disk work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables end up empty or, on failure,
      // neither does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `rooms`");
      _db.execSQL("DELETE FROM `messages`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, the WAL is checkpointed into the main file; VACUUM runs only
      // when no outer transaction is still open, because SQLite refuses VACUUM inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ChatRoomDao getChatRoomDao() {
    // Double-checked locking: once the DAO exists it is returned without locking, and the second
    // check under the lock stops two threads that both saw null from building two DAOs.
    if (_chatRoomDao != null) {
      return _chatRoomDao;
    } else {
      synchronized(this) {
        if(_chatRoomDao == null) {
          _chatRoomDao = new ChatRoomDao_Impl(this);
        }
        return _chatRoomDao;
      }
    }
  }
}
