package com.lanvino.common.permission

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Announces the outcome of each runtime permission request (permission name and whether it was granted). */
object PermissionsObservable {
    class PermissionWrapper(val permission: String, val granted: Boolean)

    private val results = PublishSubject.create<PermissionWrapper>()

    val observable: Observable<PermissionWrapper> get() = results

    /** Publishes every permission of one request result; [grantResults] holds PackageManager codes. */
    fun notifyResults(permissions: Array<out String>, grantResults: IntArray) {
        for (i in permissions.indices) {
            if (i < grantResults.size) {
                results.onNext(PermissionWrapper(permissions[i], grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED))
            }
        }
    }
}
