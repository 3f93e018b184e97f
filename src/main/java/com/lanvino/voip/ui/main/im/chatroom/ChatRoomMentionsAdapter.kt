/*
 * Supplies the rows for a chat room's mention suggestion list: XMPP buddies whose keys were passed
 * to setBuddyKeys, followed by the known "@" items. The filter lazily builds the full row list
 * with fetchData and caches it in mUnfilteredData. It then narrows that list by the typed prefix
 * using the companion filter and publishes the result into mData, which getCount, getItem and
 * getView read. Buddy-list updates and new key sets clear the cache, while name-order changes only
 * redraw. The observers attached in init stay attached until cleanup is called.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.IObservable
import com.lanvino.voip.R

class ChatRoomMentionsAdapter(
    private val context: Context,
    private val settings: Settings,
    private val buddyController: IBuddyCtrlEvents,
    private val buddyObservable: IObservable<IBuddyCtrlObserver>
) : ListAdapter, Filterable {

    private var namesArrangement: ContactNamesArrangement
    private var buddyKeys: Set<String>
    /**
     * Rows currently shown. It starts empty in init and is replaced only by publishResults.
     */
    private var mData: List<ChatRoomMentionItem>? = null
    /**
     * Cache of every row before filtering. A null value means the next performFiltering call
     * rebuilds it from fetchData.
     */
    private var mUnfilteredData: List<ChatRoomMentionItem>? = null

    private val mDataSetObservable: DataSetObservable
    private val mFilter: SimpleFilter

    private val settingsObserver = object : ISettingsObserver {
            override fun onSettingsChanged(changedSettings: Set<ESetting>?) {


                // Only the display order is re-read here, with no refetch. The next bind swaps
                // which text view receives the first name.
                namesArrangement = ContactNamesArrangement.fromRawIntValue(
                    settings.getInt(ESetting.ContactDisplayOrder)
                )
                notifyDataSetChanged()
            }

            override fun onOwnerChanged() {
            }
        }

    private val buddyObserver =
            object : IBuddyCtrlObserver {
                override fun onBuddyListUpdated() {
                    // the next filter run reads the changed buddies
                    mUnfilteredData = null
                    // This only redraws the current rows. The cleared cache is rebuilt the next
                    // time the filter runs.
                    notifyDataSetChanged()
                }

                override fun onBuddyPresenceChanged(buddy: Buddy) {
                    // Redraws only when the changed buddy is among the rows currently shown. The
                    // comparison uses Buddy's equals.
                    if (mData!!.any { it.buddy == buddy }) {
                        notifyDataSetChanged()
                    }
                }

                override fun onSubscriptionRequest() {
                }

                override fun onBuddyFilterChanged(aBuddyFilterType: IBuddyCtrlEvents.EBuddyFilterType?) {
                }
            }

    init {
        namesArrangement =
            ContactNamesArrangement.fromRawIntValue(settings.getInt(ESetting.ContactDisplayOrder))

        // Only ContactDisplayOrder is observed. ContactSortOrder, which fetchData reads, takes
        // effect only when the cache is next rebuilt.
        settings.attachObserver(settingsObserver, setOf(ESetting.ContactDisplayOrder))

        buddyObservable.attachObserver(buddyObserver)

        buddyKeys = emptySet()
        mDataSetObservable = DataSetObservable()
        mFilter = SimpleFilter()

        // Starts empty rather than null because isEmpty, getItem and the presence observer
        // dereference it with !! before any filter pass has run.
        mData = emptyList()
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    /** Detaches from the settings and the buddies; the screen calls it when it is destroyed. */
    fun cleanup() {
        settings.detachObserver(settingsObserver)
        buddyObservable.detachObserver(buddyObserver)
    }

    /**
     * Replaces the set of buddy keys allowed in the list. Clearing the cache makes the next filter
     * pass refetch buddies with these keys.
     */
    fun setBuddyKeys(buddyKeys: Set<String>) {
        this.buddyKeys = buddyKeys
        mUnfilteredData = null
        notifyDataSetChanged()
    }

    fun notifyDataSetChanged() {
        mDataSetObservable.notifyChanged()
    }

    fun notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated()
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        mDataSetObservable.registerObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        mDataSetObservable.unregisterObserver(observer)
    }

    override fun getCount(): Int {
        return mData?.size ?: 0
    }

    override fun isEmpty(): Boolean {
        return mData!!.isEmpty()
    }

    override fun getItem(position: Int): Any {
        return mData!![position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, so they change whenever the filtered list changes; hasStableIds
        // matches this by returning false.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * There is a single view type, so any convertView can be reused. bind resets every visibility,
     * so a recycled row keeps nothing from its previous item.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemView =
            if (convertView != null) {
                convertView
            } else {
                LayoutInflater.from(context).inflate(
                    R.layout.chat_room_mention_item,
                    parent,
                    false
                )
            }
        val item: ChatRoomMentionItem = getItem(position) as ChatRoomMentionItem
        bind(itemView, item)
        return itemView
    }

    /**
     * Each item carries either a buddy or an @ item. A non-null buddy wins; otherwise atItem is
     * dereferenced with !!.
     */
    private fun bind(itemView: View, item: ChatRoomMentionItem) {
        val buddyContainer = itemView.findViewById<View>(R.id.buddy_container)
        val atContainer = itemView.findViewById<View>(R.id.at_container)
        val buddy: XmppBuddy? = item.buddy
        if (buddy != null) {
            buddyContainer.visibility = View.VISIBLE
            atContainer.visibility = View.GONE
            bindBuddy(itemView, buddy)
        } else {
            buddyContainer.visibility = View.GONE
            atContainer.visibility = View.VISIBLE
            bindAtItem(itemView, item.atItem!!)
        }
    }

    private fun bindBuddy(itemView: View, buddy: XmppBuddy) {
        val imageView: ImageView = itemView.findViewById<ImageView>(R.id.avatar)
        val name1TextView = itemView.findViewById<TextView>(R.id.name1)
        val nameSpacingView = itemView.findViewById<TextView>(R.id.name_spacer)
        val name2TextView = itemView.findViewById<TextView>(R.id.name2)
        val presenceImageView = itemView.findViewById<ImageView>(R.id.presence_image)

        val image = buddy.avatarIcon
        if (image != null) {
            imageView.setImageBitmap(buddy.avatarIcon)
        } else {
            imageView.setImageDrawable(
                AndroidUtils.getDrawable(
                    context,
                    R.drawable.default_avatar
                )
            )
        }
        // With FirstNameThenLastName, name1 gets the first name and name2 the last name. With
        // LastNameThenFirstName the two are swapped.
        val firstNameView =
            if (namesArrangement == ContactNamesArrangement.FirstNameThenLastName) name1TextView else name2TextView
        val lastNameView =
            if (namesArrangement == ContactNamesArrangement.LastNameThenFirstName) name1TextView else name2TextView
        firstNameView.text = buddy.firstName
        lastNameView.text = buddy.lastName
        // When the name in the leading slot is empty, that view and the spacer are hidden, so only
        // name2 remains visible.
        if (name1TextView.text.isNullOrEmpty()) {
            name1TextView.visibility = View.GONE
            nameSpacingView.visibility = View.GONE
        } else {
            name1TextView.visibility = View.VISIBLE
            nameSpacingView.visibility = View.VISIBLE
        }

        presenceImageView.setImageDrawable(buddy.getPresenceIcon(context))
    }

    private fun bindAtItem(itemView: View, atItem: ChatRoomMentionAtItem) {
        itemView.findViewById<TextView>(R.id.notify_whom_text).text = atItem.description
        itemView.findViewById<TextView>(R.id.at_text).text = atItem.atText
    }

    /**
     * Returns XMPP buddies whose new-style key is in buddyKeys, ordered by the ContactSortOrder
     * setting, then every known @ item sorted by its at text. Buddies therefore always come before
     * @ items, and filter relies on this when it splits them.
     */
    private fun fetchData(): List<ChatRoomMentionItem> {
        return buddyController.allBuddies
            .filter { it.buddyType == Buddy.EBuddyType.XMPP }
            .map { it as XmppBuddy }
            .filter { buddyKeys.contains(BuddyKeyUtils.getNewBuddyKey(it)) }
            .sortedWith(
                BuddyComparator(
                    ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder))
                )
            )
            .map { ChatRoomMentionItem(buddy = it, atItem = null) } +
                ChatRoomMentionAtItem
                    .getKnownItems(context)
                    .sortedBy { it.atText }
                    .map { ChatRoomMentionItem(buddy = null, atItem = it) }
    }

    inner class SimpleFilter : Filter() {

        override fun performFiltering(prefix: CharSequence?): FilterResults {
            val results = FilterResults()
            // Load the unfiltered data set lazily
            if (mUnfilteredData == null) {
                mUnfilteredData = fetchData()
            }
            val filteredItems = Companion.filter(mUnfilteredData!!, prefix)
            results.values = filteredItems
            results.count = filteredItems.size
            return results
        }

        override fun publishResults(
            constraint: CharSequence?,
            results: FilterResults
        ) {
            // The unchecked cast holds because performFiltering always stores a List in values.
            mData = results.values as List<ChatRoomMentionItem>
            // An empty result is reported to registered observers as an invalidation rather than a
            // change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    companion object {
        fun filter(
            list: List<ChatRoomMentionItem>,
            prefix: CharSequence?
        ): List<ChatRoomMentionItem> {
            if (prefix != null && prefix.startsWith("@")) {
                if (prefix == "@") {
                    return list.filter { it.atItem != null }
                } else {
                    // up to 5 matching buddies, then the matching @ items
                    val found = list.filter { matches(it, prefix) }
                    return found.filter { it.buddy != null }.take(5) + found.filter { it.buddy == null }
                }
            }
            return emptyList()
        }

        private fun matches(item: ChatRoomMentionItem, prefixIncludesAt: CharSequence): Boolean {
            val buddy: XmppBuddy? = item.buddy
            if (buddy != null) {
                // Buddy fields are compared without the typed "@". trimStart removes every leading
                // "@", so "@@jo" becomes "jo".
                return matches(buddy, prefixIncludesAt.trimStart('@'))
            } else {
                return matches(item.atItem!!, prefixIncludesAt)
            }
        }

        private fun matches(buddy: XmppBuddy, prefixWithoutAt: CharSequence): Boolean {

            return buddy.firstName.startsWith(prefixWithoutAt, true) ||
                    buddy.lastName.startsWith(prefixWithoutAt, true) ||
                    buddy.imAddress.startsWith(prefixWithoutAt, true)
        }

        private fun matches(
            atItem: ChatRoomMentionAtItem,
            prefixIncludesAt: CharSequence
        ): Boolean {
            // The at text is compared with the "@" kept. The description is compared after
            // trim('@') strips "@" from both ends, so "@all" checks the description against "all".
            return atItem.atText.startsWith(prefixIncludesAt, true) || atItem.description.startsWith(
                prefixIncludesAt.trim('@'),
                true
            )
        }
    }
}
