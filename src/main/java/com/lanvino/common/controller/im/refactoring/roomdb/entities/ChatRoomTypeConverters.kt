/*
 * Converts the chat room's custom column types to and from strings for Room. Passwords are
 * encrypted with SettingsStringEncoder_v1 on write and decrypted on read. Participant sets are
 * stored as their serialized key string, and states as enum names. Each write converter has a
 * matching read converter.
 */
package com.lanvino.common.controller.im.refactoring.roomdb.entities

import android.arch.persistence.room.TypeConverter
import com.lanvino.common.controller.settings.core.upgrade.v1.types.SettingsStringEncoder_v1
import com.lanvino.common.util.im.ParticipantsSet

class ChatRoomTypeConverters {

    @TypeConverter
    fun toEncryptedPassword(plain: ChatRoomPassword): String = plain.plainPassword.let {
        // An empty password is stored as "" without encrypting, and a null result from encrypt is
        // also stored as "".
        if (it.isEmpty()) {
            ""
        } else {
            SettingsStringEncoder_v1.encrypt(it) ?: ""
        }
    }

    @TypeConverter
    fun toPlainPassword(encrypted: String): ChatRoomPassword = encrypted.let {
        // An empty column or a null decrypt result reads back as an empty password, never null.
        ChatRoomPassword(if (it.isEmpty()) "" else SettingsStringEncoder_v1.decrypt(it) ?: "")
    }

    @TypeConverter
    fun toParticipantsSet(participants: String): ParticipantsSet = ParticipantsSet(participants)

    @TypeConverter
    fun toParticipantsString(participantsSet: ParticipantsSet): String =
        participantsSet.serializedParticipantKeys

    /**
     * valueOf throws IllegalArgumentException if the stored text matches no ChatRoomState name.
     */
    @TypeConverter
    fun toChatRoomState(string: String): ChatRoomState = ChatRoomState.valueOf(string)

    @TypeConverter
    fun toStateString(state: ChatRoomState): String = state.name
}
