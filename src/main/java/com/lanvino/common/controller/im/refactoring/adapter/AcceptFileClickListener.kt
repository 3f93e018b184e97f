/*
 * Reports a file-transfer-receive click and passes the tapped row's item to the data provider's
 * accept, all inside the holder's selection-mode check.
 */
package com.lanvino.common.controller.im.refactoring.adapter

import android.view.View
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.uireusable.datatypes.MessageListItemData

internal class AcceptFileClickListener(private val holder: RxInstantMessageListAdapter.InstantMessageViewHolder) : View.OnClickListener {
    override fun onClick(view: View){
        holder.clickIfNotInSelectionMode {
            BIAnalytics.get().reportUIClick("file-transfer-receive")
            val position = holder.adapterPosition
            // The analytics event is already sent before this check; a negative position skips
            // accept, and the cast throws for an item that is not MessageListItemData.
            if (position >= 0) {
                holder.adapter.rxInstantMessageDataProvider
                        .accept(holder.adapter.list[position] as MessageListItemData)
            }

        }
    }
}
