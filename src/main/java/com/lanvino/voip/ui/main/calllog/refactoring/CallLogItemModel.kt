/*
 * Base for call log rows, whose group flag defaults to false and can be set only by subclasses.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem

abstract class CallLogItemModel : IdentifiableDataItem {
    private var isGroup = false
    open fun isGroup(): Boolean {
        return isGroup
    }

    protected open fun setGroup(group: Boolean) {
        isGroup = group
    }
}
