/*
 * Forwards a long press on a message row to the adapter's events listener and always consumes it.
 */
package com.lanvino.common.controller.im.refactoring.adapter

import android.view.View

internal class InstantMessageLongClickListener(private val holder: RxInstantMessageListAdapter.InstantMessageViewHolder,
                                               private val itemView: View)
    : View.OnLongClickListener {
    override fun onLongClick(view: View) : Boolean {
        // Position is passed unchecked; a null listener skips the call.
        holder.adapter.eventsListener?.onItemLongClick(itemView, holder.adapterPosition)
        return true
    }
}
