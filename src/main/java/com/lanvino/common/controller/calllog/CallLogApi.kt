/*
 * Declares the call-log store's operations: writes and deletes return a Single, reads return a
 * Flowable, and destroy releases the backing store.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import io.reactivex.Flowable
import io.reactivex.Single

interface CallLogApi {
    fun put(callLogEntity: CallLogEntity): Single<Long>
    fun get(id: Long): Flowable<CallLogEntity>
    fun delete(vararg entities: CallLogEntity): Single<Unit>
    fun delete(callType: CallType): Single<Unit>
    fun deleteAll(): Single<Unit>
    fun getAll(): Flowable<List<CallLogEntity>>
    fun destroy()
}
