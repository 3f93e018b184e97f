/*
 * Supplies the XMPP buddies that can still be added to a chat room and narrows them by a typed
 * query. The full set comes from the buddy controller with the current online-status filter, minus
 * any buddy whose id is already present. Query filtering then keeps buddies whose first or last
 * name words match every query word by prefix. Changing either the online filter or the present
 * ids calls refilter, so the shown list is rebuilt.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.Buddy.EBuddyType
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents.EBuddyFilterType
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents.EBuddyGroupType
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.util.Log

class ChatRoomMembersPickerProvider : AbstractFilterableListDataProvider<Buddy>() {

    var onlineStatus: EBuddyFilterType = EBuddyFilterType.ALL
        set(value) {
            // REQUESTS is rejected with IllegalArgumentException before anything is stored, so the
            // old filter stays in place and no refilter happens.
            if (EBuddyFilterType.REQUESTS == value) {
                throw IllegalArgumentException("Requests are not supported! They shouldn't even be a part of EBuddyFilterType!")
            }
            field = value
            refilter()
        }

    private var mAlreadyPresentBuddyIds: Set<String> = emptySet()

    override fun provideFullDataSet(): MutableList<Buddy> {
        val fullDataSet = Controllers.get().buddy.getListOfBuddies(EBuddyType.XMPP, EBuddyGroupType.ALL, onlineStatus)

        // Removing through the iterator edits the list in place; removing inside a for-each loop
        // would throw ConcurrentModificationException.
        val iterator = fullDataSet.iterator()
        while (iterator.hasNext()) {
            val buddy = iterator.next()
            if (mAlreadyPresentBuddyIds.contains(buddy.uniqueIdentifier)) {
                iterator.remove()
            }
        }

        return fullDataSet
    }

    override fun provideFilteredDataSet(fullDataSet: MutableList<Buddy>, query: String): List<Buddy> {
        val filteredDataSet = mutableListOf<Buddy>()

        for (buddy in fullDataSet) {
            if (buddy.isMatching(query)) {
                filteredDataSet.add(buddy)
            }
        }

        return filteredDataSet
    }

    private fun Buddy.isMatching(query: String): Boolean {
        val nameTokens = nameTokens
        // Each query word must be a prefix of some name word, so "jo sm" matches John Smith and
        // "jo x" does not. An empty query yields no tokens, and all() on an empty list is true, so
        // every buddy matches.
        return query.getQueryTokens().all { queryToken -> nameTokens.any { nameToken -> nameToken.startsWith(queryToken) } }
    }

    private val Buddy.nameTokens: List<String>
        get() = firstName.tokenize() + lastName.tokenize()

    private fun String.getQueryTokens(): List<String> {
        return this.tokenize()
    }

    private fun String.tokenize() : List<String> {
        // Lowercasing makes matching case-insensitive. dropLastWhile removes the empty string that
        // a trailing space or an empty input leaves at the end.
        return toLowerCase().split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
    }

    /**
     * Logs only when the client config is in debug mode, tagged with the class name plus "-DEBUG".
     */
    private fun debug(msg: String) {
        val clientConfig = ClientConfig.get()
        if (clientConfig.isDebugMode) {
            Log.d(javaClass.simpleName + "-DEBUG", msg)
        }
    }

    /**
     * The set is replaced, not merged, and refilter then drops the listed buddies from the full
     * data set.
     */
    fun setAlreadyPresentBuddyIds(alreadyPresentBuddyIds: Set<String>) {
        this.mAlreadyPresentBuddyIds = alreadyPresentBuddyIds
        refilter()
    }
}
