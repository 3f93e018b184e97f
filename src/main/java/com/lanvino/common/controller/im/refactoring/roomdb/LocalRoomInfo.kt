/*
 * Describes a server room for an account. Its identity uses only cleanedJid and ignores name and
 * accId.
 */
package com.lanvino.common.controller.im.refactoring.roomdb

import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem

data class LocalRoomInfo(val name: String, val accId: String, val cleanedJid: String) :
    IdentifiableDataItem {
    override val uniqueIdentifier: String
        get() =  cleanedJid
}
