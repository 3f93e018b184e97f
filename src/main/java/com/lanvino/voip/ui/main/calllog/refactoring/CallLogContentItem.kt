/*
 * Holds one call log entry's display text and visibility flags as a CallLogItemModel, with its
 * identifier taken from id.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import com.lanvino.common.controller.calllog.db.CallType

data class CallLogContentItem(
    val id: String,
    val callType: CallType,
    val callInfo: String,
    val callDate: String,
    val callDuration: String,
    val isCallDurationVisible: Boolean,
    val isRecordInfoVisible: Boolean,
    val recordInfo: String,
    val recordPath: String
) : CallLogItemModel() {

    /**
     * Declared in the body, so equals, hashCode and copy ignore it, and a copied item starts with
     * false.
     */
    private var isGroup: Boolean = false

    override fun isGroup(): Boolean {
        return isGroup
    }

    override fun setGroup(isGroup: Boolean) {
        this.isGroup = isGroup
    }

    override val uniqueIdentifier: String
        get() = id
}
