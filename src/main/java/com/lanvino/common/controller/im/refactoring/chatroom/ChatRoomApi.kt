/*
 * Declares the group chat operations: creating, joining, leaving and destroying rooms, sending
 * room messages, checking group chat support per buddy, and exposing the XMPP event handler.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.handler.XmppMultiUserChatHandler

interface ChatRoomApi {
    fun getChatHandler(): XmppMultiUserChatHandler
    fun createRoom(chatRoom: ChatRoom)
    fun leaveRoom(jid: String)
    fun isGroupChatCapable(buddyKey: String): Boolean
    fun joinRooms(roomsJid: List<String>, account: XmppAccount)
    fun destroyRoom(jid: String)
    fun sendMessage(chatRoom: ChatRoom, message: String)
}
