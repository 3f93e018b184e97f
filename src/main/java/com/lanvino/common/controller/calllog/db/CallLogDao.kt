/*
 * Room data-access interface for the calllog table, with its implementation generated by Room.
 * Methods returning plain values block the calling thread, while the Flowable and Single queries
 * run when subscribed.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface CallLogDao {

    /**
     * If the primary key already exists, the old row is replaced instead of the insert failing.
     * The returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(callLogEntity: CallLogEntity): Long

    @Query("SELECT * FROM calllog WHERE id IS :id")
    fun get(id: Long): Flowable<CallLogEntity>

    @Delete
    fun delete(vararg callLogEntity: CallLogEntity)

    @Query("DELETE FROM calllog WHERE callType IS :callType")
    fun delete(callType: CallType)

    @Query("DELETE FROM calllog")
    fun deleteAll()

    /**
     * Lists the newest calls first, and Room re-emits the whole list after any change to the
     * table.
     */
    @Query("SELECT * FROM calllog ORDER BY date DESC")
    fun getAll(): Flowable<List<CallLogEntity>> //TODO: check what will be faster, only id + query Flowable<CallLogEntity> or all + get

    @Query("SELECT COUNT(id) FROM calllog")
    fun getCount(): Single<Int>

}
