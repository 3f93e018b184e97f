/*
 * Keeps one ordered list of message items for the open conversation or chat room and publishes it
 * through a single replayed stream. Database change streams for both kinds of conversation are
 * merged with local subjects for full reloads, paging and selection changes. Each event carries a
 * code that decides whether its items are inserted, removed or replaced in the list.
 * setImConversationData picks the conversation and starts a background reload, and
 * loadMoreMessages pages in older items using the current count as offset. The selection methods
 * flag items and re-emit the same list, while read marking, deletion, accept, reject and retry
 * look messages up by id and pass them to the data layer or chat API.
 */
package com.lanvino.common.controller.im.refactoring.dataprovider

import android.annotation.SuppressLint
import android.content.Context
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.refactoring.IChatApi
import com.lanvino.common.controller.im.refactoring.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.db.entities.isFileTransferUnread
import com.lanvino.common.controller.im.refactoring.db.entities.isTransfer
import com.lanvino.common.controller.im.refactoring.db.entities.markRead
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * callback is told when a reload starts and how many items it fetched; mContext is used to build
 * list items and date dividers and to find the cache directory.
 */
class RxInstantMessageDataProvider(private val mContext: Context, val callback: IDataProviderEvents) {
    /**
     * The single list that every event mutates and that source emits, so subscribers always get
     * this same instance changed in place. The add, remove and update helpers hold the provider's
     * monitor while they change it.
     */
    private var list: ArrayList<MessageListItemData> = ArrayList()
    /**
     * -1 means no conversation is open; clean resets to it, and setVisibleMessages does nothing
     * while it holds. Every database stream filter reads it, together with isChatRoom, at the
     * moment an event arrives.
     */
    private var conversationId: Long = -1
    private var isChatRoom: Boolean = false
    /**
     * Ids of selected items, kept beside each item's selected flag so that counting, deleting and
     * copying need not scan list.
     */
    private val selectedIms: MutableList<Long> = mutableListOf()
    var hardwiredSession: Boolean = false
    /**
     * True from the start of reloadConversationMessages until its background load has emitted the
     * new list.
     */
    var loading: AtomicBoolean = AtomicBoolean(false)
    var articleExtractor: ArticleExtractor = ArticleExtractor(ARTICLE_EXTRACTOR_CACHE_SIZE, mContext.cacheDir.absolutePath)

    /**
     * Source of room db stream
     **/
    private val sourceOfChatRoomAddedMessages = getImData()
            .chatRoomRepo
            .onMessagesAddedObservable
            .subscribeOn(Schedulers.computation())
            .filter { it.isNotEmpty() && isChatRoom && it[0].chatId == conversationId }
            .map { roomDbListToUIList(it) }
            .map {
                // Only the first element's chat id is checked, so a batch is kept or dropped as a
                // whole; the code tells the map in source to insert these items in order.
                Pair(
                        MESSAGES_ADDED_EVENT,
                        it
                )
            }

    private val sourceOfChatRoomRemovedMessages = getImData()
            .chatRoomRepo
            .onMessagesRemovedObservable
            .subscribeOn(Schedulers.computation())
            .filter { it.isNotEmpty() && isChatRoom && it[0].chatId == conversationId }
            .map { roomDbListToUIList(it) }
            .map {
                // Removal events go to removeMessagesFromList, which drops matching ids from list
                // and from the selection.
                Pair(
                        MESSAGES_REMOVED_EVENT,
                        it
                )
            }

    private val sourceOfChatRoomUpdatedMessages = getImData()
            .chatRoomRepo
            .onMessagesUpdatedObservable
            .subscribeOn(Schedulers.computation())
            .filter { it.isNotEmpty() && isChatRoom && it[0].chatId == conversationId }
            .map { roomDbListToUIList(it) }
            .map {
                Pair(
                        MESSAGES_UPDATED_EVENT,
                        it
                )
            }

