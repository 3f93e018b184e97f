/*
 * Passes the tapped message row's item to the data provider's reject, guarded by the holder's
 * selection-mode check.
 */
package com.lanvino.common.controller.im.refactoring.adapter

import android.view.View
import com.lanvino.common.uireusable.datatypes.MessageListItemData

internal class RejectFileClickListener (private val holder: RxInstantMessageListAdapter.InstantMessageViewHolder) : View.OnClickListener {
    override fun onClick(view: View){
        holder.clickIfNotInSelectionMode {
            val position = holder.adapterPosition
            // A negative position skips reject, and the cast throws for an item that is not
            // MessageListItemData.
            if (position >= 0) {
                holder.adapter.rxInstantMessageDataProvider
                        .reject(holder.adapter.list[position] as MessageListItemData)
            }

        }
    }
}
