/*
 * Holds one Room database for call logs, built lazily from the application context and shared by
 * every caller of get. destroy closes it and forgets it, so the next get reopens calllog.db.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.content.Context
import com.lanvino.common.controller.calllog.db.convertors.CallTypeConverter

/**
 * Version 1 with no migrations: changing CallLogEntity's columns needs a version bump and a
 * migration, or Room fails when it opens an existing file.
 */
@Database(entities = [CallLogEntity::class], version = 1, exportSchema = false)
@TypeConverters(CallTypeConverter::class)
internal abstract class CallLogDatabase: RoomDatabase() {

    abstract fun callLogDao(): CallLogDao

    companion object {

        @Volatile private var INSTANCE: CallLogDatabase? = null

        /**
         * Once the instance exists, the volatile read skips the lock. The second null check inside
         * the lock stops two racing threads from each building a database.
         */
        fun get(context: Context): CallLogDatabase =
                INSTANCE ?: synchronized(this) {
                    INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
                }

        private fun buildDatabase(context: Context) = Room.databaseBuilder(context.applicationContext,
                CallLogDatabase::class.java, "calllog.db")
                .build()

        fun destroy() {
            INSTANCE?.close()
            INSTANCE = null
        }
    }

}
