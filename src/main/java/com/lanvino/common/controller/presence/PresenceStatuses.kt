/*
 * Keeps the list of presence choices offered to the user in step with two feature settings and the
 * active IM accounts. The list is rebuilt once at construction. It is rebuilt again on each
 * account list or account status event from accountEvents, and each rebuild notifies presence
 * observers. Callers read list, usually after onPresenceListUpdated fires. shutdown stops the
 * account-driven rebuilds.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.accounts.AccountsChangeInfo
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.VoiceMail
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate

/**
 * Maintains list of presence statuses for a phone.
 * The list is rebuilt when accounts or their status change.
 * Observable interface notifies when the presence list changes.
 */
class PresenceStatuses(private val settings: ISettingsReader<ESetting>,
					   private val accountsController: IAccountsCtrlActions,
					   private val accountEvents: IObservable<IAccountsCtrlObserver>) {

	/** Current presence list. */
	private var mPresenceStatuses: List<EPresenceStatus> = emptyList()

	/** Notifies observers when mPresenceStatuses list changes. */
	private val mObservable: SyncObservableDelegate<IPresenceStatusesObserver> =
			SyncObservableDelegate<IPresenceStatusesObserver>()

	/**
	 * Only account list and account status events trigger a rebuild. Primary account, voicemail
	 * number and VPN events are ignored.
	 */
	private val mAccountsObserver: IAccountsCtrlObserver = object : IAccountsCtrlObserver {
		override fun onAccountsChanged(changes: AccountsChangeInfo?) {
			updatePresenceStatuses()
		}

		override fun onAccountStatusChanged(account: Account?, isPushTunnel: Boolean) {
			updatePresenceStatuses()
		}

		override fun onPrimaryAccountChanged(primaryAccount: Account?) {}
		override fun onAccountVMNumberChanged(voiceMail: VoiceMail?) {}
		override fun onVpnConnectionFailed(errCode: Int, msg: String?) {}
	}

	/**
	 * The list is built before the account observer is attached, so list is filled as soon as
	 * construction ends. No presence observer can be attached yet at this point, so this first
	 * notification reaches nobody.
	 */
	init {
		updatePresenceStatuses()
		accountEvents.attachObserver(mAccountsObserver)
	}

	/**
	 * After this call, list keeps its last value and no longer follows account changes. Presence
	 * observers stay attached.
	 */
	fun shutdown() {
		accountEvents.detachObserver(mAccountsObserver)
	}

	val list: List<EPresenceStatus>
		get() = mPresenceStatuses

	val observable: IObservable<IPresenceStatusesObserver>
		get() = mObservable

	private fun updatePresenceStatuses() {
		// Create new presence status list
		val isGenband = settings.getBool(ESetting.FeatureGenband)
		val isPassivePresence = settings.getBool(ESetting.FeaturePassivePresence)
		val noActiveImAccounts = accountsController.getActiveImAccounts().isEmpty()
		// The order of the branches sets the priority. FeatureGenband wins over
		// FeaturePassivePresence, and either one wins over the account check. For example, with
		// Genband on and no active IM accounts, the seven-entry list is still chosen.
		mPresenceStatuses = when {
			isGenband -> listOf(EPresenceStatus.Connected,
					EPresenceStatus.Away,
					EPresenceStatus.OutToLunch,
					EPresenceStatus.Busy,
					EPresenceStatus.OnVacation,
					EPresenceStatus.DoNotDisturb,
					EPresenceStatus.AppearOffline)
			isPassivePresence -> listOf(EPresenceStatus.Available,
					EPresenceStatus.Away,
					EPresenceStatus.Busy,
					EPresenceStatus.DoNotDisturb,
					EPresenceStatus.AppearOffline)
			// Reached only when both feature settings are off. Without any active IM account, just
			// Offline and DoNotDisturb are offered.
			noActiveImAccounts -> listOf(EPresenceStatus.Offline,
					EPresenceStatus.DoNotDisturb)
			else -> listOf(EPresenceStatus.Available,
					EPresenceStatus.Away,
					EPresenceStatus.Busy,
					EPresenceStatus.DoNotDisturb,
					EPresenceStatus.OnThePhone,
					EPresenceStatus.AppearOffline)
		}
		// Observers are notified on every rebuild, even when the new list equals the old one.
		observable.notifyObserver(INotificationAction<IPresenceStatusesObserver> { it.onPresenceListUpdated() })
	}

	interface IPresenceStatusesObserver {
		/** Notifies that list of status value exposed by presence controller has changed. */
		fun onPresenceListUpdated()
	}
}
