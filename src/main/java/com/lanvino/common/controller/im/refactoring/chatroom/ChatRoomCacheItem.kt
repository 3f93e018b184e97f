/*
 * Pairs a ChatRoom with its XMPP chat and bookmark flag; equality uses all three.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.counterpath.sdk.XmppMultiUserChat

data class ChatRoomCacheItem(
    var chatRoom: ChatRoom,
    var xmppChat: XmppMultiUserChat,
    var bookmarked: Boolean = false
)
