/*
 * Describes the data layer for chat rooms, their messages and a separate list of server rooms.
 * Most queries mirror ChatRoomDao one to one. Each kind of change has its own Subject, so a holder
 * of the repo can both subscribe to and push lists of changed rooms or messages.
 */
package com.lanvino.common.controller.im.refactoring.roomdb

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.subjects.Subject

interface ChatRoomRepo {
    /**
     * These are held as Single values, each emitting one whole list rather than a stream of later
     * changes.
     */
    val allChatRooms: Single<List<ChatRoom>>
    val allPrivateChatRooms: Single<List<ChatRoom>>
    fun addChatRoom(chatRoom: ChatRoom)
    fun getChatRoom(id: Long): ChatRoom?
    fun getRoomByRoomKey(key: String): ChatRoom?
    fun updateChatRoom(chatRoom: ChatRoom)
    fun deleteChatRoom(chatRoom: ChatRoom)
    fun markReadChatRoom(id: Long)
    fun getMessageById(id: Long): Message?
    fun updateMessages(messages: List<Message>)
    fun addMessages(messages: List<Message>)
    fun addMessage(message: Message)
    fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int): List<Message>
    fun getLastMessageForChatRoom(id: Long): Maybe<Message>
    fun getNumberOfUnreadMessagesForChatRoom(id: Long): Single<Int>
    fun deleteMessages(messages: List<Message>)
    /**
     * This takes messages, whereas ChatRoomDao.markRead takes their ids.
     */
    fun markRead(messages: List<Message>)
    fun destroy()
    val onRoomAddedObservable: Subject<List<ChatRoom>>
    val onRoomUpdatedObservable: Subject<List<ChatRoom>>
    val onRoomDeletedObservable: Subject<List<ChatRoom>>
    val onMessagesAddedObservable: Subject<List<Message>>
    val onMessagesUpdatedObservable: Subject<List<Message>>
    val onMessagesRemovedObservable: Subject<List<Message>>
    val onMessagesReadObservable: Subject<List<Message>>

    /**
     * Server rooms are LocalRoomInfo values, which, unlike ChatRoom and Message, are not entities
     * of ImProviderDb.
     */
    val onServerRoomListChangedObservable: Subject<List<LocalRoomInfo>>
    fun addRoomInfo(info: LocalRoomInfo)
    fun addRoomInfos(infos: List<LocalRoomInfo>)
    /**
     * LocalRoomInfo carries accId, which is the key this removal uses.
     */
    fun removeRoomInfosForAcc(accId: String)
    fun changeOwner(owner: String)
    fun roomNameInTheList(name: String): Boolean
    fun getServerRoomList(searchParam: String): List<LocalRoomInfo>
}
