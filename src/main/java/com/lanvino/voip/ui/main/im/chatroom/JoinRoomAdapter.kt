/*
 * Binds locally known chat rooms from JoinRoomsDataProvider into rows of the shared IM session
 * item layout, for a multi-select list of rooms to join. The init block builds a tinted check-mark
 * bitmap and a search-highlight colorizer once. onUpdateNeeded then reads the room at the bound
 * position and shows its name with search matches highlighted. It swaps the initials for the check
 * mark when the row is selected and hides the views that only chat session rows use.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.refactoring.roomdb.entities.getInitials
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

/**
 * Selection state comes from the multi-select base class via isSelected. The data provider is also
 * kept as a field so binding can read items and the current search query directly.
 */
class JoinRoomAdapter(private val settings: Settings,
                      recyclerView: RecyclerView,
                      private val joinRoomsDataProvider: JoinRoomsDataProvider)
    : AbstractMultiSelectRecyclerAdapter<LocalRoomInfo, JoinRoomAdapter.ViewHolder>(
        recyclerView,
        joinRoomsDataProvider,
        R.layout.v2_im_session_item) {

    /**
     * Shared by every selected row; it is built once in init, not on each bind.
     */
    private val mCheckMark: Bitmap

    /**
     * Tints the room-select drawable with the brand tint color from settings and renders it into a
     * size-by-size bitmap that fills the square avatar slot.
     */
    protected fun createSquaredCheckMark(size: Int): Bitmap {

        val checkMarkColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint))

        val checkMarkDrawable: Drawable? = AppCompatResources.getDrawable(mContext.get()!!, R.drawable.ic_chatroom_select)
        val coloredDrawable = Coloring.get().colorDrawable(checkMarkDrawable, checkMarkColor)

        return AndroidUtils.drawableToBitmap(coloredDrawable, size, size)
    }

    private var searchQueryColorizer: SearchQueryColorizer

    init {

        // Sized to half a list item; if the context reference has already been cleared, the size
        // falls back to 0.
        mCheckMark = createSquaredCheckMark(mContext.get()?.resources?.getDimensionPixelSize(R.dimen.list_item_size_half) ?: 0)

        // Search highlights use the same brand tint as the check mark.
        val brandTintColor = Coloring.get().decodeColor(settings.getStr(ESetting.ColorBrandTint))
        searchQueryColorizer = SearchQueryColorizer(brandTintColor)
    }

    /**
     * Holds direct references to the row's views so binding avoids repeated lookups. Several of
     * these views belong to chat session rows and are only hidden here.
     */
    inner class ViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {

        val firstName: TextView = itemView.findViewById(R.id.v2_im_session_item_first_name)
        var lastName: TextView = itemView.findViewById(R.id.v2_im_session_item_last_name)
        var noOfUnreadMsgs: TextView = itemView.findViewById(R.id.v2_im_session_item_unread_messages)
        var lastMessage: TextView = itemView.findViewById(R.id.v2_im_session_item_last_message)
        var lastMessageDate: TextView = itemView.findViewById(R.id.v2_im_session_item_last_message_date)
        var initials: TextView = itemView.findViewById(R.id.v2_im_session_item_initials)
        var avatar: ImageView = itemView.findViewById(R.id.v2_im_session_item_avatar)
        var squaredAvatar: ImageView = itemView.findViewById(R.id.v2_im_session_item_squared_avatar)
        var presence: ImageView = itemView.findViewById(R.id.v2_im_session_item_presence)
    }

    override fun provideNewViewHolder(inflatedView: View, viewType: Int): ViewHolder = ViewHolder(inflatedView)

    /**
     * No per-holder setup is needed, because everything is assigned in onUpdateNeeded.
     */
    override fun onNewViewHolderReady(viewHolder: ViewHolder?, viewType: Int) {}

    /**
     * Every text and visibility is set on each call because holders are recycled. A row that
     * showed the check mark for a selected room may next be bound to an unselected room and must
     * get its initials back.
     */
    override fun onUpdateNeeded(viewHolder: ViewHolder, listPosition: Int) {
        val roomInfo = joinRoomsDataProvider.getItemAt(listPosition)

        // Resets the style to normal in case a reused view was left with another style.
        viewHolder.firstName.setTypeface(Typeface.create(viewHolder.firstName.typeface, Typeface.NORMAL))
        viewHolder.lastName.setTypeface(Typeface.create(viewHolder.firstName.typeface, Typeface.NORMAL))

        viewHolder.firstName.text = roomInfo.name
        // Passes the provider's current query as a one-element list, and the colorizer marks the
        // matching part of the name just set.
        searchQueryColorizer.colorize(viewHolder.firstName, listOf(joinRoomsDataProvider.searchQuery))

        viewHolder.lastName.text = ""
        viewHolder.avatar.visibility = View.INVISIBLE

        // A selected row shows the check mark in the square avatar slot in place of the initials.
        // For example, selecting a room hides its initials and shows the mark on the next bind.
        if (isSelected(listPosition)) {
            viewHolder.squaredAvatar.setImageBitmap(mCheckMark)
            viewHolder.squaredAvatar.visibility = View.VISIBLE
            viewHolder.initials.visibility = View.GONE
        }
        else {
            viewHolder.squaredAvatar.visibility = View.GONE
            viewHolder.initials.visibility = View.VISIBLE
        }

        // Initials are set even while hidden, so they are ready as soon as the row is deselected.
        viewHolder.initials.text = roomInfo.name.getInitials()
        viewHolder.presence.visibility = View.GONE
        viewHolder.noOfUnreadMsgs.visibility = View.GONE
        viewHolder.lastMessage.visibility = View.GONE
        viewHolder.lastMessageDate.visibility = View.GONE
    }
}
