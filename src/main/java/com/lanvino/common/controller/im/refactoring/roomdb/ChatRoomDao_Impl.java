/*
 * Stores chat rooms and messages in two SQLite tables, rooms and messages, through Room on
 * Android, and maps rows to ChatRoom and Message objects and back. The constructor builds one
 * insert, delete or update adapter per entity and three shared parameterized statements. Each
 * write method then wraps one adapter or statement call in a database transaction, so a thrown
 * exception rolls the change back. Read methods either query at once on the calling thread and
 * return an object, null or a list, or wrap the query in an RxJava Single or Maybe that runs it on
 * each subscription. ChatRoom sets, the password and the state pass through one shared
 * ChatRoomTypeConverters instance in both directions.
 */
package com.lanvino.common.controller.im.refactoring.roomdb;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomTypeConverters;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements ChatRoomDao on top of one RoomDatabase. The adapters are held as raw types, which is
 * why unchecked warnings are suppressed. Every field is final and set once, either at declaration
 * or in the constructor, so the adapters and statements built there serve every later call on this
 * instance.
 */
@SuppressWarnings("unchecked")
public class ChatRoomDao_Impl implements ChatRoomDao {
  /**
   * Database that every adapter, shared statement and query here runs against. Each write method
   * opens and closes its own transaction on it.
   */
  private final RoomDatabase __db;

  /**
   * One converter shared by both room adapters and every room query. A change to its string format
   * therefore affects both what is written and how already stored rows are read back.
   */
  private final ChatRoomTypeConverters __chatRoomTypeConverters = new ChatRoomTypeConverters();

