/*
 * Shows a chat room's members in a RecyclerView that is backed by the presenter's data provider
 * and adapter state. onCreate subscribes to the presenter and picks a room id. It then initialises
 * the presenter with that id, builds the adapter from the presenter's fields and restores the
 * scroll position. onSaveState writes the layout state and room id back for the next creation.
 * Search text is forwarded to presenter.filterBy, and row actions reach ActionsHandlerImpl, which
 * passes them to the presenter or answers with a dialog.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import java.util.Random

import com.lanvino.common.controller.contacts.buddy.Buddy

@Layout(R.layout.chat_room_members_screen)
@Menu(R.menu.chat_room_members_menu)
class ChatRoomMembersScreen : AbstractScreen<ChatRoomMembersPresenter>() {

    private companion object {
        private const val TAG = "ChatRoomMembersScreen"
        private const val KEY_LINEAR_LAYOUT_STATE = "LINEAR_LAYOUT_STATE"
        /**
         * Bundle key for the room id: onSaveState writes it and onCreate reads it.
         */
        const val CHAT_ROOM_ID = "CHAT_ROOM_ID"
    }

    @Inject(R.id.chat_room_members_screen_recycler_view)
    private lateinit var mList: RecyclerView
    private lateinit var mLinearLayoutManager: LinearLayoutManager

    @Clickable
    @Inject(back = ESetting.ColorBrandDefault, id = R.id.chat_room_members_screen_add_member)
    private lateinit var mAddMember: FloatingActionButton

    @Inject(col = false, id = R.id.chat_room_members_screen_search_view)
    private lateinit var mSearchView: CustomSearchView

    private lateinit var mAdapter: ChatRoomMembersAdapter
    /**
     * Holds the id passed to presenter.init so that onSaveState can store it.
     */
    private var mChatRoomId: Long = 0

    override fun getPresenterClass(): Class<ChatRoomMembersPresenter> {
        return ChatRoomMembersPresenter::class.java
    }

    override fun getTitle(): String? {
        return presenter.title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.subscribe(this)
        // A random id is drawn only when there is no saved state. A saved bundle that lacks the
        // key gives 0, because Bundle.getLong defaults to 0.
        val chatRoomId = savedInstanceState?.getLong(CHAT_ROOM_ID) ?: Random().nextLong()
        mChatRoomId = chatRoomId
        // This must come before the adapter is built, because init may replace
        // presenter.adapterState, which the adapter takes below.
        presenter.init(chatRoomId)
        mLinearLayoutManager = LinearLayoutManager(activity)
        mList.layoutManager = mLinearLayoutManager
        mAdapter = ChatRoomMembersAdapter(presenter.settings, mList, ActionsHandlerImpl(), presenter.dataProvider, presenter.adapterState)
        mList.adapter = mAdapter

        // The layout state is restored only after the adapter is attached, so the restored scroll
        // position applies to the filled list.
        if (savedInstanceState != null) {
            val savedRecyclerLayoutState = savedInstanceState.getParcelable<Parcelable>(KEY_LINEAR_LAYOUT_STATE)
            if (savedRecyclerLayoutState != null) {
                mLinearLayoutManager.onRestoreInstanceState(savedRecyclerLayoutState)
            }
        }

        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(searchString: String?) {
                presenter.filterBy(searchString)
            }

            override fun onClear() {}
            override fun onOpened() {}
            override fun onClosed() {}
        })
        mSearchView.delayedSearchInterval = 0
        mSearchView.cleanSearchOnClose = true
    }

    override fun onDestroy(isFinishing: Boolean) {
        // Unsubscribing first means no presenter event arrives while the adapter is being cleaned
        // up.
        presenter.unsubscribe()
        mAdapter.cleanup()
        super.onDestroy(isFinishing)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
    }

    override fun onStop(isFinishing: Boolean) {
        // Only a finishing stop closes the search and detaches the handler, so no further filterBy
        // calls reach the presenter. A non-finishing stop keeps the search as it is.
        if (isFinishing) {
            mSearchView.close()
            mSearchView.eventHandler = null
        }
        super.onStop(isFinishing)
    }

    override fun onSaveState(inState: Bundle) {
        super.onSaveState(inState)
        // The RecyclerView scroll position is saved under KEY_LINEAR_LAYOUT_STATE and is read back
        // in onCreate.
        val recyclerViewState = mLinearLayoutManager.onSaveInstanceState()
        inState.putParcelable(KEY_LINEAR_LAYOUT_STATE, recyclerViewState)
        inState.putLong(CHAT_ROOM_ID, mChatRoomId)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause(isFinishing: Boolean) {
        super.onPause(isFinishing)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Any other item, including a null item, is left to the base class.
        if (item?.itemId != R.id.chat_room_members_mi_search) {
            return super.onMenuItemClick(item)
        } else {
            mSearchView.open()
            return true
        }
    }

    override fun onClick(clickedView: View) {
        if (clickedView.id == R.id.chat_room_members_screen_add_member) {
            AlertDialog.Builder(activity!!)
                    .setMessage("What to do, what to do...")
                    .setNeutralButton("OK", null)
                    .create()
                    .show()
        }
        // The base class still receives every click, including the add-member click after its
        // dialog is shown.
        super.onClick(clickedView)
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        // Assumes every event delivered here uses ChatRoomMembersPresenter.Events; an event of any
        // other type makes this cast throw.
        val evType: ChatRoomMembersPresenter.Events = event.type as ChatRoomMembersPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + evType.name)
        when (evType) {
            ChatRoomMembersPresenter.Events.BZZZ -> {
            }
        }
    }

    /**
     * Handles the adapter's row actions. Message and remove go to the presenter, and call shows a
     * dialog instead.
     */
    inner class ActionsHandlerImpl : ChatRoomMembersAdapter.ActionsHandler {
        override fun onCallClicked(buddy: Buddy) {
            AlertDialog.Builder(activity!!)
                    .setMessage("Don't know how to call xmpp buddy")
                    .setNeutralButton("OK", null)
                    .create()
                    .show()
        }

        override fun onMessageClicked(buddy: Buddy) {
            presenter.sendMessageTo(buddy)
        }

        override fun onRemoveClicked(buddy: Buddy) {
            presenter.removeFromChatRoom(buddy)
        }

    }
}
