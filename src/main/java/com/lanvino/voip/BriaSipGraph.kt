/*
 * Builds a new ChatRoomMentionsAdapter on each call from the application, settings and buddy
 * objects held by BriaGraph.
 */
package com.lanvino.voip

import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.im.chatroom.ChatRoomMentionsAdapter

object BriaSipGraph {
    fun chatRoomMentionsAdapter() = ChatRoomMentionsAdapter(
            BriaGraph.application,
            BriaGraph.settings,
            BriaGraph.buddyCtrl,
            BriaGraph.buddyObservable)
}
