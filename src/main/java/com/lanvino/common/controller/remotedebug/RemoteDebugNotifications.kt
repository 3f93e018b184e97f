/*
 * Shows or hides the remote debug notification based on remote debug status messages, gated by the
 * NotificationsRemoteDebugEnabled setting. The setting is read at construction and read again
 * whenever the settings observer reports that it changed. Turning the setting off cancels the
 * notification right away. Turning it on shows nothing until the next status message arrives.
 * initialize builds the instance from a controller's observable and keeps it in the companion.
 */
package com.lanvino.common.controller.remotedebug

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.util.IObservable
import kotlin.jvm.JvmStatic

class RemoteDebugNotifications(
		remoteDebugCtrlObservable: IObservable<IRemoteDebugCtrlObserver>,
		private val notificationsHandler: NotificationsHandler,
		settings: Settings) {
	private var mNotificationsRemoteDebugEnabled: Boolean

	init {
		mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
		// Observe controllers and attach a listener to each to handle update notifications
		remoteDebugCtrlObservable.attachObserver(object : IRemoteDebugCtrlObserver {
			override fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus) {
				// Only messages in the REMOTE_DEBUG category drive the notification, and their
				// notifBar flag decides show or hide.
				if (remoteDebugStatusMessage.category === RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG) {
					updateRemoteDebugNotification(remoteDebugStatusMessage.notifBar)
				}
			}
		})
		settings.attachObserver(object : ISettingsObserver {
			override fun onSettingsChanged(changedSettings: Set<ESetting>) {
				// The setting is read again here rather than cached from an earlier read, so the
				// flag always matches the stored value.
				if (changedSettings.contains(ESetting.NotificationsRemoteDebugEnabled)) {
					mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
					if (!mNotificationsRemoteDebugEnabled) {
						notificationsHandler.cancelRemoteDebugNotification()
					}
				}
			}

			override fun onOwnerChanged() {}
		}, setOf(ESetting.NotificationsRemoteDebugEnabled))
	}

	private fun updateRemoteDebugNotification(show: Boolean) {
		// While the setting is disabled, status messages are dropped, not kept for later, so
		// enabling it does not replay the last state.
		if (!mNotificationsRemoteDebugEnabled) return
		notificationsHandler.updateRemoteDebugNotification(show)
	}

	companion object {
		/**
		 * Holds the instance built by the most recent initialize call.
		 */
		private var instance: RemoteDebugNotifications? = null

		@JvmStatic
		fun initialize(remoteDebugController: RemoteDebugController,
					   notificationsHandler: NotificationsHandler, settings: Settings) {
			val observable: IObservable<IRemoteDebugCtrlObserver> = remoteDebugController.getObservable()
			instance = RemoteDebugNotifications(observable, notificationsHandler, settings)
		}
	}
}
