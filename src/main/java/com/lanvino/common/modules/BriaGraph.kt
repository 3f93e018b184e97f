package com.lanvino.common.modules

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.support.v4.app.NotificationManagerCompat
import com.lanvino.common.ProcessLifecycleTracker
import com.lanvino.common.controller.Controller
import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents
import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.presence.IPresenceCtrlEvents
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.modules.android.AndroidSoundInfo
import com.lanvino.common.modules.android.AppLifetimeReceivers
import com.lanvino.common.modules.android.BackgroundForegroundScreenOffReceiver
import com.lanvino.common.modules.store.GoodReviewDriver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.helpers.BriaShortcutManager
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Utils
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Deque
import java.util.regex.Pattern
import net.hockeyapp.android.CrashManager

/**
 * Simple Kotlin DI graph used to store Bria runtime services and services chain initiated by application startup.
 *
 * Services are initialized/constructed at the moment somebody accesses DI property and destroyed when DI are reset.
 * Order of construction and shutdown matters and cannot be known upfront. It's responsibility of the caller to make correct construction and shutdown chain.
 *
 * Shutdown is implemented as reverse invocation of service properties. Each service must be registered by [BriaGraph.registerForShutdown] method otherwise it won't be shutdown correctly.
 *
 * Definitions of services matters and should follow these quick guidelines:
 * - objects should be public if needed for Application level - should be exposed by [BriaGraph] directly
 * - Activity level objects should be declared and accessed by application components
 *
 * It's possible to use this simply service hub also for creation of objects which are not needed on application level but only on lower levels. Still it's recommended to use local DI instead of it on each application component.
 *
 * DI Array should contain mostly Application level objects.
 */
@SuppressLint("NewApi")
object BriaGraph {

    private const val LOG_TAG = "BriaGraph"

    /**
     * Kotlin lazy values stay cached after shutdown. Accessing a property again returns the old
     * instance and does not push it onto this stack a second time.
     */
    private val stack: Deque<() -> Unit>

    init {
        stack = ArrayDeque()
    }

    /**
     * Must be set by initialize before any property that reads `application` (for example
     * appLifetimeReceivers) is first accessed. Otherwise that access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var application: Application

    fun initialize(application: Application) {
        this.application = application
    }

    /**
     * Returns the value unchanged so a lazy initializer can wrap construction and registration in
     * one expression. Each call pushes one callback. The stack is LIFO, so the last service
     * registered is the first one shut down.
     */
    private fun <T> registerForShutdown(value: T, callback: (T) -> Unit): T {
        val noArgCallback = { callback(value) }
        stack.push(noArgCallback)
        return value
    }

    /**
     * This is a place for reverse invocation of all objects registered for shutdown with [BriaGraph.registerForShutdown].
     */
    fun shutdown() {
        // Drains the stack completely, and an empty stack is a no-op. Catching Throwable per
        // callback means one failing shutdown does not stop the remaining ones from running.
        while (stack.isNotEmpty()) {
            try {
                stack.pop().invoke()
            } catch (e: Throwable) {
                Utils.crashInDebug(LOG_TAG, e)
            }
        }
    }

    /*
     * Examples of usages with shutdown chain:
     * STARTUP: First a, then b
     * SHUTDOWN: First b, then a
     * REASON: b depends on a
     */
    class A {
        /**
         * When left null, shutdown does nothing.
         */
        var shutdownCallback: (() -> Unit)? = null

        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }

    val a: A by lazy {
        registerForShutdown(A(), A::shutdown)
    }

    class BDependsOnA(val a: A) {
        var shutdownCallback: (() -> Unit)? = null

        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }

    val bDependsOnA: BDependsOnA by lazy {
        // The argument `a` is evaluated before registerForShutdown runs. This registers `a` first
        // (on its first access), so `bDependsOnA` is popped and shut down before `a`.
        registerForShutdown(BDependsOnA(a), BDependsOnA::shutdown)
    }

