/*
 * Backs the join-rooms screen. It owns the filterable room data provider, turns the provider's
 * callbacks into DATA_LOADING and DATA_LOADED presenter events, and refilters whenever the server
 * room list changes. filterBy forwards search text. joinSelectedRooms asks the chat room API to
 * join the chosen rooms and then emits GO_UP or GO_TO for navigation. All Rx subscriptions go into
 * one CompositeDisposable, which onDestroy disposes.
 */
package com.lanvino.voip.ui.main.im.chatroom

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.IAccountsFilter
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.voip.R

import io.reactivex.disposables.CompositeDisposable

class JoinRoomPresenter : AbstractPresenter() {
    val settings: Settings
        get() = Settings.get(context)

    var disposable = CompositeDisposable()

    var title: String = getString(R.string.tJoinRooms)

    val dataProvider = JoinRoomsDataProvider(Controllers.get().im.imData.chatRoomRepo)

    init {

        // The emitted list itself is not used; refilter re-reads the repository so the shown list
        // follows the server.
        disposable.add(Controllers.get().im.imData.chatRoomRepo.onServerRoomListChangedObservable.subscribe({ roomList ->
            dataProvider.refilter()
        },{}))

        dataProvider.attachListener(object : IFilterableDataProvider.DataProviderListener {
            override fun onDataLoading() {
                firePresenterEvent(Events.DATA_LOADING)
            }

            override fun onDataLoaded(isEmpty: Boolean) {
                // isEmpty is passed along so the view can choose between the list and an empty
                // state.
                firePresenterEvent(Events.DATA_LOADED, isEmpty)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the room-list subscription and any pending wait for a joined room.
        disposable.dispose()
    }

    fun filterBy(searchString: String?) {
        dataProvider.filter(searchString)
    }

    fun joinSelectedRooms(selectedRooms: List<String>) {

        // join to selected rooms

        val accountsCtrl = Controllers.get().accounts
        val xmpp = Controllers.get().im
        // Only the first XMPP account is used. If there is none, or it yields no XMPP account
        // object, nothing is joined and no event fires.
        accountsCtrl.getAccounts(IAccountsFilter.XMPP).firstOrNull()?.let { account ->
            xmpp.chatApi.getXmppAccount(account)?.let { xmppAccount ->
                xmpp.chatApi.chatRoomApi.joinRooms(selectedRooms, xmppAccount)
                // With more than one room, or with none, there is no single room to open, so the
                // screen just goes back.
                if (selectedRooms.size != 1) {
                    firePresenterEvent(Events.GO_UP)
                }
                else {
                    // For exactly one room, it waits only for the next room-added emission. A list
                    // [r] fires GO_TO with r.id, while an empty list or an error goes back.
                    disposable.add(Controllers.get().im.imData.chatRoomRepo.onRoomAddedObservable
                            .firstOrError()
                            .subscribe({
                                if (it.isNotEmpty()) {
                                    firePresenterEvent(Events.GO_TO, it[0].id)
                                }
                                else {
                                    firePresenterEvent(Events.GO_UP)
                                }
                            },{
                                firePresenterEvent(Events.GO_UP)
                            }))
                }
            }
        }
    }

    var waitingForRoomCreation: String = ""

    enum class Events : IPresenterEventTypeEnum {

        DATA_LOADED, DATA_LOADING,

        GO_UP, GO_TO;

        /**
         * Each constant serves as its own event type.
         */
        override fun getType(): IPresenterEventTypeEnum = this
    }
}
