/*
 * Collects pending remote sync work as ids, offsets and accounts, then sends it all to RemoteSync
 * in one flushPendingItems call. The add methods only record work. At flush, ids are turned into
 * current message and conversation data through remoteSync.imData. The matching RemoteSync calls
 * are then made in a fixed order: accounts, new messages, message updates, conversation updates,
 * conversation fetches by id, then by offset, range revisions, and message counts. Each collection
 * is cleared after its calls.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.im.refactoring.IImData
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RemoteSyncQueue(private var remoteSync: RemoteSync) {

    /**
     * Lists hold only ids and may contain duplicates, so data is read as it stands at flush time.
     */
    private val listOfUpdateItems = CopyOnWriteArrayList<Long>()
    private val listOfUpdateConversations = CopyOnWriteArrayList<Long>()
    /**
     * Holds one entry per conversation, so a later call for the same id overwrites the earlier
     * offset.
     */
    private val mapOfFetchRangeRevision = ConcurrentHashMap<Long, Int>()
    private val listOfFetchConversations = CopyOnWriteArrayList<Long>()
    private val listOfGetMessageCount = CopyOnWriteArrayList<Account>()
    private val listOfSyncItem = CopyOnWriteArrayList<Long>()
    /**
     * Pending offsets are combined at flush, and only the smallest one is fetched.
     */
    private val listOfFetchConversationsOffset = CopyOnWriteArrayList<Int>()
    private val setOfAccounts = mutableSetOf<Account>()

    fun addPendingUpdateItem(messageId: Long) {
        listOfUpdateItems.add(messageId)
    }

    fun addPendingUpdateConversation(conversationId: Long) {
        listOfUpdateConversations.add(conversationId)
    }

    fun addPendingFetchRangeRevision(conversationId: Long, offset: Int) {
        mapOfFetchRangeRevision[conversationId] = offset
    }

    fun addPendingFetchConversations(conversations: List<ImConversationData>) {
        conversations.forEach {
            listOfFetchConversations.add(it.id)
        }
    }

    fun addPendingGetMessagesCount(account: Account) {
        listOfGetMessageCount.add(account)
    }

    fun addPendingSyncItem(im: InstantMessageData) {
        listOfSyncItem.add(im.id)
    }

    fun addPendingFetchConversations(offset: Int) {
        listOfFetchConversationsOffset.add(offset)
    }

    fun addPendingSyncItems(listOfMessages: List<InstantMessageData>) {
        listOfMessages.forEach {
            listOfSyncItem.add(it.id)
        }
    }

    /**
     * Duplicate accounts in the given list collapse into one entry as map keys, and setOfAccounts
     * again drops any already pending.
     */
    fun addPendingSetAccounts(listOfAccounts: List<Account>) {
        val map = ConcurrentHashMap<Account, Boolean>()
        listOfAccounts.forEach {
            map[it] = true
        }
        setOfAccounts.addAll(Collections.newSetFromMap(map))
    }

    fun flushPendingItems() {
        val imData: IImData = remoteSync.imData

        // Accounts are sent first, before any message or conversation call in the same flush.
        if (setOfAccounts.isNotEmpty()) {
            remoteSync.setAccounts(setOfAccounts.toList())
            setOfAccounts.clear()
        }

        // All messages found go out in one syncNewMessages call, and ids with no stored message
        // are skipped. For example, pending ids 5, 5 and 9, with 9 missing, send message 5 twice.
        if (listOfSyncItem.isNotEmpty()) {
            val list = mutableListOf<InstantMessageData>()
            listOfSyncItem.forEach {
                imData.getMessageById(it)?.let { sync ->
                    list.add(sync)
                }
            }
            remoteSync.syncNewMessages(list)
            listOfSyncItem.clear()
        }

        if (listOfUpdateItems.isNotEmpty()) {
            // Unlike the other lookups, each id gets its own updateMessage call with the raw
            // lookup result, which may be null.
            listOfUpdateItems.forEach {
                remoteSync.updateMessage(imData.getMessageById(it))
            }
            listOfUpdateItems.clear()
        }

        // Conversations that are no longer stored are skipped silently, and their ids are still
        // cleared.
        if (listOfUpdateConversations.isNotEmpty()) {
            listOfUpdateConversations.forEach {
                imData.getConversationById(it)?.let { conversation ->
                    remoteSync.updateImConversation(conversation)
                }
            }
            listOfUpdateConversations.clear()
        }

       // Found conversations are fetched together in one call, and missing ids are left out.
       if (listOfFetchConversations.isNotEmpty()) {
            val list = arrayListOf<ImConversationData>()
            listOfFetchConversations.forEach {
                imData.getConversationById(it)?.let { conversation ->
                    list.add(conversation)
                }
            }
            remoteSync.fetchConversations(list)
            listOfFetchConversations.clear()
        }

        if (listOfFetchConversationsOffset.isNotEmpty()) {
            // For example, pending offsets 40, 0 and 20 give a single fetchConversations(0) call.
            val offset = listOfFetchConversationsOffset.min() ?: 0
            remoteSync.fetchConversations(offset)
            listOfFetchConversationsOffset.clear()
        }

        // Each conversation gets one fetchRangeRevision call with the last offset recorded for it.
        if (mapOfFetchRangeRevision.isNotEmpty()) {
            mapOfFetchRangeRevision.forEach {
                remoteSync.fetchRangeRevision(it.key, it.value)
            }
            mapOfFetchRangeRevision.clear()
        }

        // One getMessageCount call is made per queued entry, so an account queued twice is counted
        // twice.
        if (listOfGetMessageCount.isNotEmpty()) {
            listOfGetMessageCount.forEach {
                remoteSync.getMessageCount(it)
            }
            listOfGetMessageCount.clear()
        }
    }
}
