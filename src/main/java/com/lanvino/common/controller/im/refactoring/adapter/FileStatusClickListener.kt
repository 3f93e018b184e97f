/*
 * Click handler that calls the holder's fileStatusClicked through clickIfNotInSelectionMode, which
 * decides whether the lambda runs.
 */
package com.lanvino.common.controller.im.refactoring.adapter

import android.view.View

internal class FileStatusClickListener(private val holder: RxInstantMessageListAdapter.InstantMessageViewHolder) : View.OnClickListener {
    override fun onClick(view: View){
        holder.clickIfNotInSelectionMode { holder.fileStatusClicked() }
    }
}
