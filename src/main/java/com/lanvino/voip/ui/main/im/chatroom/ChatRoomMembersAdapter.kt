/*
 * Shows a chat room's members as a multi-select recycler list. Each row has an avatar, a presence
 * icon, two name slots, and an expandable area with call, message and remove buttons. Rows are
 * filled from ChatRoomMembersDataProvider, and the whole list is redrawn when the provider
 * finishes loading or when one of three observed settings changes. Which rows are expanded is kept
 * in the shared State. Button clicks are passed to ActionsHandler with the bound Buddy. The
 * settings observer attached in init stays attached until cleanup runs.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.util.ExpandableAreaController
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactUiHelper

class ChatRoomMembersAdapter(
    private val settings: Settings,
    recyclerView: RecyclerView,
    private val actionsHandler: ActionsHandler,
    private val chatRoomMembersDataProvider: ChatRoomMembersDataProvider,
    private val state: State
) :
        AbstractMultiSelectRecyclerAdapter<Buddy, ChatRoomMembersAdapter.ViewHolder>(
                recyclerView,
                chatRoomMembersDataProvider,
                R.layout.chat_room_members_list_item) {

    /**
     * Expansion is recorded per Buddy, not per row position, so a member keeps its expanded state
     * after rows are recycled or reordered. The caller supplies this object, so it can outlive the
     * adapter.
     */
    class State {
        val expandedItems = mutableSetOf<Buddy>()
    }

    interface ActionsHandler {
        fun onCallClicked(buddy: Buddy)

        fun onMessageClicked(buddy: Buddy)

        fun onRemoveClicked(buddy: Buddy)
    }

    /**
     * This is a var because it is rebuilt when the brand tint changes. It is first assigned in
     * init, before any row is bound.
     */
    private var searchQueryColorizer: SearchQueryColorizer

    private val settingsObserver = object : ISettingsObserver {
            override fun onOwnerChanged() {
                // nothing to do
            }

            override fun onSettingsChanged(changedSettings: Set<ESetting>?) {
                // A null set counts as "tint not changed", so the current colorizer is kept.
                if (changedSettings?.contains(ESetting.ColorBrandTint) ?: false) {
                    searchQueryColorizer = SearchQueryColorizer(Coloring.get().decodeColor(
                            settings.getStr(ESetting.ColorBrandTint)))
                }
                // Display order and sort order are read in bindToModel, so redrawing every row
                // applies a change to either one.
                notifyDataChanged()
            }
        }

    init {
        searchQueryColorizer = SearchQueryColorizer(Coloring.get().decodeColor(
                settings.getStr(ESetting.ColorBrandTint)))

        // The observer is called only for these three settings.
        settings.attachObserver(settingsObserver, setOf(ESetting.ContactSortOrder,
                ESetting.ContactDisplayOrder,
                ESetting.ColorBrandTint))

        // The loading callback is ignored. A finished load redraws the list whether or not it is
        // empty.
        chatRoomMembersDataProvider.attachListener(object : IFilterableDataProvider.DataProviderListener {
            override fun onDataLoading() {
            }

            override fun onDataLoaded(isEmpty: Boolean) {
                notifyDataChanged()
            }

        })
    }

    // Also run when the screen is destroyed, so the settings no longer hold the adapter.
    override fun cleanup() {
        super.cleanup()
        settings.detachObserver(settingsObserver)
    }

    override fun provideNewViewHolder(inflatedView: View, viewType: Int): ViewHolder {
        return ViewHolder(inflatedView)
    }

    override fun onUpdateNeeded(viewHolder: ViewHolder, position: Int) {
        // If there is no provider or no item at this position, the row is not bound and keeps
        // whatever it showed before.
        val itemAt: Buddy? = mDataProvider?.getItemAt(position)
        if (itemAt == null) {
            return
        }

        viewHolder.bindToModel(itemAt)
    }

    override fun onNewViewHolderReady(viewHolder: ViewHolder, viewType: Int) {
        // nothing to do
    }

    inner class ViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {
        /**
         * The member currently bound to this row. It is null until the first bind, and while it is
         * null the click listeners and onExpandChanged do nothing.
         */
        var buddy: Buddy? = null

        private val avatar = itemView.findViewById<View>(R.id.chat_room_members_item_avatar) as ImageView
        private val presence = itemView.findViewById<View>(R.id.chat_room_members_item_presence_image) as ImageView
        private val name1 = itemView.findViewById<View>(R.id.chat_room_members_item_name1) as TextView
        private val nameSpacer = itemView.findViewById<View>(R.id.chat_room_members_item_name_spacer) as TextView
        private val name2 = itemView.findViewById<View>(R.id.chat_room_members_item_name2) as TextView
        private val moreArrow = itemView.findViewById<View>(R.id.chat_room_members_item_more)
        private val moreContainer = itemView.findViewById<View>(R.id.chat_room_members_item_more_container)
        /**
         * When the user toggles the area, the controller reports the new state through
         * onExpandChanged.
         */
        private val expandableAreaController = ExpandableAreaController(moreArrow, moreContainer, this::onExpandChanged)

        private val btnCall =
                itemView.findViewById<View>(R.id.chat_room_members_item_action_call) as Button
        private val btnMessage =
                itemView.findViewById<View>(R.id.chat_room_members_item_action_message) as Button
        private val btnRemove =
                itemView.findViewById<View>(R.id.chat_room_members_item_action_remove) as Button

        /**
         * These point at name1 or name2, depending on the contact display order.
         */
        private var firstName: TextView
        private var lastName: TextView

        /**
         * Display order is read when the holder is created and again on every bind; name1 is the
         * leading slot and name2 the trailing one.
         */
        init {
            // For example, with FirstNameThenLastName, firstName is name1 and lastName is name2;
            // any other arrangement swaps the two.
            val isFirstNameFirst = ContactNamesArrangement.fromRawIntValue(settings.getInt(ESetting.ContactDisplayOrder)) ==
                    ContactNamesArrangement.FirstNameThenLastName
            firstName = if (isFirstNameFirst) name1 else name2
            lastName = if (isFirstNameFirst) name2 else name1

            // The listener reads buddy when the click happens, so a recycled holder reports the
            // member bound at that moment.
            btnCall.setOnClickListener {
                buddy?.let {
                    actionsHandler.onCallClicked(it)
                }
            }

            btnMessage.setOnClickListener {
                buddy?.let {
                    actionsHandler.onMessageClicked(it)
                }
            }

            btnRemove.setOnClickListener {
                buddy?.let {
                    actionsHandler.onRemoveClicked(it)
                }
            }
        }

        fun bindToModel(buddy: Buddy) {
            this.buddy = buddy

            // avatar
            avatar.setImageBitmap(buddy.avatarIcon)
            presence.setImageDrawable(buddy.getPresenceIcon(presence.context))

            // name
            val isFirstNameFirst = ContactNamesArrangement.fromRawIntValue(settings.getInt(ESetting.ContactDisplayOrder)) ==
                    ContactNamesArrangement.FirstNameThenLastName
            // The slots are reassigned on every bind, so a display-order change reaches holders
            // that already exist.
            firstName = if (isFirstNameFirst) name1 else name2
            lastName = if (isFirstNameFirst) name2 else name1
            firstName.text = buddy.firstName
            lastName.text = buddy.lastName

            // Only the leading slot is checked. With FirstNameThenLastName and an empty first
            // name, name1 and the spacer are hidden and name2 shows the last name alone. An empty
            // name2 leaves the spacer visible.
            if (name1.text.isNullOrEmpty()) {
                name1.visibility = View.GONE
                nameSpacer.visibility = View.GONE
            } else {
                name1.visibility = View.VISIBLE
                nameSpacer.visibility = View.VISIBLE
            }

            // The typeface marks which name the current sort order uses.
            ContactUiHelper.signifySortOrderWithTypeface(firstName, lastName,
                    ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)))

            // The search query is read again on each bind, and its tokens are highlighted in both
            // name slots.
            val matcher = FilterQueryMatcher(chatRoomMembersDataProvider.getSearchQuery())
            searchQueryColorizer.colorize(name1, matcher.queryTokens)
            searchQueryColorizer.colorize(name2, matcher.queryTokens)

            // The holder may have shown another member before, so the expanded state is restored
            // from State.
            expandableAreaController.setExpanded(state.expandedItems.contains(buddy))
        }

        fun onExpandChanged(expanded: Boolean) {
            val buddy = buddy
            // Nothing is recorded unless a member is bound.
            if (buddy == null) return

            if (expanded) {
                // State holds a set, so adding a member that is already expanded changes nothing.
                state.expandedItems.add(buddy)
            } else {
                state.expandedItems.remove(buddy)
            }
        }
    }
}
