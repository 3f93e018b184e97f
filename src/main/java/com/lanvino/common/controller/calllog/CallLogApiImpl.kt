/*
 * Wraps a call-log DAO in Rx types for the controllers. The DAO is chosen once, at construction,
 * from the BroadWorks settings. Writes run on the IO scheduler, while reads pass the DAO's own
 * Flowables through unchanged.
 */
package com.lanvino.common.controller.calllog

import android.content.Context
import com.lanvino.common.controller.IController
import com.lanvino.common.controller.calllog.db.BwCallLogDao
import com.lanvino.common.controller.calllog.db.CallLogDao
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.settings.ESetting
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class CallLogApiImpl(private val context: Context,
                     controller: IController): CallLogApi {

    /**
     * Evaluated once, when the object is built, so later changes to either setting take effect
     * only in a new instance. For example, BroadWorks enabled with the setting false still gives
     * the Room DAO.
     */
    private val mCallLogDao: CallLogDao = let {
        val broadworksEnabled = controller.broadworksCtrl.events.isBroadworksEnabled
        val broadworksEnterpriseCallLogSupported = broadworksEnabled &&
                controller.settingsCtrl.events.getBool(ESetting.BroadWorksEnterpriseCallLog)

        if (!broadworksEnterpriseCallLogSupported) {
            CallLogDatabase.get(context).callLogDao()
        } else {
            BwCallLogDao()
        }
    }

    /**
     * fromCallable defers the blocking DAO call until subscription, and subscribeOn moves it to
     * the IO pool, because Room rejects queries on the main thread.
     */
    override fun put(callLogEntity: CallLogEntity): Single<Long> = Single.fromCallable {
        mCallLogDao.put(callLogEntity)
    }.subscribeOn(Schedulers.io())

    override fun get(id: Long): Flowable<CallLogEntity> = mCallLogDao.get(id)

    override fun delete( vararg entities: CallLogEntity) = Single.fromCallable {
        mCallLogDao.delete(*entities)
    }.subscribeOn(Schedulers.io())

    override fun delete(callType: CallType): Single<Unit> = Single.fromCallable {
        mCallLogDao.delete(callType)
    }.subscribeOn(Schedulers.io())


    override fun deleteAll(): Single<Unit>  = Single.fromCallable {
        mCallLogDao.deleteAll()
    }.subscribeOn(Schedulers.io())

    override fun getAll(): Flowable<List<CallLogEntity>> = mCallLogDao.getAll()

    /**
     * Closes the database singleton that every caller shares. The next CallLogDatabase.get call
     * opens a fresh one.
     */
    override fun destroy() {
        CallLogDatabase.destroy()
    }

}
