/*
 * Stores chat rooms and messages through imDb.chatRoomDao and announces changes on RxJava
 * PublishSubjects, which are merged into one room stream and one message stream. It also keeps two
 * in-memory collections: serverRoomsList of LocalRoomInfo entries, and localRoomJids, a snapshot
 * of the jids of rooms held in the database that a subscription to allChatRooms keeps current.
 * addRoomInfos reads that snapshot to leave out rooms already stored locally. changeOwner closes
 * the database, clears both collections, opens a database named after the owner and subscribes
 * again. Some writes run on ThreadExecutors.scheduleLightWork and others on the caller's thread.
 */
package com.lanvino.common.controller.im.refactoring.roomdb

import android.arch.persistence.room.Room
import android.content.Context

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class ChatRoomRepoImpl(val context: Context) : ChatRoomRepo {

    companion object {
        const val TAG = "ChatRoomRepoImpl"
    }

    /**
     * A set, so an entry equal to one already present under LocalRoomInfo's equality is not added
     * twice; it is not synchronized, unlike localRoomJids.
     */
    val serverRoomsList = mutableSetOf<LocalRoomInfo>()
    /**
     * Guarded by synchronizing on itself, because the io-thread subscription rewrites it while
     * addRoomInfos reads it.
     */
    val localRoomJids = mutableListOf<String>()
    /**
     * Held so that loadLocalRoomJids can dispose the previous subscription before starting a new
     * one, as it does after changeOwner swaps the database.
     */
    private var localRoomJidsDisposable: Disposable? = null

    var imDb: ImProviderDb =
            Room.databaseBuilder(context.applicationContext, ImProviderDb::class.java, "im").build()


    /**
     * PublishSubjects replay nothing, so a subscriber only sees emissions made after it
     * subscribed.
     */
    var observableChatRoomAdded: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatRoomUpdated: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatRoomDelete: Subject<List<ChatRoom>> = PublishSubject.create()

    var observableMessagesAdded: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesUpdated: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesRemoved: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesRead: Subject<List<Message>> = PublishSubject.create()

    var observableServerRoomListChanged: Subject<List<LocalRoomInfo>> = PublishSubject.create()

    val observableChatRoomChanged: Observable<List<ChatRoom>>
    val observableMessagesChanged: Observable<List<Message>>

    init {
        // The merged streams are built once from the subject instances held now; assigning a new
        // subject to one of these vars later would not reach them.
        observableChatRoomChanged = observableChatRoomAdded.mergeWith(observableChatRoomUpdated).mergeWith(observableChatRoomDelete)
        observableMessagesChanged = observableMessagesAdded.mergeWith(observableMessagesUpdated).mergeWith(observableMessagesRemoved).mergeWith(observableMessagesRead)

        loadLocalRoomJids()
    }

    private fun loadLocalRoomJids() {
        localRoomJidsDisposable?.dispose()
        // Each emission of allChatRooms replaces the whole jid list. An error is only logged, and
        // the subscription ends with it.
        localRoomJidsDisposable = allChatRooms.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .subscribe({
                    synchronized(localRoomJids) {
                        localRoomJids.clear()
                        localRoomJids += it.map { it.jid }
                    }
                }, {
                    Log.d(TAG, "Error in loading roomList")
                })
    }

    override val onRoomAddedObservable: Subject<List<ChatRoom>> get() = observableChatRoomAdded

    override val onRoomUpdatedObservable: Subject<List<ChatRoom>> get() = observableChatRoomUpdated

    override val onRoomDeletedObservable: Subject<List<ChatRoom>> get() = observableChatRoomDelete

    override val onMessagesUpdatedObservable: Subject<List<Message>> get() = observableMessagesUpdated

    override val onMessagesAddedObservable: Subject<List<Message>> get() = observableMessagesAdded

    override val onMessagesRemovedObservable: Subject<List<Message>> get() = observableMessagesRemoved

    override val onMessagesReadObservable: Subject<List<Message>> get() = observableMessagesRead

    override val onServerRoomListChangedObservable get() = observableServerRoomListChanged

    override val allChatRooms get() = imDb.chatRoomDao.getAllRooms()

    override fun getRoomByRoomKey(key: String) = imDb.chatRoomDao.getRoomByRoomKey(key)

    override fun getChatRoom(id: Long) = imDb.chatRoomDao.getRoom(id)

    override fun addChatRoom(chatRoom: ChatRoom) {
        // When insertRoom returns null, the room still enters serverRoomsList but no added event
        // is sent.
        val insertedId = imDb.chatRoomDao.insertRoom(chatRoom)
        serverRoomsList.add(LocalRoomInfo(chatRoom.name, chatRoom.accountId, chatRoom.chatKey))
        insertedId?.let {
            chatRoom.id = it
            observableChatRoomAdded.onNext(listOf(chatRoom))
        }
    }

    override fun updateChatRoom(chatRoom: ChatRoom) {
        imDb.chatRoomDao.updateChatRoom(chatRoom)
        observableChatRoomUpdated.onNext(listOf(chatRoom))
    }

    override fun deleteChatRoom(chatRoom: ChatRoom) {
        imDb.chatRoomDao.deleteRoom(chatRoom)
        // The room and its messages are removed by two separate DAO calls.
        imDb.chatRoomDao.deleteMessagesForChatRoom(chatRoom.id)
        observableChatRoomDelete.onNext(listOf(chatRoom))
    }

    override fun getLastMessageForChatRoom(id: Long) = imDb.chatRoomDao.getLastMessageForChatRoom(id)

    override fun getNumberOfUnreadMessagesForChatRoom(id: Long) = imDb.chatRoomDao.getNumberOfUnreadMessagesForChatRoom(id)

    override fun changeOwner(owner: String) {
        // The old database is closed before being replaced. The new name keeps the literal " + "
        // text, so owner "bob" gives a database named "im + bob".
        imDb.close()
        serverRoomsList.clear()
        synchronized(localRoomJids) { localRoomJids.clear() }
        imDb = Room.databaseBuilder(context.applicationContext, ImProviderDb::class.java, "im + $owner").build()
        loadLocalRoomJids()
    }

    override fun addMessage(message: Message) {
        // Runs off the caller's thread, so the added event is emitted from the worker thread.
        ThreadExecutors.scheduleLightWork {
            imDb.chatRoomDao.insertMessage(message)?.let {
                message.id = it
                imDb.chatRoomDao.updateChatTime(message.creationTime, message.chatId)
                observableMessagesAdded.onNext(listOf(message))
            }
        }
    }

    override fun addMessages(messages: List<Message>) {
        ThreadExecutors.scheduleLightWork {
            // zip pairs returned ids with messages by position; a null id leaves that message's id
            // as it was.
            imDb.chatRoomDao.insertMessages(messages).zip(messages, { sqlResultId, m ->
                sqlResultId?.let { m.id = it }
            })
            // The chat time comes from the newest message by creationTime: times 5, 9 and 7 give
            // 9, written to that message's chatId.
            messages.sortedBy { it.creationTime }.last().let {
                imDb.chatRoomDao.updateChatTime(it.creationTime, it.chatId)
                observableMessagesAdded.onNext(messages)
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike most other message writes.
     */
    override fun updateMessages(messages: List<Message>) {
        imDb.chatRoomDao.updateMessages(messages)
        observableMessagesUpdated.onNext(messages)
    }

    override fun deleteMessages(messages: List<Message>) {
        ThreadExecutors.scheduleLightWork {
            imDb.chatRoomDao.deleteMessages(messages)
            observableMessagesRemoved.onNext(messages)
        }
    }

    override fun markRead(messages: List<Message>) {
        ThreadExecutors.scheduleLightWork {
            // Marks messages by id, so they need the ids assigned on insertion.
            imDb.chatRoomDao.markRead(messages.map { it.id })
            observableMessagesRead.onNext(messages)
        }
    }

    override fun markReadChatRoom(chatRoomId: Long) {
        ThreadExecutors.scheduleLightWork {
            imDb.chatRoomDao.markReadChatRoom(chatRoomId)
            // If the room is not found, a default ChatRoom() is emitted so subscribers still
            // receive an update event.
            val chatRoom = imDb.chatRoomDao.getRoom(chatRoomId)?.let { listOf(it) }
                    ?: listOf(ChatRoom())
            observableChatRoomUpdated.onNext(chatRoom)
        }
    }

    /**
     * Pages a chat's messages: offset rows are skipped and at most limit rows come back, as the
     * DAO query defines.
     */
    override fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int): List<Message> {
        return imDb.chatRoomDao.getNMessageWithOffsetForChat(id, offset, limit)
    }

    override fun getMessageById(id: Long) = imDb.chatRoomDao.getMessageById(id)

    override fun addRoomInfo(info: LocalRoomInfo) {
        serverRoomsList.add(info)
        // Emits a copy of the set, so subscribers do not hold the live collection.
        observableServerRoomListChanged.onNext(serverRoomsList.toList())
    }

    override fun addRoomInfos(infos: List<LocalRoomInfo>) {
        // Leaves out entries whose cleanedJid is already stored locally: infos with cleanedJids a
        // and b, while localRoomJids holds a, adds only b.
        val list = synchronized(localRoomJids) { infos.filter { !localRoomJids.contains(it.cleanedJid) } }
        serverRoomsList.addAll(list)
        observableServerRoomListChanged.onNext(serverRoomsList.toList())
    }

    /**
     * Emits no list-changed event, unlike the add methods.
     */
    override fun removeRoomInfosForAcc(accId: String) {
        val removedList = serverRoomsList.filter { it.accId == accId }
        serverRoomsList.removeAll(removedList)
    }

    override fun roomNameInTheList(name: String) = serverRoomsList.any { it.name == name }

    override fun getServerRoomList(query: String): List<LocalRoomInfo> {
        if (query.isEmpty()) {
            // An empty query returns every entry sorted by name.
            return serverRoomsList.toList().sortedBy { it.name }.toMutableList()
        }
        // Case-insensitive substring match: "Dev" matches "android-dev".
        val possible = serverRoomsList.filter { it.name.contains(query, ignoreCase = true) }
        return possible.sortedBy { it.name }.toMutableList()
    }

    override val allPrivateChatRooms get() = imDb.chatRoomDao.getAllPrivateChatRooms()

    /**
     * Closes whichever database is current: the default "im" one, or the one changeOwner last
     * opened.
     */
    override fun destroy() {
        imDb.close()
    }
}
