/*
 * Shows the server chat rooms the user can select and join, with settings, data provider and title
 * taken from JoinRoomPresenter. Presenter events drive the view: DATA_LOADING swaps the list for a
 * loading message, DATA_LOADED shows either an empty-list message or the refreshed list, GO_UP
 * goes back and GO_TO opens a conversation for a room id. The search view forwards queries to the
 * presenter's filterBy, and the add menu item hands the selected room ids to joinSelectedRooms.
 * Adapter selection and scroll position are written to the state bundle and read back on creation.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.join_room_screen)
@Menu(R.menu.join_room_menu)
class JoinRoomScreen : AbstractScreen<JoinRoomPresenter>(), OnRecyclerItemClickListener {

    companion object {
        private val TAG = "JoinRoomScreen"

        private val ADAPTER_STATE = "ADAPTER_STATE"
        private val KEY_LINEAR_LAYOUT_STATE = "LINEAR_LAYOUT_STATE"
    }

    @Inject(id = R.id.join_room_screen_recycler_view)
    private lateinit var mList: RecyclerView
    @Inject(id = R.id.join_room_screen_search_view, col = false)
    private lateinit var mSearchView: CustomSearchView
    @Inject(id = R.id.join_room_screen_info)
    private lateinit var mInfo: TextView
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private lateinit var mAdapter: JoinRoomAdapter

    override fun getPresenterClass(): Class<out JoinRoomPresenter> {
        return JoinRoomPresenter::class.java
    }

    /**
     * The cast assumes every event comes from JoinRoomPresenter.Events; an event typed by another
     * enum would throw here.
     */
    override fun onPresenterEvent(event: IPresenterEvent<out Enum<*>, *>) {
        val eventType = event.type as JoinRoomPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + eventType.name)

        when (eventType) {
            JoinRoomPresenter.Events.DATA_LOADED -> {
                // The data is read as a flag: true means the room list is empty, so the info text
                // replaces the list; false shows the list and refreshes the adapter; null data
                // changes nothing on screen.
                if (event.getData() != null) {
                    if (event.getData() as Boolean) {
                        mList.setVisibility(View.GONE)
                        mInfo.setVisibility(View.VISIBLE)
                        mInfo.setText(getString(R.string.tEmptyRoomList))
                    } else {
                        mList.setVisibility(View.VISIBLE)
                        mInfo.setVisibility(View.GONE)
                        mAdapter.notifyDataChanged()
                    }
                }
            }

            JoinRoomPresenter.Events.DATA_LOADING -> {
                mList.setVisibility(View.GONE)
                mInfo.setVisibility(View.VISIBLE)
                mInfo.setText(getString(R.string.tLoading))
            }

            JoinRoomPresenter.Events.GO_UP -> mCoordinator.flow().goUp()

            JoinRoomPresenter.Events.GO_TO -> {
                val b = Bundle(1)
                // The room id reaches the conversation screen under the "CHAT_ROOM" key; the event
                // data must be a Long, or the cast throws.
                b.putLong("CHAT_ROOM", event.getData() as Long)
                mCoordinator.flow().withBundle(b).goTo(EScreenList.CONVERSATION)
            }

            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subscribing before the filterBy call below lets any events that call raises reach this
        // screen.
        getPresenter().subscribe(this)

        mLinearLayoutManager = LinearLayoutManager(getActivity())
        mList.setLayoutManager(mLinearLayoutManager)
        val settings: Settings = getPresenter().settings
        val provider = getPresenter().dataProvider
        mAdapter = JoinRoomAdapter(settings, mList, provider)
        (mAdapter as AbstractMultiSelectRecyclerAdapter<*, *>).setSelectionMode(2)
        mAdapter.setOnItemClickListener(this)
        mList.setAdapter(mAdapter)

        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(query: String?) {
                getPresenter().filterBy(query)
            }

            override fun onClear() {
                getPresenter().filterBy("")
            }

            override fun onOpened() {

            }

            override fun onClosed() {

            }
        })
        // An interval of 0 sets no delay on the search view between typing and a searchFor call.
        mSearchView.setDelayedSearchInterval(0)
        mSearchView.setCleanSearchOnClose(true)
        // The first load on creation uses the same empty query that onClear sends to reset the
        // filter.
        getPresenter().filterBy("")

        // Must run after the adapter and layout manager are created, because both receive the
        // saved state; a null bundle on first creation is skipped.
        restoreState(savedInstanceState)
    }

    fun restoreState(stateBundle: Bundle?) {
        if (stateBundle != null) {
            val adapterState = stateBundle.getBundle(ADAPTER_STATE)
            if (adapterState != null) {
                mAdapter.restoreState(adapterState)
            }
            val layoutState = stateBundle.getParcelable<Parcelable>(KEY_LINEAR_LAYOUT_STATE)
            if (layoutState != null) {
                mLinearLayoutManager.onRestoreInstanceState(layoutState)
            }
        }
    }

    override fun onDestroy(destroying: Boolean) {
        // The presenter is dropped before the superclass teardown, so no later events reach this
        // screen.
        getPresenter().unsubscribe()
        super.onDestroy(destroying)
    }

    override fun onStop(stopping: Boolean) {
        // The search view is closed and its handler detached only when stopping is true, so no
        // further queries reach the presenter.
        if (stopping) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
        super.onStop(stopping)
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // These keys must match the ones restoreState reads, or the saved selection and scroll
        // position are lost.
        stateBundle.putBundle(ADAPTER_STATE, mAdapter.saveState())
        stateBundle.putParcelable(KEY_LINEAR_LAYOUT_STATE, mLinearLayoutManager.onSaveInstanceState())
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause(pausing: Boolean) {
        super.onPause(pausing)
    }

    override fun getTitle(): String? {
        return getPresenter().title
    }

    /**
     * Search returns true to consume the click; the add item passes the selected ids as a list and
     * then falls through to the superclass handler.
     */
    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            R.id.join_room_mi_search -> {
                mSearchView.open()
                return true
            }

            R.id.join_room_mi_add -> {
                getPresenter().joinSelectedRooms(mAdapter.getSelectedIds().toList())
            }
        }
        return super.onMenuItemClick(menuItem)
    }

    override fun onItemClick(item: View?, position: Int) {
    }
}
