/*
 * Models one grouped call log row: contact details shown in the list, the call types and
 * individual calls it gathers, and an expanded flag. Derived properties build the row subtitle
 * from the relative date, number type and call count, and read the first call's id and any call's
 * record flag. The group flag shadows the base class's.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.format.DateUtils

import com.lanvino.common.controller.calllog.db.CallType

data class CallLogGroupItem(
    val id: String = "",
    var contactId: String = "",
    val number: String = "",
    var numberType: String = "",
    var displayName: String = "",
    var contactPhoto: Bitmap? = null,
    var contactPresence: Drawable? = null,
    var isContactPresenceVisible: Boolean = false,
    val date: Long = System.currentTimeMillis(),
    val callTypes: MutableList<CallType> = mutableListOf(),
    val items: MutableList<CallLogContentItem> = mutableListOf(),
    val accountNickname: String = "",
    val accountDomain: String = "",
    val remoteName: String = "",
    val remoteDomain: String = "",
    val hostedCollab: Boolean = false,
    var externalId: String = ""

    ): CallLogItemModel() {

    /**
     * Defaults to true, so a new group item reports itself as a group; both accessors are
     * overridden, so the base class field is never read here.
     */
    private var isGroup = true

    override fun isGroup(): Boolean {
        return isGroup
    }

    override fun setGroup(group: Boolean) {
        isGroup = group
    }

    override val uniqueIdentifier: String
        get() = id

    var isExpanded = false

    val formattedNumberTypeAndData: String
        get() {
            // Example: date five minutes ago, numberType "Mobile", three items and two callTypes
            // gives roughly "(3) Mobile, 5 mins ago", with wording set by the locale.
            var result = DateUtils.getRelativeTimeSpanString(
                date,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            ).toString()
            if (numberType.isNotEmpty()) {
                result = "$numberType, $result"
            }
            // The count prefix is shown only when there are more calls than call types.
            if (items.size > callTypes.size) {
                result = "(${items.size}) $result"
            }
            return result
        }

    /**
     * Requires at least one item; indexing an empty list throws.
     */
    val entityId: Long
        get() = items[0].id.toLong()

    val isRecordIndicatorVisible: Boolean
        get() = items.any { it.isRecordInfoVisible }

}
