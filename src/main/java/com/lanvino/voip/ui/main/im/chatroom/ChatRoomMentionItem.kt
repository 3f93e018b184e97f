/*
 * Holds a mention suggestion that is either a buddy or a keyword. toString gives the buddy's
 * "@username" when a buddy is set, otherwise the keyword's text, and throws if both are null.
 */
package com.lanvino.voip.ui.main.im.chatroom

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils

data class ChatRoomMentionItem(val buddy: XmppBuddy?, val atItem: ChatRoomMentionAtItem?) {
    override fun toString(): String {
        if (buddy != null) {
            return "@" + ImpsUtils.getUsernameFromAddress(buddy.imAddress)
        } else {
            return atItem!!.atText
        }
    }
}
