/*
 * Maps one call record to a row of the Room table "calllog", with each property in a column of the
 * same name. Every constructor parameter has a default, so callers can set only the fields they
 * know. The id stays 0 until Room generates it on insert, because autoGenerate treats 0 as unset.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * The date default is read from System.currentTimeMillis() when an instance is built without it,
 * not when the row is saved. Unless given, rows start with new set to true and callType INCOMING.
 */
@Entity(tableName = "calllog")
data class CallLogEntity(
        @ColumnInfo(name = "number")
        var number: String = "",
        @ColumnInfo(name = "numberType")
        var numberType: String = "",
        @ColumnInfo(name = "callType")
        var callType: CallType = CallType.INCOMING,
        @ColumnInfo(name = "date")
        var date: Long = System.currentTimeMillis(),
        @ColumnInfo(name = "durationSeconds")
        var durationSeconds: Int = 0,
        @ColumnInfo(name = "contactId")
        var contactId: String = "",
        @ColumnInfo(name = "displayName")
        var displayName: String = "",
        @ColumnInfo(name = "provisioningUser")
        var provisioningUser: String = "",
        @ColumnInfo(name = "accountNickname")
        var accountNickname: String = "",
        @ColumnInfo(name = "accountUsername")
        var accountUsername: String = "",
        @ColumnInfo(name = "accountDomain")
        var accountDomain: String = "",
        @ColumnInfo(name = "remoteDomain")
        var remoteDomain: String = "",
        @ColumnInfo(name = "remoteName")
        var remoteName: String = "",
        @ColumnInfo(name = "recordPath")
        var recordPath: String = "",
        @ColumnInfo(name = "forwardedTo")
        var forwardedTo: String = "",
        @ColumnInfo(name = "hostedCollab")
        var hostedCollab: Boolean = false,
        @ColumnInfo(name = "new")
        var new: Boolean = true
) {
    // Kept out of the constructor so it is not part of equals/hashCode/copy
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0
}
