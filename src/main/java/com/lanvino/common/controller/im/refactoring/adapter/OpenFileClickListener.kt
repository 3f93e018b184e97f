/*
 * Click handler that calls the holder's openFileOnClick inside clickIfNotInSelectionMode, which
 * governs whether it runs.
 */
package com.lanvino.common.controller.im.refactoring.adapter

import android.view.View

internal class OpenFileClickListener(private val holder: RxInstantMessageListAdapter.InstantMessageViewHolder) : View.OnClickListener {
    override fun onClick(view: View){
        holder.clickIfNotInSelectionMode { holder.openFileOnClick() }
    }
}
