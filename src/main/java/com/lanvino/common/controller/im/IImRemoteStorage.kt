/*
 * Declares remote operations for instant messages and conversations; every method returns Unit, so
 * any fetched data must reach callers by some route other than the return value.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData

interface IImRemoteStorage {
    fun syncNewMessage(message: InstantMessageData)
    fun updateMessage(im: InstantMessageData)
    fun fetchConversations(offset: Int)
    fun fetchConversations(listOfConversations: ArrayList<ImConversationData>)
    fun fetchRangeRevision(conversationId: Long, offset: Int)
    fun updateImConversation(conversation: ImConversationData)
}
