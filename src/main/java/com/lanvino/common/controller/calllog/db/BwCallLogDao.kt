/*
 * Supplies the alternative CallLogDao that CallLogApiImpl picks when BroadWorks is enabled and its
 * enterprise call-log setting is on. It is a plain class, so Room generates nothing for it, and
 * each method does only what its body here does.
 */
package com.lanvino.common.controller.calllog.db

import io.reactivex.Flowable
import io.reactivex.Single

class BwCallLogDao: CallLogDao {
    override fun put(callLogEntity: CallLogEntity): Long {
        TODO("not implemented")
    }

    override fun get(id: Long): Flowable<CallLogEntity> {
        TODO("not implemented")
    }

    override fun delete(vararg callLogEntity: CallLogEntity) {
        TODO("not implemented")
    }

    override fun delete(callType: CallType) {
        TODO("not implemented")
    }

    override fun deleteAll() {
        TODO("not implemented")
    }

    override fun getAll(): Flowable<List<CallLogEntity>> {
        TODO("not implemented")
    }

    override fun getCount(): Single<Int> {
        TODO("not implemented")
    }
}
