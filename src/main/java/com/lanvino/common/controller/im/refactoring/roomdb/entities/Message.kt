/*
 * Maps a chat message to a Room table row and classifies it by status code and sync fields; the
 * status lists are @Ignore fields, so they are never stored as columns.
 */
package com.lanvino.common.controller.im.refactoring.roomdb.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey

/**
 * A unique index means two rows with the same externalId conflict on insert, including two rows
 * left at the default.
 */
@Entity(
    tableName = "messages",
    indices = [(Index("externalId", unique = true))]
)
/**
 * Leaving id at 0 lets Room assign the key on insert.
 */
data class Message (
    @ColumnInfo(name = "id") @PrimaryKey(autoGenerate = true) var id: Long = 0 ,
    @ColumnInfo(name = "chatId") var chatId: Long = 0,
    @ColumnInfo(name = "status") var status: Int = 0,
    @ColumnInfo(name = "creationTime") var creationTime: Long = 0,
    @ColumnInfo(name = "modificationTime") var modificationTime: Long = 0,
    @ColumnInfo(name = "text") var text: String = "",
    @ColumnInfo(name = "externalId") var externalId: String = "",
    @ColumnInfo(name = "xmppThreadId") var xmppThreadId: Long = 0,
    @ColumnInfo(name = "error") var error: Int = 0,
    @ColumnInfo(name = "deleted") var deleted: Boolean = false,
    @ColumnInfo(name = "read") var read: Boolean = false,
    @ColumnInfo(name = "serverId") var serverId: Long = 0,
    @ColumnInfo(name = "syncRev") var syncRev: Long = 0,
    @ColumnInfo(name = "remoteAddress") var remoteAddress: String = "",
    @ColumnInfo(name = "filePath") var filePath: String = "",
    @ColumnInfo(name = "fileSize") var fileSize: Long = 0,
    @ColumnInfo(name = "fileProgress") var fileProgress: Int = 0
)
{
    // Status codes that mark a message as outgoing
    @Ignore
    private val outgoingList = listOf(2, 3, 6, 1, 4, 5)
    // Status codes that mark a message as incoming
    @Ignore
    private val incomingList = listOf(11, 10, 12)

    fun isOutgoing() = outgoingList.contains(status)
    fun isIncoming() = incomingList.contains(status)
    // Status 20 is in neither list, so a local message is neither outgoing nor incoming.
    fun isLocal() = status == 20
    // Outgoing codes 2, 4 and 6 count here, but 1, 3 and 5 do not.
    fun isSyncable() = isIncoming() || status == 4 || status == 2 || status == 6
    // Status 12 is also in incomingList, so every collab message is incoming.
    fun isCollab() = status == 12
    // Both fields must be nonzero, so a row with serverId set but syncRev 0 is still unsynced.
    fun isAlreadySynced() = serverId != 0L && syncRev != 0L
}
