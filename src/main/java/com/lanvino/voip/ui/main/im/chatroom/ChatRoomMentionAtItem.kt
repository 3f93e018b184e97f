/*
 * Lists the fixed mention keywords, @room, @here and @everyone, each with a localized description.
 * Every call builds a new list in that order.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.content.Context

import com.lanvino.voip.R

data class ChatRoomMentionAtItem(val atText: String, val description: String) {
    companion object {
        fun getKnownItems(context: Context): List<ChatRoomMentionAtItem> {
            return listOf(ChatRoomMentionAtItem("@room", context.getString(R.string.tChatRoomMentionRoomDescription)),
                    ChatRoomMentionAtItem("@here", context.getString(R.string.tChatRoomMentionHereDescription)),
                    ChatRoomMentionAtItem("@everyone", context.getString(R.string.tChatRoomMentionEveryoneDescription)))
        }
    }
}
