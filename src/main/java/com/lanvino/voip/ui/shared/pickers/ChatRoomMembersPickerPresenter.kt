/*
 * Lets the user pick buddies to add to a chat room, using a ChatRoomMembersPickerProvider that
 * holds the buddy list and its filters. While subscribed, it listens to buddy and network events.
 * List updates and network connects or disconnects trigger a refilter. Presence changes either
 * refilter (when only online buddies are shown) or fire PRESENCE_CHANGED with the row index.
 * Callers set the online filter and the ids already in the room through this presenter, which
 * passes them on to the provider. It also works out from a Bundle how many more participants may
 * be picked.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.support.annotation.MainThread

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents.EBuddyFilterType
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter

/**
 * Presenter for picking the members of a chat room from the buddy list.
 */
class ChatRoomMembersPickerPresenter : AbstractAdvancedPickerPresenter<Buddy>() {

    private val mNetworkModule: NetworkModule = BriaGraph.networkModule
    private val mBuddyCtrlObserver = BuddyCtrlObserver()
    private val mNetworkObserver = NetworkObserver()

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        // Observers are attached here and detached in onUnsubscribe, so they react only while
        // subscribed; keeping the two calls paired stops them firing twice or outliving the view.
        mObservables.buddy.attachObserver(mBuddyCtrlObserver)
        mNetworkModule.attachObserver(mNetworkObserver)
    }

    @MainThread
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mObservables.buddy.detachObserver(mBuddyCtrlObserver)
        mNetworkModule.detachObserver(mNetworkObserver)
    }

    override fun createDataProvider(): IFilterableDataProvider<Buddy>? {
        return ChatRoomMembersPickerProvider()
    }

    /**
     * The list is handed on unchanged, with no extra background work.
     */
    override fun processDataInBackground(data: MutableList<Buddy>): Any {
        return data
    }

    private fun getSpecificDataProvider(): ChatRoomMembersPickerProvider {
        // The cast holds only because createDataProvider returns a ChatRoomMembersPickerProvider;
        // changing that factory would make this throw ClassCastException.
        return dataProvider as ChatRoomMembersPickerProvider
    }

    fun setOnlineStatusFilter(onlineStatus: EBuddyFilterType) {
        getSpecificDataProvider().onlineStatus = onlineStatus
    }

    fun setMembers(fixedMembers: Set<String>) {
        getSpecificDataProvider().setAlreadyPresentBuddyIds(fixedMembers)
    }

    /**
     * An explicit "max" value wins. Otherwise the limit is 10 minus the number of "present" ids,
     * so 3 present ids give 7. A null Bundle, or one without a "present" list, gives 10.
     */
    fun calculateParticipantLimit(fixedMembers: Bundle?): Int {
        if (fixedMembers != null && fixedMembers.containsKey("max")) {
            return fixedMembers.getInt("max")
        } else {
            val ids = fixedMembers?.getStringArrayList("present")
            if (ids != null) {
                return 10 - ids.size
            }
        }

        // Default participant limit when no maximum is given
        return 10
    }

    fun isNetworkAvailable(): Boolean {
        return mNetworkModule.connectionType != INetworkObserver.ENetworkType.NONE
    }

    enum class ChatRoomMembersPickerPresenterEvents : IPresenterEventTypeEnum {
        NETWORK_CONNECTION_LOST,
        PRESENCE_CHANGED;

        override fun getType(): IPresenterEventTypeEnum = this
    }

    inner class BuddyCtrlObserver : IBuddyCtrlObserver {
        override fun onBuddyListUpdated() {
            refilter()
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            // With the online-only filter, a presence change can add or remove rows, so the whole
            // list is rebuilt. Otherwise the rows stay the same and only the matching indexes are
            // reported.
            if (getSpecificDataProvider().onlineStatus == EBuddyFilterType.ONLINE) {
                refilter()
            } else {
                // Scans every current item, and each row whose uniqueIdentifier matches gets its
                // own event carrying that index.
                for (i in 0 until dataProvider.itemsCount) {
                    val aBuddy = dataProvider.getItemAt(i) as Buddy
                    if (buddy.uniqueIdentifier == aBuddy.uniqueIdentifier) {
                        firePresenterEvent(ChatRoomMembersPickerPresenterEvents.PRESENCE_CHANGED, i)
                    }
                }
            }
        }

        override fun onBuddyFilterChanged(aBuddyFilterType: EBuddyFilterType?) {}
        override fun onSubscriptionRequest() {}
    }

    inner class NetworkObserver : INetworkObserver {
        /**
         * Both connecting and disconnecting rebuild the filtered list, so the view is refreshed
         * after any change in connectivity.
         */
        override fun onNetworkConnected(conType: INetworkObserver.ENetworkType?, cellType: INetworkObserver.EMobileType?) {
            refilter()
        }

        override fun onNetworkDisconnected() {
            refilter()
        }

        override fun onPhoneStateChanged(status: INetworkObserver.EPhoneMonitoring?) {}
    }
}
