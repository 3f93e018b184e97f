/*
 * Supplies the join-room list from the chat room repository by calling getServerRoomList. The full
 * set is requested with an empty query string, and filtering asks the repository again with the
 * query instead of narrowing the loaded set.
 */
package com.lanvino.voip.ui.main.im.chatroom

import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo
import com.lanvino.common.controller.im.refactoring.roomdb.LocalRoomInfo
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider

class JoinRoomsDataProvider(
        private val chatRoomRepo: ChatRoomRepo
) : AbstractFilterableListDataProvider<LocalRoomInfo>() {
    override fun provideFullDataSet(): List<LocalRoomInfo> {
        return chatRoomRepo.getServerRoomList("")
    }

    override fun provideFilteredDataSet(fullDataSet: MutableList<LocalRoomInfo>, query: String): List<LocalRoomInfo> {
        return chatRoomRepo.getServerRoomList(query)
    }
}
