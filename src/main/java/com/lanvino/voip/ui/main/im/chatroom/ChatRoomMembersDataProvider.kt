/*
 * Supplies a chat room's members to the list. From all the controller's buddies it keeps the XMPP
 * buddies whose key is in the set given to setBuddyKeys. It sorts them by the sort order fixed at
 * construction and caches the result until the key set changes.
 */
package com.lanvino.voip.ui.main.im.chatroom

import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher

class ChatRoomMembersDataProvider(
        private val buddyController: IBuddyCtrlEvents,
        private val contactsSortBy: ContactsSortBy) :
        AbstractFilterableListDataProvider<Buddy>() {

    private var buddyKeys : Set<String> = setOf()
    private var fullDataSet: MutableList<Buddy>? = null

    /**
     * A different key set drops the cache; an equal set keeps it. refilter runs in both cases.
     */
    fun setBuddyKeys(buddyKeys: Set<String>) {
        if (buddyKeys != this.buddyKeys) {
            this.fullDataSet = null
            this.buddyKeys = buddyKeys
        }

        refilter()
    }

    /**
     * Before any keys are set, the key set is empty, so an empty list is built and cached.
     */
    override fun provideFullDataSet(): MutableList<Buddy> {
        if (fullDataSet == null) {
            fullDataSet = buddyController
                    .getAllBuddies()
                    .filter { it.buddyType == Buddy.EBuddyType.XMPP }
                    .filter { buddyKeys.contains(BuddyKeyUtils.getNewBuddyKey(it)) }
                    .sortedWith(BuddyComparator(contactsSortBy)).toMutableList()
        }

        return fullDataSet!!
    }

    override fun provideFilteredDataSet(fullDataSet: MutableList<Buddy>, query: String): MutableList<Buddy> {

        val matcher = FilterQueryMatcher(query)

        // Only first and last names are matched against the query.
        return fullDataSet.filter {
            matcher.isMatch(
                    it.firstName, it.lastName
            )
        }.toMutableList()
    }
}