    private val sourceOfChatRoomReadMessages = getImData()
            .chatRoomRepo
            .onMessagesReadObservable
            .subscribeOn(Schedulers.computation())
            .filter { it.isNotEmpty() && isChatRoom && it[0].chatId == conversationId }
            .map { roomDbListToUIList(it) }
            .map {
                // Read notifications reuse the update code, so read items replace their existing
                // entries in place rather than being added again.
                Pair(
                        MESSAGES_UPDATED_EVENT,
                        it
                )
            }
    /**
     * Source of sql stream
     **/
    private val sourceOfAddedMessages = getImData().observableOnListMessagesAdded
            .subscribeOn(Schedulers.computation())
            .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == conversationId }
            .map { dbListToUIList(it) }
            .map {
                // Same shape as the chat room streams, but passes only while no chat room is open,
                // and entries are converted with dbListToUIList.
                Pair(
                        MESSAGES_ADDED_EVENT,
                        it
                )
            }

    private val sourceOfRemovedMessages = getImData()
            .observableOnListMessagesRemoved
            .subscribeOn(Schedulers.computation())
            .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == conversationId }
            .map { dbListToUIList(it) }
            .map {
                Pair(
                        MESSAGES_REMOVED_EVENT,
                        it
                )
            }

    private val sourceOfUpdatedMessages = getImData()
            .observableOnListMessageUpdated
            .subscribeOn(Schedulers.computation())
            .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == conversationId }
            .map { dbListToUIList(it) }
            .map {
                Pair(
                        MESSAGES_UPDATED_EVENT,
                        it
                )
            }

    private val sourceOfReadMessages = getImData()
            .observableOnMessagesRead
            .subscribeOn(Schedulers.computation())
            .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == conversationId }
            .map { dbListToUIList(it) }
            .map {
                // As with chat rooms, read events are tagged as updates so the changed read state
                // replaces the existing item.
                Pair(
                        MESSAGES_UPDATED_EVENT,
                        it
                )
            }

    /**
     * Source of local stream of data
     **/
    private val sourceOfNewConversation = PublishSubject.create<Pair<Int, List<MessageListItemData>>>()
    /**
     * Pages from loadMoreMessages are tagged as additions, so they are merged into order by the
     * binary-search insert rather than appended.
     */
    private val sourceOfLoadedMoreMessages = PublishSubject.create<Pair<Int, List<MessageListItemData>>>()
    /**
     * Carries list itself after selection changes; it joins after the event map, so its emissions
     * skip all list processing.
     */
    private val sourceOfManuallyChangedList = PublishSubject.create<ArrayList<MessageListItemData>>()

    /**
     * Hot source of data, every subscriber will receive updates
     **/
    val source: Observable<ArrayList<MessageListItemData>> =
            sourceOfNewConversation
                    .mergeWith(sourceOfLoadedMoreMessages)
                    .mergeWith(sourceOfAddedMessages)
                    .mergeWith(sourceOfRemovedMessages)
                    .mergeWith(sourceOfUpdatedMessages)
                    .mergeWith(sourceOfReadMessages)
                    .mergeWith(sourceOfChatRoomAddedMessages)
                    .mergeWith(sourceOfChatRoomRemovedMessages)
                    .mergeWith(sourceOfChatRoomUpdatedMessages)
                    .mergeWith(sourceOfChatRoomReadMessages)
                    .map { messages ->
                        Log.d(TAG, "Event: ${messages.first}")
                        // The pair's code picks the mutation applied with its converted items, and
                        // the map returns the updated shared list.
                        when (messages.first) {
                            NEW_LIST_EVENT -> {
                                // A full reload clears and refills under the provider's monitor,
                                // so no other synchronized method sees the list between the two
                                // steps.
                                synchronized(this@RxInstantMessageDataProvider) {
                                    list.clear()
                                    addMessagesToList(messages.second, list)
                                }
                            }
                            MESSAGES_ADDED_EVENT -> {
                                addMessagesToList(messages.second, list)
                            }
                            MESSAGES_REMOVED_EVENT -> {
                                removeMessagesFromList(messages.second, list)
                            }
                            MESSAGES_UPDATED_EVENT -> {
                                updateMessages(messages.second, list)
                            }
                            else -> {
                                // Any code other than the four handled ones is treated as an
                                // update.
                                Log.d(TAG, "Else event: ${messages.first}")
                                updateMessages(messages.second, list)
                            }
                        }
                        // Because list itself is emitted, replay(1) holds the live list.
                        // autoConnect(0) connects as soon as the provider is built, so the
                        // database streams are subscribed at once and each new subscriber
                        // immediately receives the latest list.
                        list
                    }
                    .mergeWith(sourceOfManuallyChangedList) // if something manually change list
                    .replay(1)
                    .autoConnect(0)

    /**
     * Every stream and lookup goes through the controller's im data on each call rather than
     * through a stored reference.
     */
    private fun getImData() =
            Controllers
                    .get()
                    .im
                    .imData

    private fun getChatApi(): IChatApi =
            Controllers.get().im.chatApi

    /**
     * Reload size is the number of items in list whose msgType is not 5, but at least 50. With 120
     * such items a reload fetches 120 from offset 0, keeping the depth already paged in; with 10
     * it fetches 50.
     */
    @Synchronized
    private fun numberOfLoadedMessages() =
            Math.max(list.filter { it.msgType != 5 }.size, 50)

    /**
     * Remove data from list
     */
    fun clean() {
        // Resetting conversationId makes setVisibleMessages return early until a conversation is
        // set again.
        Log.d(TAG, "Clean")
        conversationId = -1
        clearSelection()
        cleanData()
    }

    /**
     * Remove data from list
     */
    private fun cleanData() {
        Log.d(TAG, "CleanData")

        list.clear()
        // The empty NEW_LIST_EVENT passes through source, so subscribers receive the emptied list.
        sourceOfNewConversation.onNext(Pair(NEW_LIST_EVENT, ArrayList()))
    }

    /**
     * Always clears the selection and reloads, even when the same id and kind are passed again;
     * hardwiredSession is assigned only after the reload has been queued on a background thread.
     */
    fun setImConversationData(id: Long, hardwiredSession: Boolean, isChatRoom: Boolean) {
        Log.d(TAG, "Set Im Conversation: oldId: $conversationId, new id: $id")
        if (this.conversationId != id || this.isChatRoom != isChatRoom) {
            this.conversationId = id
            this.isChatRoom = isChatRoom
        }
        clearSelection()
        reloadConversationMessages()
        this.hardwiredSession = hardwiredSession
    }


    @SuppressLint("CheckResult")
    private fun reloadConversationMessages() {
        // loading and onListLoading are set on the calling thread before the background work is
        // queued.
        loading.set(true)
        callback.onListLoading()
        ThreadExecutors
            .scheduleLightWork {
                // Fetches, from offset 0, the count given by numberOfLoadedMessages for whichever
                // kind of conversation is selected when the work runs.
                val newList = if (isChatRoom) {
                    // Load first set of messages for chat room
                    roomDbListToUIList(
                        getImData()
                            .chatRoomRepo
                            .getNMessageWithOffsetForChat(
                                conversationId,
                                0,
                                numberOfLoadedMessages()
                            )
                    )
                } else {
                    // Load first set of messages for conversation
                    dbListToUIList(
                        getImData()
                            .getNMessageWithOffsetForConversation(
                                conversationId,
                                0,
                                numberOfLoadedMessages()
                            )
                    )
                }
                sourceOfNewConversation.onNext(Pair(NEW_LIST_EVENT, newList))
                loading.set(false)
                // onListLoaded gets the fetched count, which includes entries the add step drops
                // as deleted and leaves out the date dividers it inserts.
                callback.onListLoaded(newList.size)
            }
    }

    @SuppressLint("CheckResult")
    fun loadMoreMessages() {
        // Unlike a reload, this neither sets loading nor notifies callback. The next 50 messages
        // start at calculateOffset(), so with 80 counted items it asks for 50 messages at offset
        // 80.
        ThreadExecutors
                .scheduleLightWork {
                    val newList = if (isChatRoom) {
                        // Load next set of messages for chat room
                        roomDbListToUIList(
                                getImData()
                                        .chatRoomRepo
                                        .getNMessageWithOffsetForChat(
                                                conversationId,
                                                calculateOffset(),
                                                50
                                        )
                        )
                    } else {
                        // Load next set of messages for conversation
                        dbListToUIList(
                                getImData()
                                        .getNMessageWithOffsetForConversation(
                                                conversationId,
                                                calculateOffset(),
                                                50
                                        )
                        )
                    }
                    sourceOfLoadedMoreMessages.onNext(Pair(MESSAGES_ADDED_EVENT, newList))
                }
    }


    /**
     * Linear scan that returns the index of the first item whose id equals messageId, or -1 when
     * none matches.
     */
    private fun getMessagePosition(messageList: MutableList<MessageListItemData>, messageId: Long): Int {
        return messageList
                .mapIndexed { index, message ->
                    Pair(index, (messageId == message.id))
                }
                .find { it.second }
                ?.first ?: -1
    }


    /**
     * Inserts message where calculateMessagePosition places it, appending when that position is
     * -1, and skips the insert when an item with the same id already sits at the matching slot.
     * The returned index is the computed position, so -1 means appended.
     */
    private fun addMessageToTheList(messageList: MutableList<MessageListItemData>, message: MessageListItemData): Pair<MessageListItemData, Int> {
        val messagePosition = calculateMessagePosition(messageList, message)
        // messagePosition.first -> no need to add - already exist
        if (!messagePosition.first) {
            if (messagePosition.second == -1) {
                messageList.add(message)
            } else {
                messageList.add(messagePosition.second, message)
            }
        }
        return Pair(message, messagePosition.second)
    }

    /**
     * Deleted items are skipped; the others are inserted in order and their local midnight times
     * collected. Then one date divider for each distinct day is inserted in order, only when no
     * item in outputList already has that midnight value as its id. addedList holds every
     * non-deleted input, including ones that were already present.
     */
    @Synchronized
    private fun addMessagesToList(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>): ArrayList<MessageListItemData> {
        val daysSet = HashSet<Long>()
        val addedList = arrayListOf<MessageListItemData>()

        inputList
                .filter { !it.deleted } // filter deleted
                .map {
                    val item = addMessageToTheList(outputList, it)

                    addedList.add(it)
                    daysSet.add(ImpsUtils.getLocalMidnightTime(it.time))

                    item
                }

        daysSet
                .filter { getMessagePosition(outputList, it) == -1 }
                .map { MessageListItemData.buildDateDivider(it, mContext) }
                .map {
                    addMessageToTheList(outputList, it)
                }

        return addedList
    }

    @Synchronized
    private fun removeMessagesFromList(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>) {
        inputList
                .forEach { message ->
                    val messagePosition = getMessagePosition(outputList, message.id)
                    if (messagePosition > 0) {
                        outputList.removeAt(messagePosition)
                    }
                    if (selectedIms.contains(message.id)) {
                        selectedIms.remove(message.id)
                    }
                }
    }

    @Synchronized
    private fun updateMessages(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>) {
        inputList
                .map { Pair(it, getMessagePosition(outputList, it.id)) }
                .filter { it.second > 0 }
                .forEach {
                    val newItem = it.first
                    val position = it.second
                    val oldItem = outputList.removeAt(position)
                    newItem.oldMessage = oldItem
                    newItem.oldMessage?.let { old -> newItem.selected = old.selected }
                    outputList.add(position, newItem)
                }
    }

    /**
     * Both converters build one list item per entry with mContext, on whichever thread delivers
     * the data.
     */
    private fun dbListToUIList(oldLIst: List<InstantMessageData>) =
            oldLIst.map { MessageListItemData(it, mContext) }

    private fun roomDbListToUIList(oldLIst: List<Message>) =
            oldLIst.map { MessageListItemData(it, mContext) }

    /**
     * @param messageList, entire list of element
     * @param message new element to check
     * return a value <Boolean, Int>
     * - 0 <Boolean> - true if a message with the same id is already on the list
     * - 1 <Int> - index where the message belongs, -1 for the end of the list
     */
    private fun calculateMessagePosition(messageList: MutableList<MessageListItemData>, message: MessageListItemData): Pair<Boolean, Int> {
        // Binary search over a list kept ascending by MessageListItemData.compareTo. With items
        // a<b<c<d and b<m<c: index 0 and last 3 give mid 1, compare>0, so index becomes 2; mid 2
        // gives compare<0, so last becomes 1. The loop ends and m goes to index 2, before c.
        var scheduleTo = 0
        if (messageList.isEmpty())
            return Pair(false, scheduleTo)
        if (message.compareTo(messageList[messageList.size - 1]) > 0) {
            scheduleTo = -1  // -1 message should be at the end of the list
            return Pair(false, scheduleTo)
        } else {
            var lastIndex = messageList.size - 1
            var index = 0
            while (index <= lastIndex) {
                val midIndex = (lastIndex + index) / 2
                val mid = messageList[midIndex]
                val compare = message.compareTo(mid)
                if (compare > 0) {
                    index = midIndex + 1
                } else if (compare < 0) {
                    lastIndex = midIndex - 1
                } else {
                    scheduleTo = midIndex
                    // An equal comparison counts as a duplicate only when the ids also match;
                    // otherwise the new item is placed at midIndex, in front of the equal item.
                    return Pair(messageList[midIndex].id == message.id, scheduleTo)
                }
            }
            scheduleTo = lastIndex + 1
        }

        return Pair(false, scheduleTo)
    }

    /**
     * Callback event when user select message - it display callback to view
     */
    @Synchronized
    fun toggleSelection(id: Long) {
        // Ids not present in list are ignored with no emission; otherwise the manual subject
        // pushes list so subscribers redraw the changed flag.
        val selected = list.firstOrNull { it.id == id }
        selected?.let {
            val newState = !it.selected
            it.selected = newState
            if (newState) {
                selectedIms.add(id)
            } else {
                selectedIms.remove(id)
            }
            sourceOfManuallyChangedList.onNext(list)
        }
    }

    /**
     * Callback event where list of selected messages arrive
     */
    fun setSelectedIms(ids: LongArray) {
        // Each id found in list is flagged and added to selectedIms, while ids not in list are
        // skipped. Nothing is unselected first, and a single emission follows all changes.
        ids.forEach { id ->
            val selected = list.firstOrNull { it.id == id }
            selected?.let {
                it.selected = true
                selectedIms.add(id)
            }
        }
        sourceOfManuallyChangedList.onNext(list)
    }

    /**
     * Return if message with id is selected
     */
    fun isSelected(id: Long): Boolean {
        // Reads the item's own flag, so an id no longer in list reports false even if selectedIms
        // still holds it.
        val selected = list.firstOrNull { it.id == id }
        return selected?.selected ?: false
    }

    /**
     * Clean up all selected messages
     */
    fun clearSelection() {
        // Emits even when nothing was selected, so clean and setImConversationData always push the
        // list once before reloading.
        list.forEach { it.selected = false }
        selectedIms.clear()
        sourceOfManuallyChangedList.onNext(list)
    }

    /**
     * Return number of selected messages
     */
    val selectedMessagesCount: Int
        get() = selectedIms.size

    /**
     * Callback with visible messages
     */
    fun setVisibleMessages(firstVisibleItemPosition: Int, lastVisibleItemPosition: Int) {
        val listSize = list.size
        if (listSize <= 0 || conversationId == -1L) return

        // mark all as read as we are at the bottom of list
        if (lastVisibleItemPosition >= listSize - 1) {
            // When the last visible position reaches the final index, the whole chat room or
            // conversation is marked read in one call and no per-item work is done. For example,
            // with 30 items and lastVisibleItemPosition 29 this branch runs.
            if (isChatRoom) {
                getImData().chatRoomRepo.markReadChatRoom(conversationId)
            } else {
                getImData().markMessagesRead(conversationId)
            }
            return
        } else {
            val lRead = ArrayList<InstantMessageData>()
            // Any position outside 0 until list.size ends the call without marking anything.
            if (firstVisibleItemPosition < 0 || lastVisibleItemPosition < 0 || list.size <= firstVisibleItemPosition || list.size <= lastVisibleItemPosition) {
                return
            }
            for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
                val messageModel = list[i]
                // Unread items, or file transfers still unread, are looked up by id in the
                // conversation store, marked with markRead and collected; ids with no stored
                // message are skipped.
                if (!messageModel.isRead || isFileTransferUnread(messageModel)) {
                    val msg = getImData().getMessageById(list.get(i).id)
                    msg?.let {
                        markRead(it)
                        lRead.add(it)
                    }
                }
            }
            // The bulk read update is sent only for ordinary conversations; in a chat room the
            // collected messages are only marked on the fetched objects.
            if (lRead.isNotEmpty() && !isChatRoom) {
                getImData().markMessagesRead(lRead)
            }
        }
    }

    @Synchronized
    private fun calculateOffset() =
        list.count {
            it.msgType != 5
        }

    @SuppressLint("CheckResult")
    fun accept(messageListItemData: MessageListItemData) {
        // The lookup and the API call both run on a background thread, so the caller never waits
        // on storage.
        ThreadExecutors.scheduleLightWork {
            val messageById = getImData().getMessageById(messageListItemData.id)
            getChatApi().acceptMessage(messageById)
        }
    }

    @SuppressLint("CheckResult")
    fun reject(messageListItemData: MessageListItemData) {
        ThreadExecutors.scheduleLightWork {
            val messageById = getImData().getMessageById(messageListItemData.id)
            getChatApi().rejectMessage(messageById)
        }
    }

    /**
     * Unlike accept and reject, retry skips the API call when no stored message has that id.
     */
    fun retry(messageListItemData: MessageListItemData) {
        ThreadExecutors.scheduleLightWork {
            val messageById = getImData().getMessageById(messageListItemData.id)
            if (messageById != null) {
                getChatApi().retryTransfer(messageById)
            }
        }
    }

    fun isEmpty() = list.isEmpty()

    @SuppressLint("CheckResult")
    fun incomingFileIsNotImage(messageListItemData: MessageListItemData) {
        // Returns at once when the item's status is 785; otherwise the stored message is fetched
        // in the background and passed to the chat API.
        if (messageListItemData.status == 785) {
            return
        }

        ThreadExecutors.scheduleLightWork {
            val messageById = getImData().getMessageById(messageListItemData.id)
            getChatApi().incomingFileIsNotImage(messageById)
        }
    }

    @SuppressLint("CheckResult")
    fun incomingFileIsImage(messageListItemData: MessageListItemData) {
        // Works like incomingFileIsNotImage, with status 1041 as the value that skips the call.
        if (messageListItemData.status == 1041) {
            return
        }

        ThreadExecutors.scheduleLightWork {
            val messageById = getImData().getMessageById(messageListItemData.id)
            getChatApi().incomingFileIsImage(messageById)
        }
    }

    fun hasTransferMessagesInSelection(): Boolean {
        // Reads each selected id from the conversation store, so selected ids with no stored
        // message never count as transfers.
        return getSelectedMessages().any { isTransfer(it) }
    }

    fun deleteSelectedMessages() {
        // Chat room deletes run on a background thread; ordinary conversation deletes, including
        // the lookups for each id, run on the caller's thread.
        if (isChatRoom) {
            ThreadExecutors.scheduleLightWork { getImData().chatRoomRepo.deleteMessages(getSelectedChatRoomMessages()) }
        } else getImData().removeBulkMessages(getSelectedMessages())
    }

    /**
     * Builds the messages in selectedIms order from the conversation store, skipping ids that
     * return null.
     */
    private fun getSelectedMessages(): MutableList<InstantMessageData> {
        val lMessages = mutableListOf<InstantMessageData>()
        selectedIms
                .forEach {
                    getImData().getMessageById(it)?.let { it1 -> lMessages.add(it1) }
                }
        return lMessages
    }

    val selectedFileTransferMessages: MutableList<InstantMessageData> get() =
            getSelectedMessages().filter { isTransfer(it) }.toCollection(mutableListOf())

    private fun getSelectedNonFileTransferMessages(): MutableList<InstantMessageData> =
            getSelectedMessages().filter { !isTransfer(it) }.toCollection(mutableListOf())

    /**
     * Chat room counterpart of getSelectedMessages, reading from chatRoomRepo and skipping ids
     * that return null.
     */
    private fun getSelectedChatRoomMessages(): MutableList<Message> {
        val lMessages = kotlin.collections.mutableListOf<Message>()
        selectedIms
                .forEach {
                    getImData().chatRoomRepo.getMessageById(it)?.let { it1 -> lMessages.add(it1) }
                }
        return lMessages
    }

    val selectedMessagesAsString: String get() {
        // Chat rooms join the text of every selected message; ordinary conversations leave out
        // file transfers and join the message field, one per line.
        if (isChatRoom) {
            return getSelectedChatRoomMessages().joinToString("\n") { it.text }
        }
        return getSelectedNonFileTransferMessages().joinToString("\n") { it.message }
    }

    /**
     * Event codes tag each pair entering source; NEW_LIST_EVENT is the only one that clears list
     * before adding.
     */
    companion object {
        private const val MESSAGES_ADDED_EVENT = 1
        private const val MESSAGES_REMOVED_EVENT = 2
        private const val MESSAGES_UPDATED_EVENT = 3
        private const val NEW_LIST_EVENT = 0
        private const val TAG = "RxInstantMessageDataProvider"
        private const val ARTICLE_EXTRACTOR_CACHE_SIZE = 50
    }
}
