/*
 * Compares two snapshots of a conversation's rows for DiffUtil, which calls areContentsTheSame
 * only for pairs that areItemsTheSame has matched.
 */
package com.lanvino.common.controller.im.refactoring.dataprovider

import android.support.v7.util.DiffUtil
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/** Tells DiffUtil which rows of a conversation stayed, moved or changed: rows match by id and type. */
class InstantMessageDiffUtils(private val oldList: List<MessageListItemData>,
                              private val newList: List<MessageListItemData>) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        // Because the type is part of the match, a row that keeps its id but changes its type
        // counts as one removal and one insertion, not as a change.
        return old.id == new.id && old.msgType == new.msgType
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            oldList[oldItemPosition].sameContent(newList[newItemPosition])
}
