/*
 * Builds the rows of the conversation list from IImData, with filterType choosing between chat
 * rooms, IM conversations and SMS conversations. provideFullDataSet loads each row synchronously,
 * blocking on the chat room repository queries, and attaches an unread count to each row. For SMS
 * conversations it also starts an asynchronous contact lookup by number. When that lookup finishes
 * on the main thread, it updates the row's name and photo in place and tells the listener to
 * redraw. Changing filterType rebuilds the set through refilter, and search queries do not narrow
 * it.
 */
package com.lanvino.voip.ui.main.im

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.IImData
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.common.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ConversationListDataProvider(val imData: IImData, val context: Context) : AbstractFilterableListDataProvider<ConversationListItemData>(), OnParticipantMatchedListener {

    private val disposables = CompositeDisposable()

    /**
     * Marker for the filterType setter parameter; with SOURCE retention it is not kept at run
     * time.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ImFilterType

    companion object {
        /**
         * In provideFullDataSet, only 2 selects chat rooms and only 0 selects IM, so any other
         * value, such as 1 or 5, loads SMS conversations.
         */
        const val FILTER_TYPE_IM = 0
        const val FILTER_TYPE_SMS = 1
        const val FILTER_TYPE_CHAT_ROOM = 2

        const val TAG = "ConversationListDataProvider"
    }

    /**
     * The setter calls refilter only on a real change, so setting 1 twice rebuilds the list once;
     * the default 0 shows IM conversations.
     */
    var filterType: Int = 0
        set(@ImFilterType value) {
            if (field != value) {
                field = value
                refilter()
            }
        }

    /**
     * Rows waiting for a participant match, keyed by matcher key; onParticipantMatched updates
     * only the row stored under the match's key.
     */
    private val mPendingMatch = HashMap<MatcherKey, ConversationListItemData>()

    override fun provideFullDataSet(): List<ConversationListItemData> {
        val dataList = ArrayList<ConversationListItemData>()
        if (filterType == FILTER_TYPE_CHAT_ROOM) {
            // blockingGet holds the calling thread until the repository answers, and each room
            // adds one more blocking unread-count query, so 10 rooms cost 11 queries.
            val chatRooms = imData.chatRoomRepo.allChatRooms.blockingGet()
            chatRooms.forEach { chatRoom ->
                val conversationListItemData = ConversationListItemData(context, chatRoom)
                val noOfUnreadMsgs = imData.chatRoomRepo.getNumberOfUnreadMessagesForChatRoom(conversationListItemData.id).blockingGet()
                conversationListItemData.noOfUnreadMsgs = noOfUnreadMsgs
                dataList.add(conversationListItemData)
            }
        } else {
            val conversationDataSet = if (filterType == FILTER_TYPE_IM) imData.allImConversationsByModTime else imData.allSmsConversationsByModTime

            for (conv in conversationDataSet) {
                val dataItem = ConversationListItemData(context, conv)

                // The row is added before the lookup completes; the lookup later updates this same
                // object and triggers a redraw.
                if (conv.isSMSType) {
                    val imAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(conv.participants)
                    findContactByNumberAsync(dataItem, imAddress)
                }

                // Every conversation must have a non-null id here, or the !! throws
                // NullPointerException and the whole load fails.
                dataItem.noOfUnreadMsgs = imData.getNumberOfUnreadMessagesForConversation(conv.id!!)

                // Don't show conversation that does not have a last message
                if (!TextUtils.isEmpty(dataItem.lastMessageDate))
                    dataList.add(dataItem)
            }
        }

        return dataList
    }

    /**
     * The query is ignored, so the full set passes through unchanged.
     */
    override fun provideFilteredDataSet(fullDataSet: List<ConversationListItemData>, query: String): List<ConversationListItemData> {
        return fullDataSet
    }

    override fun onParticipantMatched(matched: ParticipantMatch) {
        Log.d(TAG, "onParticipantMatched: ")

        mPendingMatch[matched.key]?.let {
            it.updateDisplayData(matched.displayName, matched.photo)
            it.isContactMatched = true
            // Rows are updated in place, so the listener is only told to reload, with the current
            // empty state.
            mDataProviderListener.onDataLoaded(isEmpty)
        }
    }

    private fun findContactByNumberAsync(conversationListItemData: ConversationListItemData?, number: String) {
        val contactsApi = Controllers.get().contacts.contactsApi

        // subscribeOn runs the lookup and the blocking photo fetch in map on the io thread. A
        // number with no contact completes empty and changes nothing. Errors are only logged.
        val disposable = contactsApi.getContact().byNumber(number).asMaybe()
                .map { contact -> Pair(contact, contact.getPhotoAsMaybe(context).blockingGet()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { (contact, photo) ->
                    conversationListItemData?.let {
                        // The photo was fetched with the contact, on the io thread, before the
                        // listener is notified.
                        it.updateDisplayData(contact.displayName, photo)
                        it.isContactMatched = true
                        mDataProviderListener.onDataLoaded(isEmpty)
                    }
                }, Consumer<Throwable> { throwable ->
                    Log.d(TAG, "findContactByNumberAsync: " + throwable.message)
                })
    }

}