    val settings: Settings by lazy { createSettings() }
    val androidSoundInfo: AndroidSoundInfo by lazy { createAndroidSoundInfo() }
    val appLifetimeReceivers: AppLifetimeReceivers by lazy { AppLifetimeReceivers(application, BackgroundForegroundScreenOffReceiver()) }
    val processLifecycleTracker: ProcessLifecycleTracker by lazy { createProcessLifecycleTracker() }
    val networkModule: NetworkModule by lazy { createNetworkModule() }
    /**
     * All constructor arguments are resolved before this instance is registered. Anything they
     * register is pushed earlier, so it is shut down after the shortcut manager.
     */
    val shortcutManager: BriaShortcutManager by lazy { registerForShutdown(BriaShortcutManager(application, callLogObservable, callLogActions, settings, contactCtrl), BriaShortcutManager::shutdown) }
    val orion: Orion by lazy { createOrion() }
    val goodReviewDriver: GoodReviewDriver by lazy { createGoodReviewDriver() }
    val cpcCallingSchemesPattern: Pattern by lazy { createCpcCallingSchemesPattern() }
    val notificationManager: NotificationManagerCompat by lazy { createNotificationManager() }
    val notificationsHandler: NotificationsHandler by lazy { createNotificationsHandler() }
    val presenceStatuses: PresenceStatuses by lazy { createPresenceStatuses() }
    val presenceDataProvider: ISimpleDataProvider<EPresenceStatus> by lazy { createPresenceDataProvider() }
    val accountsController: IAccountsCtrlActions by lazy { createAccountsController() }
    val accountsObservable: IObservable<IAccountsCtrlObserver> by lazy { createAccountsObservable() }
    val licenseController: ILicenseCtrlActions by lazy { createLicenseController() }
    val presenceController: IPresenceCtrlEvents by lazy { createPresenceController() }
    val callLogActions: ICommLogCtrlEvents by lazy { createCallLogActions() }
    val contactCtrl: IContactsCtrlEvents by lazy { createContactCtrl() }
    val buddyCtrl: IBuddyCtrlEvents by lazy { createBuddyCtrl() }
    val buddyObservable: IObservable<IBuddyCtrlObserver> by lazy { createBuddyObservable() }
    val callLogObservable: IObservable<ICommLogCtrlObserver> by lazy { createCallLogObservable() }
    val crashlytics: ICrashlytics by lazy { createCrashlytics() }
    val teams: TeamsModule by lazy { createTeams() }

    private fun controller(): Controller = ControllerObservable.getObservable().blockingFirst()

    private fun createSettings(): Settings = Settings.get(application)
    private fun createAndroidSoundInfo() = AndroidSoundInfo(application)
    private fun createProcessLifecycleTracker() =
        registerForShutdown(ProcessLifecycleTracker(application), ProcessLifecycleTracker::shutdown)
    private fun createNetworkModule() = NetworkModule(application)
    private fun createOrion() = registerForShutdown(Orion(application), Orion::destroy)
    private fun createGoodReviewDriver() = GoodReviewDriver(application)
    private fun createCpcCallingSchemesPattern(): Pattern =
        Pattern.compile("^(sip|sips|tel|callto|im|xmpp):", Pattern.CASE_INSENSITIVE)
    private fun createNotificationManager() = NotificationManagerCompat.from(application)
    private fun createNotificationsHandler() =
        NotificationsHandler(application, ControllerObservable.getObservable(), notificationManager)
    private fun createPresenceStatuses() =
        registerForShutdown(PresenceStatuses(settings, accountsController, accountsObservable), PresenceStatuses::shutdown)
    private fun createPresenceDataProvider(): ISimpleDataProvider<EPresenceStatus> = object : ISimpleDataProvider<EPresenceStatus> {
        override fun getItemsCount(): Int = presenceStatuses.list.size
        override fun getItemAt(position: Int): EPresenceStatus = presenceStatuses.list[position]
        override fun clean() {}
    }
    private fun createAccountsController(): IAccountsCtrlActions = controller().accountsCtrl.events
    private fun createAccountsObservable(): IObservable<IAccountsCtrlObserver> = controller().accountsCtrl.observable
    private fun createLicenseController(): ILicenseCtrlActions = controller().licenseCtrl.events
    private fun createPresenceController(): IPresenceCtrlEvents = controller().presenceCtrl.events
    private fun createCallLogActions(): ICommLogCtrlEvents = controller().localCommLogCtrl.events
    private fun createContactCtrl(): IContactsCtrlEvents = controller().contactsCtrl.events
    private fun createBuddyCtrl(): IBuddyCtrlEvents = controller().buddyCtrl.events
    private fun createBuddyObservable(): IObservable<IBuddyCtrlObserver> = controller().buddyCtrl.observable
    private fun createCallLogObservable(): IObservable<ICommLogCtrlObserver> = controller().localCommLogCtrl.observable
    private fun createCrashlytics(): ICrashlytics = object : ICrashlytics {
        override fun sendPendingReports() {
            val context = WeakReference<Context>(application)
            if (Utils.Build.isHockeyAppEnabled(application) && CrashManager.hasStackTraces(context) != 0) {
                CrashManager.submitStackTraces(context, null)
            }
        }
    }
    private fun createTeams() = TeamsModule(accountsController)
}
