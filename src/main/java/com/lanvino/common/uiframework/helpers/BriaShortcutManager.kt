/*
 * Keeps the launcher's dynamic shortcuts in step with the call log: a fixed compose-message
 * shortcut plus one call shortcut for each of up to three call log entries. The constructor builds
 * the message shortcut and registers with the comm log observable. Each cursor refresh calls
 * update, which rebuilds the whole shortcut set. Each entry's contact is found through a chain of
 * blocking lookups, and its icon comes from the contact photo or a default avatar. destroy must be
 * called to detach the observer.
 */
package com.lanvino.common.uiframework.helpers

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.support.annotation.RequiresApi

import com.lanvino.common.R
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.commlog.CallLogDataObject
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Utils

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * The class needs API 25 for ShortcutManager, and update adds its own check for API 26.
 */
@RequiresApi(Build.VERSION_CODES.N_MR1)
@TargetApi(23)
@SuppressLint("RxSubscribeOnError")
class BriaShortcutManager(
    val context: Context,
    val mCallLogCtrlObserver: IObservable<ICommLogCtrlObserver>,
    val mCallLogCtrlEvents: ICommLogCtrlEvents,
    val settings: Settings,
    val contactCtrlEvents: IContactsCtrlEvents
) : ICommLogCtrlObserver, IBriaShortcutManager {

    private val TAG = "BriaShortcutManager"

    /**
     * The !! makes construction throw if the system service is unavailable.
     */
    private var shortcutManager: ShortcutManager = context.getSystemService<ShortcutManager>(ShortcutManager::class.java)!!
    /**
     * Built once in init and re-added on every update instead of being rebuilt.
     */
    private var shortcutInfoMessage: ShortcutInfo

    init {
        val intent = Intent(context, ModuleClassFinder.getInstance().mainActivityClass)
        intent.action = "FAST_SHORTCUT_ACTION_MESSAGE"
        // The fixed id "composeIM" means re-adding after removeAllDynamicShortcuts gives back the
        // same shortcut.
        shortcutInfoMessage = ShortcutInfo.Builder(context, "composeIM")
            .setShortLabel(context.getString(R.string.tComposeNewIM))
            .setLongLabel(context.getString(R.string.tComposeNewIM))
            .setIcon(Icon.createWithResource(context, R.drawable.icon_message_active))
            .setIntent(intent)
            .build()
        // Runs after shortcutInfoMessage is assigned, so an update triggered through the observer
        // finds it set.
        mCallLogCtrlObserver.attachObserver(this)
    }

    @SuppressLint("RxLeakedSubscription")
    override fun update() {
        // On older APIs, or with the feature setting off, existing dynamic shortcuts are left
        // untouched.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && settings.getBool(ESetting.FeatureShortcutManager)) {
            val callIntent = Intent(context, ModuleClassFinder.getInstance().mainActivityClass)
            callIntent.action = "FAST_SHORTCUT_ACTION_CALL"
            // Reading and subscribing happen on Schedulers.single() with no observeOn, so the
            // blocking contact and bitmap work inside map also runs there, one update at a time. A
            // log with fewer than three entries yields fewer shortcuts, and an empty log leaves
            // only the message shortcut.
            Single.fromCallable { Controllers.get().callLog.getAllCallLogs().take(3)}
                .subscribeOn(Schedulers.single())
                .subscribe({ arrayList ->
                    shortcutManager.removeAllDynamicShortcuts()
                    // Clearing first and then adding keeps the set at most four: one message
                    // shortcut and three call shortcuts.
                    shortcutManager.addDynamicShortcuts(listOf<ShortcutInfo>(shortcutInfoMessage))
                    // If building any entry throws, the removal and the message shortcut have
                    // already been applied.
                    shortcutManager.addDynamicShortcuts(arrayList
                        .map {
                            // Null when no lookup matches, which makes the icon fall back to the
                            // default avatar.
                            val contact = getContact(it)
                            var name = it.remoteName
                            // For example, a null remoteName with number 1001 gives the label
                            // 1001.
                            if (name.isNullOrEmpty()) {
                                name = it.number
                            }
                            // A single callIntent instance is reused and its data is set again for
                            // each entry.
                            callIntent.data = Uri.fromParts(
                                "sip",
                                it.number, null
                            )
                            val icon = Icon
                                .createWithBitmap(getBitmapFromContact(contact))
                            // Using the call log id keeps shortcut ids distinct per entry.
                            ShortcutInfo.Builder(context, it.id.toString())
                                .setShortLabel(name)
                                .setLongLabel(name)
                                .setIcon(icon)
                                .setIntent(callIntent)
                                .build()
                        })
                }, {
                    // The error is reported through crashInDebug, and no retry is made.
                    Utils.crashInDebug(TAG, it)
                })
        }
    }

    /**
     * No-op; rebuilding is driven only by onCallLogCursorRefreshed.
     */
    override fun onLogListUpdated() {
    }

    override fun onMissedCallListUpdated(missedCallCount: Int) {
    }

    override fun onCallLogCursorRefreshed() {
        update()
    }

    // Looks the contact up by id first, then by each number variant in turn.
    protected fun getContact(callLogDataObject: CallLogDataObject): Contact? {
        // The logged name narrows every number-based fallback through andDisplayName.
        val name = callLogDataObject.name
        val contactsApi = contactCtrlEvents.contactsApi
        return try {
            // Each onErrorResumeNext moves to the next lookup only when the previous one errors.
            // The order is: id, number without domain, sanitized number with domain, number with
            // domain, sanitized number without domain. blockingFirst blocks the caller and throws
            // if the last lookup fails or the stream is empty.
            contactsApi.getContact().byId(callLogDataObject.contactId).withAllData().asObservable()
                .onErrorResumeNext(
                    contactsApi.getContact()
                        .byNumber(getNumberWithoutDomain(callLogDataObject)).andDisplayName(name)
                        .withAllData().asObservable()
                ).onErrorResumeNext(
                    contactsApi.getContact()
                        .byNumber(getSanitizedNumberWithDomain(callLogDataObject))
                        .andDisplayName(name).withAllData().asObservable()
                ).onErrorResumeNext(
                    contactsApi.getContact()
                        .byNumber(getNumberWithDomain(callLogDataObject)).andDisplayName(name)
                        .withAllData().asObservable()
                ).onErrorResumeNext(
                    contactsApi.getContact().byNumber(getSanitizedNumberWithoutDomain(callLogDataObject)).andDisplayName(name)
                        .withAllData().asObservable()
                ).blockingFirst()
        } catch (e: Exception) {
            // Any failure, including the last lookup failing, is turned into null.
            null
        }
    }

    /**
     * Once detached, cursor refreshes no longer trigger update.
     */
    override fun destroy() {
        mCallLogCtrlObserver.detachObserver(this)
    }

    /**
     * This and the three helpers below delegate to the comm log events, so the caller can override
     * how the number variants are formed.
     */
    protected fun getNumberWithoutDomain(callLogDataObject: CallLogDataObject): String {
        return mCallLogCtrlEvents.getNumberWithoutDomain(callLogDataObject)
    }

    protected fun getSanitizedNumberWithDomain(callLogDataObject: CallLogDataObject): String {
        return mCallLogCtrlEvents.getSanitizedNumberWithDomain(callLogDataObject)
    }

    protected fun getNumberWithDomain(callLogDataObject: CallLogDataObject): String {
        return mCallLogCtrlEvents.getNumberWithDomain(callLogDataObject)
    }

    protected fun getSanitizedNumberWithoutDomain(callLogDataObject: CallLogDataObject): String {
        return mCallLogCtrlEvents.getSanitizedNumberWithoutDomain(callLogDataObject)
    }

    /**
     * Blocks until a bitmap is ready. The result is either the contact photo, circle-cropped to
     * 100x100, or the default avatar.
     */
    fun getBitmapFromContact(contact: Contact?): Bitmap {
        val fromCallable =
            Maybe.fromCallable<Bitmap> { (AndroidUtils.getDrawable(context, R.drawable.default_avatar) as BitmapDrawable).bitmap }

        if (contact == null) {
            return fromCallable.blockingGet()
        }
        // The photo loads on io and the Glide crop runs on computation. A contact without a photo
        // yields an empty Maybe, which switchIfEmpty replaces with the default avatar. A load or
        // Glide error instead throws from blockingGet into the caller's map.
        return contact.getPhotoAsMaybe(context)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .map { bitmap: Bitmap ->
                GlideApp.with(context)
                    .asBitmap()
                    .load(bitmap)
                    .circleCrop()
                    .into(100, 100)
                    .get()
            }
            .observeOn(Schedulers.io())
            .switchIfEmpty(fromCallable)
            .blockingGet()
    }
}
