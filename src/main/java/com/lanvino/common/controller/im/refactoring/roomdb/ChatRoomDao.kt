/*
 * Declares the Room queries over the rooms and messages tables. Room generates the SQL-backed code
 * for each one. Room lists come back as RxJava Single values that emit one list, and the latest
 * message comes back as a Maybe that may complete empty. Single lookups, inserts, updates and
 * deletes are plain blocking calls.
 */
package com.lanvino.common.controller.im.refactoring.roomdb

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.IGNORE
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message

import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface ChatRoomDao {

    @Query("SELECT * FROM rooms ORDER BY name")
    fun getAllRooms(): Single<List<ChatRoom>>

    @Query("SELECT * FROM rooms WHERE isPrivateRoom = 1")
    fun getAllPrivateChatRooms(): Single<List<ChatRoom>>

    /**
     * IS works like = but also matches NULL. The method returns null when no row has this id.
     */
    @Query("SELECT * FROM rooms WHERE id IS :id")
    fun getRoom(id: Long): ChatRoom?

    @Query("SELECT * FROM rooms WHERE chatKey IS :key")
    fun getRoomByRoomKey(key: String): ChatRoom?

    @Insert(onConflict = REPLACE)
    fun insertRoom(chatRoom: ChatRoom): Long?

    @Update
    fun updateChatRoom(chatRoom: ChatRoom)

    /**
     * This writes to the messages table, not rooms. It sets read on every message with this chatId
     * and returns how many rows changed.
     */
    @Query("UPDATE messages SET read = 1 WHERE chatId = :chatRoomId")
    fun markReadChatRoom(chatRoomId: Long): Int

    /**
     * Unlike updateChatRoom, this changes only modTime and leaves the room's other columns as they
     * are.
     */
    @Query("UPDATE rooms SET modTime = :time WHERE id = :chatId")
    fun updateChatTime(time: Long, chatId: Long)

    @Delete
    fun deleteRoom(chatRoom: ChatRoom)

    @Delete
    fun deleteMessages(msgs: List<Message>): Int

    @Query("DELETE FROM messages WHERE chatId = :id")
    fun deleteMessagesForChatRoom(id: Long)

    @Query("SELECT * FROM messages WHERE id IS :id")
    fun getMessageById(id: Long): Message?

    @Update
    fun updateMessages(messages: List<Message>): Int

    /**
     * With IGNORE, a message whose key already exists is skipped, and its returned row id is -1
     * instead of an error.
     */
    @Insert(onConflict = IGNORE)
    fun insertMessage(message: Message): Long?

    @Insert(onConflict = IGNORE)
    fun insertMessages(messages: List<Message>): Array<Long>

    /**
     * Results are oldest first by modificationTime. For example, offset 20 and limit 10 yield the
     * chat's 21st to 30th message.
     */
    @Query("SELECT * FROM messages WHERE chatId = :id ORDER BY modificationTime LIMIT :limit OFFSET :offset")
    fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int): List<Message>

    /**
     * Descending order, so this emits the message with the largest modificationTime, or completes
     * empty.
     */
    @Query("SELECT * FROM messages WHERE chatId = :id ORDER BY modificationTime DESC LIMIT 1")
    fun getLastMessageForChatRoom(id: Long): Maybe<Message>

    /**
     * Counts only messages with status 10 that are still unread, so markReadChatRoom on the same
     * chat brings this count to 0.
     */
    @Query("SELECT COUNT(status) FROM messages WHERE status = 10 AND read = 0 AND chatId = :id")
    fun getNumberOfUnreadMessagesForChatRoom(id: Long): Single<Int>

    @Query("UPDATE messages SET read = 1 WHERE id in (:messageIds)")
    fun markRead(messageIds: List<Long>)
}
