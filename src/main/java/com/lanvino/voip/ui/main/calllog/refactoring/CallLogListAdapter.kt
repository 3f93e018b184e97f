/*
 * Renders the call log as a RecyclerView with three row kinds: group rows, plain call rows, and
 * call rows that also show recording info. getItemViewType picks the kind from each item.
 * provideNewViewHolder wraps the inflated layout in the matching holder. onUpdateNeeded casts the
 * holder and the item by that same kind and copies the item's fields into the views. Callers set
 * the public nullable lambdas to receive events. In this file they are only wired on group rows,
 * and they report the holder's adapter position at the moment of the event.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter.AbstractViewHolder
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.kotlin.setGone
import com.lanvino.common.util.kotlin.setInvisible
import com.lanvino.common.util.kotlin.setVisible
import com.lanvino.voip.R

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The numbering 0, 1, 2 follows the order of the layout array passed to the base constructor:
 * group, content, content with record.
 */
private const val TYPE_ITEM_GROUP = 0
private const val TYPE_ITEM_CONTENT = 1
private const val TYPE_ITEM_CONTENT_RECORD = 2

class CallLogListAdapter(recyclerView: RecyclerView,
                         dataProvider: ISimpleDataProvider<CallLogItemModel>)
    : AbstractRecyclerAdapter<CallLogItemModel, AbstractViewHolder>(recyclerView,
                                                                    dataProvider,
                                                                    *intArrayOf(R.layout.calllog_list_item_group,
                                                                               R.layout.calllog_list_item_content,
                                                                               R.layout.calllog_list_item_content_record)) {
    /**
     * Each callback gets the event's view and the row's adapter position, and the context menu
     * callback also gets the menu and menu info. A null callback means the event is dropped, and
     * the returned value is ignored.
     */
    var onCreateContextMenuListener: ((ContextMenu, View, ContextMenu.ContextMenuInfo?, Int) -> Any)? = null
    var onItemClickListener: ((View, Int) -> Any)? = null
    var onItemContactButtonClickListener: ((View, Int) -> Any)? = null
    var onItemCallButtonClickListener: ((View, Int) -> Any)? = null
    var onItemPlayRecordButtonClickListener: ((View, Int) -> Any)? = null
    var onItemDeleteRecordButtonClickListener: ((View, Int) -> Any)? = null
    var onItemShareRecordButtonClickListener: ((View, Int) -> Any)? = null
    var onItemSaveRecordButtonClickListener: ((View, Int) -> Any)? = null

    /**
     * Holder for a group row. It looks up its views once when created and keeps them for every
     * later rebind. All three overrides return false, so this row gets its click and context menu
     * handling from the listeners set in updateGroupViewHolder.
     */
    class GroupViewHolder(itemView: View) : AbstractViewHolder(itemView) {

        val cardView: CardView = itemView.findViewById(R.id.calllog_list_item_group_card)
        val contactPhoto: CircleImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_photo)
        val contactPresence: ImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_presence)
        val recordIndicator: ImageView = itemView.findViewById(R.id.calllog_list_item_group_record_indicator)
        val displayName: TextView = itemView.findViewById(R.id.calllog_list_item_group_display_name)
        val callTypeIcons: CallTypeView = itemView.findViewById(R.id.calllog_list_item_group_call_type_icons)
        val numberTypeAndDate: TextView = itemView.findViewById(R.id.calllog_list_item_group_number_type_and_date)
        val callButton: ImageView = itemView.findViewById(R.id.calllog_list_item_group_call_button)

        override fun hasDivider() = false
        override fun isClickable() = false
        override fun isLongClickable() = false
    }

    /**
     * Holder for a single call row without recording info. It is not clickable and has no divider.
     */
    class ContentViewHolder(itemView: View): AbstractViewHolder(itemView) {

        val callTypeIcon: CallTypeView = itemView.findViewById(R.id.calllog_list_item_content_call_type_icon)
        val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_info)
        val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_duration)
        val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_date)

        override fun hasDivider() = false
        override fun isClickable() = false
        override fun isLongClickable() = false
    }

    /**
     * Holder for a single call row with recording info. It has the same views as ContentViewHolder
     * plus the record file text.
     */
    class ContentRecordViewHolder(itemView: View): AbstractViewHolder(itemView) {

        val callTypeIcon: CallTypeView = itemView.findViewById(R.id.calllog_list_item_content_record_call_type_icon)
        val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_info)
        val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_duration)
        val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_date)
        val recordInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_file_info)

        override fun hasDivider() = false
        override fun isClickable() = false
        override fun isLongClickable() = false
    }

    override fun onNewViewHolderReady(viewHolder: AbstractViewHolder, viewType: Int) {

    }

    /**
     * Returns null for any view type other than the three constants.
     */
    override fun provideNewViewHolder(inflatedView: View, viewType: Int): AbstractViewHolder? {
        return when (viewType) {
            TYPE_ITEM_GROUP -> GroupViewHolder(inflatedView)
            TYPE_ITEM_CONTENT -> ContentViewHolder(inflatedView)
            TYPE_ITEM_CONTENT_RECORD -> ContentRecordViewHolder(inflatedView)
            else -> null
        }
    }

    /**
     * The group check comes first. A content item maps to the record layout only when
     * isRecordInfoVisible is true, so a CallLogContentItem with that flag set gives 2 and with it
     * cleared gives 1. The !! throws if no item exists at the position.
     */
    override fun getItemViewType(position: Int): Int {
        val dataItem = getItemAt(position)!!
        return when {
            dataItem.isGroup() -> TYPE_ITEM_GROUP
            dataItem is CallLogContentItem && dataItem.isRecordInfoVisible -> TYPE_ITEM_CONTENT_RECORD
            else -> TYPE_ITEM_CONTENT
        }
    }

    /**
     * The casts depend on getItemViewType: a type-0 holder must sit at a CallLogGroupItem and
     * types 1 and 2 at a CallLogContentItem, otherwise a ClassCastException is thrown. Unknown
     * types fall through and are not bound.
     */
    override fun onUpdateNeeded(viewHolder: AbstractViewHolder, position: Int) {
        when (viewHolder.itemViewType) {
            TYPE_ITEM_GROUP -> updateGroupViewHolder(viewHolder as GroupViewHolder,
                                                     getItemAt(position) as CallLogGroupItem)

            TYPE_ITEM_CONTENT -> updateContentViewHolder(viewHolder as ContentViewHolder,
                                                         getItemAt(position) as CallLogContentItem)

            TYPE_ITEM_CONTENT_RECORD -> updateContentRecordViewHolder(viewHolder as ContentRecordViewHolder,
                                                                      getItemAt(position) as CallLogContentItem)
        }
    }

    /**
     * Holders are reused, so every view is written on each bind. Without a photo the default
     * avatar is set, so a recycled row never keeps the previous contact's image.
     */
    private fun updateGroupViewHolder(viewHolder: GroupViewHolder,
                                      dataItem: CallLogGroupItem) {
        with(viewHolder) {
            displayName.text = dataItem.displayName
            // The icons are cleared before the group's call types are added, so a reused row does
            // not pile up icons from its last item. requestLayout follows because the number of
            // icons can change the view's size.
            with(callTypeIcons) {
                clear()
                for (callType in dataItem.callTypes) {
                    add(callType)
                }
                requestLayout()
            }
            numberTypeAndDate.text = dataItem.formattedNumberTypeAndData
            with(contactPhoto) {
                if (dataItem.contactPhoto != null) {
                    setImageBitmap(dataItem.contactPhoto)
                } else {
                    setImageResource(R.drawable.default_avatar)
                }
            }
            with(contactPresence) {
                setImageDrawable(dataItem.contactPresence)
                if (dataItem.isContactPresenceVisible) setVisible() else setInvisible()
            }
            with(recordIndicator) {
                if (dataItem.isRecordIndicatorVisible) setVisible() else setInvisible()
            }

            // The listeners read viewHolder.adapterPosition when the event fires, not the bound
            // position. This keeps the reported index current after items shift without a rebind.
            // RecyclerView gives -1 (NO_POSITION) here while the row's position is pending.
            with(cardView) {
                setOnCreateContextMenuListener({ menu, view, menuInfo ->
                                                   onCreateContextMenuListener?.invoke(menu, view, menuInfo, viewHolder.adapterPosition)
                                               })
                setOnClickListener { view -> onItemClickListener?.invoke(view, viewHolder.adapterPosition) }
            }

            contactPhoto.setOnClickListener { view -> onItemContactButtonClickListener?.invoke(view, viewHolder.adapterPosition) }

            callButton.setOnClickListener { view -> onItemCallButtonClickListener?.invoke(view, viewHolder.adapterPosition) }
        }
    }

    /**
     * Binds a plain call row. The icon view is cleared and gets exactly one call type. The
     * duration is set even when hidden, and setGone is used when isCallDurationVisible is false.
     */
    private fun updateContentViewHolder(viewHolder: ContentViewHolder,
                                        dataItem: CallLogContentItem) {
        with(viewHolder) {
            with(callTypeIcon) {
                clear()
                add(dataItem.callType)
                requestLayout()
            }
            callInfo.text = dataItem.callInfo
            callDate.text = dataItem.callDate
            with(callDuration) {
                text = dataItem.callDuration
                if (dataItem.isCallDurationVisible) setVisible() else setGone()
            }
        }
    }

    /**
     * Binds the same fields as updateContentViewHolder and adds the record file text. No click
     * listeners are attached to this row type here.
     */
    private fun updateContentRecordViewHolder(viewHolder: ContentRecordViewHolder,
                                              dataItem: CallLogContentItem) {
        with(viewHolder) {
            with(callTypeIcon) {
                clear()
                add(dataItem.callType)
                requestLayout()
            }
            callInfo.text = dataItem.callInfo
            callDate.text = dataItem.callDate
            with(callDuration) {
                text = dataItem.callDuration
                if (dataItem.isCallDurationVisible) setVisible() else setGone()
            }
            recordInfo.text = dataItem.recordInfo
        }
    }

}
