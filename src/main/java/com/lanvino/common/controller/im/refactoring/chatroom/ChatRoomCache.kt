/*
 * Holds in-memory pairs of XMPP chat objects and ChatRoom rows, looked up by chat object or by
 * chatKey. Entries are changed by remove, mutate, re-add, because ChatRoomCacheItem is a data
 * class whose hash depends on its mutable fields. Lookups scan linearly, and with duplicate keys
 * the first match in iteration order wins.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.counterpath.sdk.XmppMultiUserChat

class ChatRoomCache {

    companion object {
        const val MEMBERS_LIST_TYPE = 3
    }

    private val mutableItems: MutableSet<ChatRoomCacheItem> = mutableSetOf()

    val items: Set<ChatRoomCacheItem> get() = mutableItems

    fun getChatRoom(xmppChat: XmppMultiUserChat): ChatRoom?
            = mutableItems.find { it.xmppChat == xmppChat }?.chatRoom

    fun updateChatRoom(chatRoom: ChatRoom): ChatRoomCacheItem? {
        return mutableItems
            .find {chatRoom.chatKey == it.chatRoom.chatKey}
            ?.also {
                mutableItems.remove(it)
                // A shallow copy is stored, so reassigning fields on the caller's ChatRoom later
                // does not change the cache.
                it.chatRoom = chatRoom.copy()
                mutableItems.add(it)
            }
    }

    fun getXmppChat(chatRoomKey: String) = mutableItems.find { chatRoomKey == it.chatRoom.chatKey }?.xmppChat

    fun add(xmppChat: XmppMultiUserChat, chatRoom: ChatRoom, bookmarked: Boolean = false) {
        mutableItems.add(ChatRoomCacheItem(chatRoom, xmppChat, bookmarked))
    }

    fun remove(xmppChat: XmppMultiUserChat) {
        mutableItems.firstOrNull{ it.xmppChat == xmppChat }?.also {
            mutableItems.remove(it)
        }
    }

    fun remove(chatRoom: ChatRoom) {
        // Matches by full data-class equality of the ChatRoom, whereas deleteChatRoom matches by
        // id only.
        mutableItems.firstOrNull{ it.chatRoom == chatRoom }?.also {
            mutableItems.remove(it)
        }
    }

    fun getAllNonBookmarked(): List<ChatRoomCacheItem> {
        return mutableItems.filter { !it.bookmarked }
    }

    fun deleteChatRoom(room: ChatRoom) {
        mutableItems.find { it.chatRoom.id == room.id }?.also {
            mutableItems.remove(it)
        }
    }

    fun setBookmarked(name: String) {
        mutableItems.filter{ it.chatRoom.name == name}.forEach {
            mutableItems.remove(it)
            it.bookmarked = true
            mutableItems.add(it)
        }
    }
}