  /**
   * Room insert with REPLACE on conflict: inserting a room whose id or other unique key already
   * exists overwrites the existing row instead of throwing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfChatRoom;

  /**
   * Message insert with IGNORE on conflict: a message that collides with an existing row is
   * skipped, and the stored row stays unchanged.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMessage;

  /**
   * Deletes one room row matched only by its primary key.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfChatRoom;

  /**
   * Deletes one message row matched only by its primary key.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMessage;

  /**
   * Rewrites every column of a message row found by id. A constraint violation aborts the
   * statement and throws.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMessage;

  /**
   * Rewrites every column of a room row found by id. A constraint violation aborts the statement
   * and throws.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfChatRoom;

  /**
   * Reusable statement that marks all messages of one chat as read. It is acquired and released
   * around each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkReadChatRoom;

  /**
   * Reusable statement that sets modTime on one room.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateChatTime;

  /**
   * Reusable statement that deletes all messages of one chat.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteMessagesForChatRoom;

  public ChatRoomDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatRoom = new EntityInsertionAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which makes SQLite pick a new rowid. For
        // example, a fresh ChatRoom with id 0 gets the next free id, while a room with id 7
        // replaces any existing row 7.
        return "INSERT OR REPLACE INTO `rooms`(`id`,`type`,`chatKey`,`jid`,`name`,`description`,`owners`,`members`,`invited`,`password`,`color`,`accountId`,`isPrivateRoom`,`modTime`,`creationTime`,`state`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        // Parameter positions 1 to 16 must follow the column order in the query string above.
        // Moving a column in one place but not the other shifts every later value into the wrong
        // column.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        // Nullable strings are bound as SQL NULL explicitly, because Android's bindString rejects
        // a null argument.
        if (value.getChatKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChatKey());
        }
        if (value.getJid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getJid());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        final String _tmp;
        // Owners, members and invited are each flattened to one string by the converter. A null
        // result from the converter is stored as NULL.
        _tmp = __chatRoomTypeConverters.toParticipantsString(value.getOwners());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __chatRoomTypeConverters.toParticipantsString(value.getMembers());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __chatRoomTypeConverters.toParticipantsString(value.getInvited());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        final String _tmp_3;
        // The password column gets the output of toEncryptedPassword, and reads pass it back
        // through toPlainPassword. The stored text is whatever the converter produces, not
        // necessarily the value held in the ChatRoom.
        _tmp_3 = __chatRoomTypeConverters.toEncryptedPassword(value.getPassword());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        stmt.bindLong(11, value.getColor());
        if (value.getAccountId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAccountId());
        }
        // isPrivateRoom is stored as a plain number. getAllPrivateChatRooms later selects only
        // rows where it equals 1.
        stmt.bindLong(13, value.getPrivateRoom());
        stmt.bindLong(14, value.getModTime());
        stmt.bindLong(15, value.getCreationTime());
        final String _tmp_4;
        // The state is stored as the converter's string form and is turned back with
        // toChatRoomState on read.
        _tmp_4 = __chatRoomTypeConverters.toStateString(value.getState());
        if (_tmp_4 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_4);
        }
      }
    };
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Same nullif rule for ids as the room insert. Because of OR IGNORE, a duplicate does not
        // throw; its insert reports -1 as the row id instead.
        return "INSERT OR IGNORE INTO `messages`(`id`,`chatId`,`status`,`creationTime`,`modificationTime`,`text`,`externalId`,`xmppThreadId`,`error`,`deleted`,`read`,`serverId`,`syncRev`,`remoteAddress`,`filePath`,`fileSize`,`fileProgress`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // Positions 1 to 17 follow the column list above in order. The update adapter below
        // repeats this exact binding.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getChatId());
        stmt.bindLong(3, value.getStatus());
        stmt.bindLong(4, value.getCreationTime());
        stmt.bindLong(5, value.getModificationTime());
        if (value.getText() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getText());
        }
        if (value.getExternalId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExternalId());
        }
        stmt.bindLong(8, value.getXmppThreadId());
        stmt.bindLong(9, value.getError());
        final int _tmp;
        // Booleans are stored as 1 or 0. Reads treat any nonzero value as true.
        _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(10, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getRead() ? 1 : 0;
        stmt.bindLong(11, _tmp_1);
        stmt.bindLong(12, value.getServerId());
        stmt.bindLong(13, value.getSyncRev());
        if (value.getRemoteAddress() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRemoteAddress());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getFilePath());
        }
        stmt.bindLong(16, value.getFileSize());
        stmt.bindLong(17, value.getFileProgress());
      }
    };
    this.__deletionAdapterOfChatRoom = new EntityDeletionOrUpdateAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        // Only the primary key is bound, so the other fields of the passed room play no part. An
        // id that matches no row deletes nothing.
        return "DELETE FROM `rooms` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Matches by id alone. Messages whose id is not in the table count as zero deletions.
        return "DELETE FROM `messages` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // The id is bound both as the new value and in the WHERE clause, so the row is found by
        // its current id and keeps it. A message with an unknown id changes nothing, and no row is
        // created.
        return "UPDATE OR ABORT `messages` SET `id` = ?,`chatId` = ?,`status` = ?,`creationTime` = ?,`modificationTime` = ?,`text` = ?,`externalId` = ?,`xmppThreadId` = ?,`error` = ?,`deleted` = ?,`read` = ?,`serverId` = ?,`syncRev` = ?,`remoteAddress` = ?,`filePath` = ?,`fileSize` = ?,`fileProgress` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // Same order as the message insert binding. Position 18 at the end supplies the WHERE id.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getChatId());
        stmt.bindLong(3, value.getStatus());
        stmt.bindLong(4, value.getCreationTime());
        stmt.bindLong(5, value.getModificationTime());
        if (value.getText() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getText());
        }
        if (value.getExternalId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExternalId());
        }
        stmt.bindLong(8, value.getXmppThreadId());
        stmt.bindLong(9, value.getError());
        final int _tmp;
        _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(10, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getRead() ? 1 : 0;
        stmt.bindLong(11, _tmp_1);
        stmt.bindLong(12, value.getServerId());
        stmt.bindLong(13, value.getSyncRev());
        if (value.getRemoteAddress() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRemoteAddress());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getFilePath());
        }
        stmt.bindLong(16, value.getFileSize());
        stmt.bindLong(17, value.getFileProgress());
        // The WHERE key is the same value as position 1, so an update can never move a message to
        // another id.
        stmt.bindLong(18, value.getId());
      }
    };
    this.__updateAdapterOfChatRoom = new EntityDeletionOrUpdateAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        // Room counterpart of the message update. It also uses OR ABORT, so a conflict on a unique
        // column throws instead of replacing.
        return "UPDATE OR ABORT `rooms` SET `id` = ?,`type` = ?,`chatKey` = ?,`jid` = ?,`name` = ?,`description` = ?,`owners` = ?,`members` = ?,`invited` = ?,`password` = ?,`color` = ?,`accountId` = ?,`isPrivateRoom` = ?,`modTime` = ?,`creationTime` = ?,`state` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        // Positions 1 to 16 mirror the room insert binding, and the same converters are applied.
        // Position 17 is the WHERE id.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        if (value.getChatKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChatKey());
        }
        if (value.getJid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getJid());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        final String _tmp;
        _tmp = __chatRoomTypeConverters.toParticipantsString(value.getOwners());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __chatRoomTypeConverters.toParticipantsString(value.getMembers());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __chatRoomTypeConverters.toParticipantsString(value.getInvited());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __chatRoomTypeConverters.toEncryptedPassword(value.getPassword());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        stmt.bindLong(11, value.getColor());
        if (value.getAccountId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAccountId());
        }
        stmt.bindLong(13, value.getPrivateRoom());
        stmt.bindLong(14, value.getModTime());
        stmt.bindLong(15, value.getCreationTime());
        final String _tmp_4;
        _tmp_4 = __chatRoomTypeConverters.toStateString(value.getState());
        if (_tmp_4 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_4);
        }
        // The WHERE id equals the id written at position 1, so the row keeps its key.
        stmt.bindLong(17, value.getId());
      }
    };
    this.__preparedStmtOfMarkReadChatRoom = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets read to 1 on every message of the chat, whatever its status or current read flag.
        final String _query = "UPDATE messages SET read = 1 WHERE chatId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateChatTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // modTime is the first parameter and the room id the second. updateChatTime binds them in
        // that order.
        final String _query = "UPDATE rooms SET modTime = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessagesForChatRoom = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every message whose chatId matches. The rooms table is not touched.
        final String _query = "DELETE FROM messages WHERE chatId = ?";
        return _query;
      }
    };
  }

  @Override
  public Long insertRoom(ChatRoom room) {
    // The transaction makes the insert atomic. If insertAndReturnId throws,
    // setTransactionSuccessful is skipped, and endTransaction in finally rolls the change back.
    __db.beginTransaction();
    try {
      // Returns the rowid SQLite assigned or reused, boxed as a Long.
      final Long _result = __insertionAdapterOfChatRoom.insertAndReturnId(room);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insertMessage(Message message) {
    __db.beginTransaction();
    try {
      // A message that collides with an existing row yields -1 rather than an exception, so
      // callers must check the id to learn whether anything was stored.
      final Long _result = __insertionAdapterOfMessage.insertAndReturnId(message);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long[] insertMessages(List<Message> messages) {
    __db.beginTransaction();
    try {
      // Inserts the whole list in one transaction. It returns one id per message in input order,
      // with -1 for each message that was ignored. If any insert throws, none of them are kept.
      Long[] _result = __insertionAdapterOfMessage.insertAndReturnIdsArrayBox(messages);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRoom(ChatRoom room) {
    __db.beginTransaction();
    try {
      // Deletes by id only. A room that is not in the table leaves the database unchanged, and no
      // error is raised.
      __deletionAdapterOfChatRoom.handle(room);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteMessages(List<Message> messages) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per message and sums the affected rows. For example,
      // three messages of which one was already removed return 2.
      _total += __deletionAdapterOfMessage.handleMultiple(messages);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateMessages(List<Message> messages) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Counts only the rows matched by id. For example, a list with two stored messages and one
      // never inserted returns 2.
      _total += __updateAdapterOfMessage.handleMultiple(messages);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateChatRoom(ChatRoom room) {
    __db.beginTransaction();
    try {
      // Any affected-row count is discarded, so an update of a room that is not stored passes
      // silently.
      __updateAdapterOfChatRoom.handle(room);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int markReadChatRoom(long chatId) {
    // The shared statement is acquired before the transaction and released in finally after it
    // ends. This returns it for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkReadChatRoom.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, chatId);
      // Returns the number of rows changed. Messages that were already read count too, because the
      // WHERE clause tests only chatId.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkReadChatRoom.release(_stmt);
    }
  }

  @Override
  public void updateChatTime(long newModTime, long roomId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateChatTime.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Binding order matches the shared query: new time at position 1, room id at position 2.
      _stmt.bindLong(_argIndex, newModTime);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, roomId);
      // The changed-row count is dropped. An unknown room id leaves the table as it is, without
      // error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateChatTime.release(_stmt);
    }
  }

  @Override
  public void deleteMessagesForChatRoom(long chatId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessagesForChatRoom.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, chatId);
      // Removes all messages of the chat atomically. A chat with no messages is a no-op.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMessagesForChatRoom.release(_stmt);
    }
  }

  @Override
  public Single<List<ChatRoom>> getAllRooms() {
    // Rows are sorted by name. SQLite sorts NULL names before any text in ascending order.
    final String _sql = "SELECT * FROM rooms ORDER BY name";
    // The pooled query is taken now but handed back only in the callable's finalize, when the
    // garbage collector reclaims it. Until then, every subscription reuses the same query object.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<ChatRoom>>() {
      @Override
      public List<ChatRoom> call() throws Exception {
        // Runs on whichever thread subscribes, once per subscription, so each subscriber sees the
        // table as it is at that moment. The cursor is closed in finally even if mapping throws.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are resolved once per cursor, not per row. getColumnIndexOrThrow
          // throws if the table lacks a column, and the Single then signals that as an error.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
          final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
          final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
          final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfPrivateRoom = _cursor.getColumnIndexOrThrow("isPrivateRoom");
          final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          // getCount presizes the list. An empty table yields an empty list, not an error.
          final List<ChatRoom> _result = new ArrayList<ChatRoom>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatRoom _item;
            _item = new ChatRoom();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setType(_cursor.getLong(_cursorIndexOfType));
            _item.setChatKey(_cursor.getString(_cursorIndexOfChatKey));
            _item.setJid(_cursor.getString(_cursorIndexOfJid));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfOwners);
            // Each stored participant string is turned back into a set by the same converter that
            // wrote it.
            _item.setOwners(__chatRoomTypeConverters.toParticipantsSet(_tmp));
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfMembers);
            _item.setMembers(__chatRoomTypeConverters.toParticipantsSet(_tmp_1));
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfInvited);
            _item.setInvited(__chatRoomTypeConverters.toParticipantsSet(_tmp_2));
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfPassword);
            // Reverses the conversion applied on write, so the ChatRoom holds the converter's
            // plain form.
            _item.setPassword(__chatRoomTypeConverters.toPlainPassword(_tmp_3));
            _item.setColor(_cursor.getInt(_cursorIndexOfColor));
            _item.setAccountId(_cursor.getString(_cursorIndexOfAccountId));
            _item.setPrivateRoom(_cursor.getInt(_cursorIndexOfPrivateRoom));
            _item.setModTime(_cursor.getLong(_cursorIndexOfModTime));
            _item.setCreationTime(_cursor.getLong(_cursorIndexOfCreationTime));
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfState);
            _item.setState(__chatRoomTypeConverters.toChatRoomState(_tmp_4));
            _result.add(_item);
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Gives the pooled query back only when this callable is collected. Releasing it earlier
      // would break later subscriptions that still use it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public ChatRoom getRoom(long chatRoomId) {
    // IS behaves like = here, because the bound long is never NULL. At most the first matching row
    // is mapped.
    final String _sql = "SELECT * FROM rooms WHERE id IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatRoomId);
    // Runs synchronously on the calling thread. Unlike the reactive queries, the pooled query is
    // released in finally right after the cursor closes.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
      final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
      final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
      final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfPrivateRoom = _cursor.getColumnIndexOrThrow("isPrivateRoom");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final ChatRoom _result;
      // moveToFirst returns false when no room has that id. In that case null is returned instead
      // of throwing.
      if(_cursor.moveToFirst()) {
        _result = new ChatRoom();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setType(_cursor.getLong(_cursorIndexOfType));
        _result.setChatKey(_cursor.getString(_cursorIndexOfChatKey));
        _result.setJid(_cursor.getString(_cursorIndexOfJid));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setDescription(_cursor.getString(_cursorIndexOfDescription));
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfOwners);
        _result.setOwners(__chatRoomTypeConverters.toParticipantsSet(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfMembers);
        _result.setMembers(__chatRoomTypeConverters.toParticipantsSet(_tmp_1));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfInvited);
        _result.setInvited(__chatRoomTypeConverters.toParticipantsSet(_tmp_2));
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfPassword);
        _result.setPassword(__chatRoomTypeConverters.toPlainPassword(_tmp_3));
        _result.setColor(_cursor.getInt(_cursorIndexOfColor));
        _result.setAccountId(_cursor.getString(_cursorIndexOfAccountId));
        _result.setPrivateRoom(_cursor.getInt(_cursorIndexOfPrivateRoom));
        _result.setModTime(_cursor.getLong(_cursorIndexOfModTime));
        _result.setCreationTime(_cursor.getLong(_cursorIndexOfCreationTime));
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfState);
        _result.setState(__chatRoomTypeConverters.toChatRoomState(_tmp_4));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ChatRoom getRoomByRoomKey(String id) {
    // IS instead of = lets a null key match rows whose chatKey is NULL. With id null, the first
    // such room is returned, whereas = would never match.
    final String _sql = "SELECT * FROM rooms WHERE chatKey IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key must be bound with bindNull, because bindString does not accept null.
    if(id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
      final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
      final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
      final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfPrivateRoom = _cursor.getColumnIndexOrThrow("isPrivateRoom");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final ChatRoom _result;
      // If several rooms share a key, only the row the cursor yields first is returned. No ORDER
      // BY fixes which one that is.
      if(_cursor.moveToFirst()) {
        _result = new ChatRoom();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setType(_cursor.getLong(_cursorIndexOfType));
        _result.setChatKey(_cursor.getString(_cursorIndexOfChatKey));
        _result.setJid(_cursor.getString(_cursorIndexOfJid));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setDescription(_cursor.getString(_cursorIndexOfDescription));
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfOwners);
        _result.setOwners(__chatRoomTypeConverters.toParticipantsSet(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfMembers);
        _result.setMembers(__chatRoomTypeConverters.toParticipantsSet(_tmp_1));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfInvited);
        _result.setInvited(__chatRoomTypeConverters.toParticipantsSet(_tmp_2));
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfPassword);
        _result.setPassword(__chatRoomTypeConverters.toPlainPassword(_tmp_3));
        _result.setColor(_cursor.getInt(_cursorIndexOfColor));
        _result.setAccountId(_cursor.getString(_cursorIndexOfAccountId));
        _result.setPrivateRoom(_cursor.getInt(_cursorIndexOfPrivateRoom));
        _result.setModTime(_cursor.getLong(_cursorIndexOfModTime));
        _result.setCreationTime(_cursor.getLong(_cursorIndexOfCreationTime));
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfState);
        _result.setState(__chatRoomTypeConverters.toChatRoomState(_tmp_4));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Maybe<Message> getLastMessageForChatRoom(long chatRoomId) {
    // Picks the newest message by modificationTime. When two messages share that value, the query
    // does not fix which one wins.
    final String _sql = "SELECT * FROM messages WHERE chatId = ? ORDER BY modificationTime DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // chatRoomId is bound once here, so every subscription to the returned Maybe queries the same
    // chat.
    _statement.bindLong(_argIndex, chatRoomId);
    return Maybe.fromCallable(new Callable<Message>() {
      @Override
      public Message call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
          final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
          final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
          final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
          final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
          final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("read");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
          final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
          final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
          final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
          final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
          final Message _result;
          // No message yields null, and Maybe.fromCallable turns that into an empty completion
          // rather than an error.
          if(_cursor.moveToFirst()) {
            _result = new Message();
            _result.setId(_cursor.getLong(_cursorIndexOfId));
            _result.setChatId(_cursor.getLong(_cursorIndexOfChatId));
            _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
            _result.setCreationTime(_cursor.getLong(_cursorIndexOfCreationTime));
            _result.setModificationTime(_cursor.getLong(_cursorIndexOfModificationTime));
            _result.setText(_cursor.getString(_cursorIndexOfText));
            _result.setExternalId(_cursor.getString(_cursorIndexOfExternalId));
            _result.setXmppThreadId(_cursor.getLong(_cursorIndexOfXmppThreadId));
            _result.setError(_cursor.getInt(_cursorIndexOfError));
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            // Any nonzero stored value maps to true; for example, 1 and 2 both read as deleted.
            _result.setDeleted(_tmp != 0);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            _result.setRead(_tmp_1 != 0);
            _result.setServerId(_cursor.getLong(_cursorIndexOfServerId));
            _result.setSyncRev(_cursor.getLong(_cursorIndexOfSyncRev));
            _result.setRemoteAddress(_cursor.getString(_cursorIndexOfRemoteAddress));
            _result.setFilePath(_cursor.getString(_cursorIndexOfFilePath));
            _result.setFileSize(_cursor.getLong(_cursorIndexOfFileSize));
            _result.setFileProgress(_cursor.getInt(_cursorIndexOfFileProgress));
          } else {
            _result = null;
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
  public Single<Integer> getNumberOfUnreadMessagesForChatRoom(long chatRoomId) {
    // Counts the unread messages of one chat whose status equals 10. A chat with none gives 0,
    // because COUNT always produces exactly one row.
    final String _sql = "SELECT COUNT(status) FROM messages WHERE status = 10 AND read = 0 AND chatId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatRoomId);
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
          // A Single may not emit null, so a missing row or NULL count is turned into
          // EmptyResultSetException carrying the SQL text.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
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
  public Message getMessageById(long messageId) {
    // Synchronous lookup by primary key. It returns null when the id is absent.
    final String _sql = "SELECT * FROM messages WHERE id IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
      final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("read");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
      final Message _result;
      // Maps the single matching row field by field in the same way as the other message reads.
      // Booleans are decoded from 0 or nonzero.
      if(_cursor.moveToFirst()) {
        _result = new Message();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setChatId(_cursor.getLong(_cursorIndexOfChatId));
        _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _result.setCreationTime(_cursor.getLong(_cursorIndexOfCreationTime));
        _result.setModificationTime(_cursor.getLong(_cursorIndexOfModificationTime));
        _result.setText(_cursor.getString(_cursorIndexOfText));
        _result.setExternalId(_cursor.getString(_cursorIndexOfExternalId));
        _result.setXmppThreadId(_cursor.getLong(_cursorIndexOfXmppThreadId));
        _result.setError(_cursor.getInt(_cursorIndexOfError));
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _result.setDeleted(_tmp != 0);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
        _result.setRead(_tmp_1 != 0);
        _result.setServerId(_cursor.getLong(_cursorIndexOfServerId));
        _result.setSyncRev(_cursor.getLong(_cursorIndexOfSyncRev));
        _result.setRemoteAddress(_cursor.getString(_cursorIndexOfRemoteAddress));
        _result.setFilePath(_cursor.getString(_cursorIndexOfFilePath));
        _result.setFileSize(_cursor.getLong(_cursorIndexOfFileSize));
        _result.setFileProgress(_cursor.getInt(_cursorIndexOfFileProgress));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getNMessageWithOffsetForChat(long chatId, int offset, int messages) {
    // Pages through one chat's messages, oldest first by modificationTime.
    final String _sql = "SELECT * FROM messages WHERE chatId = ? ORDER BY modificationTime LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    _argIndex = 2;
    // LIMIT takes the messages argument at position 2 and OFFSET takes the offset argument at
    // position 3, the reverse of the parameter order. For example, offset 20 and messages 10
    // return the 21st to 30th oldest messages.
    _statement.bindLong(_argIndex, messages);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
      final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("read");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfFileProgress = _cursor.getColumnIndexOrThrow("fileProgress");
      // An offset past the last message gives an empty list. If the limit exceeds what remains,
      // the list is simply shorter.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Message _item;
        _item = new Message();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setChatId(_cursor.getLong(_cursorIndexOfChatId));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item.setCreationTime(_cursor.getLong(_cursorIndexOfCreationTime));
        _item.setModificationTime(_cursor.getLong(_cursorIndexOfModificationTime));
        _item.setText(_cursor.getString(_cursorIndexOfText));
        _item.setExternalId(_cursor.getString(_cursorIndexOfExternalId));
        _item.setXmppThreadId(_cursor.getLong(_cursorIndexOfXmppThreadId));
        _item.setError(_cursor.getInt(_cursorIndexOfError));
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _item.setDeleted(_tmp != 0);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
        _item.setRead(_tmp_1 != 0);
        _item.setServerId(_cursor.getLong(_cursorIndexOfServerId));
        _item.setSyncRev(_cursor.getLong(_cursorIndexOfSyncRev));
        _item.setRemoteAddress(_cursor.getString(_cursorIndexOfRemoteAddress));
        _item.setFilePath(_cursor.getString(_cursorIndexOfFilePath));
        _item.setFileSize(_cursor.getLong(_cursorIndexOfFileSize));
        _item.setFileProgress(_cursor.getInt(_cursorIndexOfFileProgress));
        _result.add(_item);
      }
      // Unlike the reactive list queries, the result is returned directly. The pooled query is
      // released in finally together with the cursor.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<List<ChatRoom>> getAllPrivateChatRooms() {
    // Returns only rooms whose isPrivateRoom equals exactly 1; other nonzero values are left out.
    // With no ORDER BY, the list order is not fixed.
    final String _sql = "SELECT * FROM rooms WHERE isPrivateRoom = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<ChatRoom>>() {
      @Override
      public List<ChatRoom> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
          final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
          final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
          final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfPrivateRoom = _cursor.getColumnIndexOrThrow("isPrivateRoom");
          final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final List<ChatRoom> _result = new ArrayList<ChatRoom>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ChatRoom _item;
            _item = new ChatRoom();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setType(_cursor.getLong(_cursorIndexOfType));
            _item.setChatKey(_cursor.getString(_cursorIndexOfChatKey));
            _item.setJid(_cursor.getString(_cursorIndexOfJid));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfOwners);
            _item.setOwners(__chatRoomTypeConverters.toParticipantsSet(_tmp));
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfMembers);
            _item.setMembers(__chatRoomTypeConverters.toParticipantsSet(_tmp_1));
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfInvited);
            _item.setInvited(__chatRoomTypeConverters.toParticipantsSet(_tmp_2));
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfPassword);
            _item.setPassword(__chatRoomTypeConverters.toPlainPassword(_tmp_3));
            _item.setColor(_cursor.getInt(_cursorIndexOfColor));
            _item.setAccountId(_cursor.getString(_cursorIndexOfAccountId));
            _item.setPrivateRoom(_cursor.getInt(_cursorIndexOfPrivateRoom));
            _item.setModTime(_cursor.getLong(_cursorIndexOfModTime));
            _item.setCreationTime(_cursor.getLong(_cursorIndexOfCreationTime));
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfState);
            _item.setState(__chatRoomTypeConverters.toChatRoomState(_tmp_4));
            _result.add(_item);
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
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
  public void markRead(List<Long> messageIds) {
    // The SQL is built per call because the IN list needs one placeholder per id. For example,
    // three ids give UPDATE messages SET read = 1 WHERE id in (?,?,?).
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE messages SET read = 1 WHERE id in (");
    final int _inputSize = messageIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled directly instead of through a shared statement, because its text changes with the
    // list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Ids bind in list order at positions 1 to n. A null id binds NULL, which matches no row
    // because NULL never compares equal inside IN.
    for (Long _item : messageIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only execution runs inside the transaction; compiling and binding happen before it. The
    // changed-row count is discarded.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
