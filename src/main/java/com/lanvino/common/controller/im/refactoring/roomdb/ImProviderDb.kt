/*
 * Ties the ChatRoom and Message entities into one Room database and exposes its one DAO. The type
 * converters let Room store field types that SQLite has no column type for.
 */
package com.lanvino.common.controller.im.refactoring.roomdb

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomTypeConverters
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message

/**
 * At version 1 with no exported schema, any entity change needs a version bump and a migration, or
 * Room fails when opening the database.
 */
@Database(entities = [ChatRoom::class, Message::class], version = 1, exportSchema = false)
@TypeConverters(ChatRoomTypeConverters::class)
abstract class ImProviderDb : RoomDatabase() {
    abstract val chatRoomDao: ChatRoomDao
}
