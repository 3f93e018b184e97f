/*
 * Describes one row of the Room "rooms" table for a chat room, and adds a string helper that
 * builds display initials. The participant sets, password and state fields are custom types that
 * ChatRoomTypeConverters turns into string columns. The password field holds the plain text in
 * memory; the converter encrypts it only when the row is written.
 */
package com.lanvino.common.controller.im.refactoring.roomdb.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.lanvino.common.util.im.ParticipantsSet

@Entity(tableName = "rooms")
data class ChatRoom(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0,

    @ColumnInfo(name = "type")
    var type: Long = 0,

    @ColumnInfo(name = "chatKey")
    var chatKey: String = "",

    @ColumnInfo(name = "jid")
    var jid: String = "",

    @ColumnInfo(name = "name")
    var name: String = "",

    @ColumnInfo(name = "description")
    var description: String = "",

    @ColumnInfo(name = "owners")
    var owners: ParticipantsSet = ParticipantsSet(),

    @ColumnInfo(name = "members")
    var members: ParticipantsSet = ParticipantsSet(),

    @ColumnInfo(name = "invited")
    var invited: ParticipantsSet = ParticipantsSet(),

    @ColumnInfo(name = "password")
    var password: ChatRoomPassword = ChatRoomPassword(""),

    @ColumnInfo(name = "color")
    var color: Int = -1,

    @ColumnInfo(name = "accountId")
    var accountId: String = "",

    @ColumnInfo(name = "isPrivateRoom")
    var privateRoom: Int = 0,

    @ColumnInfo(name = "modTime")
    var modTime: Long = 0,

    @ColumnInfo(name = "creationTime")
    var creationTime: Long = 0,

    @ColumnInfo(name = "state")
    var state: ChatRoomState = ChatRoomState.ACTIVE
) {

    /**
     * Looks up this room's own accountId among the owners by remote address, so accountId must be
     * set before the answer means anything.
     */
    fun isUserOwner(): Boolean {
        return owners.containsRemoteAddress(accountId)
    }
}

// returns the upper-cased first letters of the first two words
// "Bob Doe" -> "BD"
// "" -> ""
fun String.getInitials(): String =
    this.split(" ")
        .map {
            // Runs of spaces give empty words that stay empty here, so "Bob  Doe" splits to
            // ["Bob","","Doe"], maps to ["B","","D"] and yields "B".
            if (it.isNotEmpty()) {
                it.first().toString()
            } else {
                it
            }
        }
        .let {
            when (it.count()) {
                0 -> ""
                // A single word such as "bob" gives "B".
                1 -> if (it[0].isNotEmpty()) it[0].toUpperCase() else ""
                else -> (it[0] + it[1]).toUpperCase()
            }
        }
