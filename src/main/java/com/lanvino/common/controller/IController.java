/*
 * Defines the central hub through which the app reaches each feature controller. Each feature
 * controller is returned as an IRealCtrlBase typed with the observer interface that receives its
 * callbacks and the interface exposing its operations. Beside those getters, the hub offers audio
 * helpers for volume and tone playback, access to the shared SipStackManager, registration of one
 * coordinated-event listener, shutdown, and a storage switch. Callers obtain a controller here,
 * then attach observers or invoke actions on it, rather than holding feature controllers directly.
 */
package com.lanvino.common.controller;

import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlActions;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlObserver;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contacts.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contacts.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contacts.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contacts.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contacts.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contacts.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contacts.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contacts.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contacts.local.IContactsCtrlObserver;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.onboarding.IOnboardingActions;
import com.lanvino.common.controller.onboarding.IOnboardingObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.power.IPowerCtrlActions;
import com.lanvino.common.controller.power.IPowerCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.quicksettings.IQuickSettingsTileCtrlActions;
import com.lanvino.common.controller.quicksettings.IQuickSettingsTileCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uiframework.presenters.CoordinatedEventListener;

public interface IController {

	// --- controllers getters ---
	IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl();
	/**
	 * Every getter uses the same two type parameters. The first is the observer type that can be
	 * attached, and the second is the interface through which the controller's operations are
	 * reached.
	 */
	IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl();
	IRealCtrlBase<IBroadworksCtrlObserver, IBroadworksCtrlActions> getBroadworksCtrl();
	IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl();
	IRealCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions> getCallHeadCtrl();
	/**
	 * Here the second parameter is an Events interface rather than an Actions one. The same
	 * pattern repeats for contacts, comm log, instant messaging, phone, video, presence and the
	 * emergency address controller.
	 */
	IRealCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> getCallManagementCtrl();
	IRealCtrlBase<ICollaborationObserver, ICollaborationActions> getCollaborationCtrl();
	IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl();
	IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl();
	IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl();
	IRealCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> getLdapContactCtrl();
	IRealCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl();
	/**
	 * This getter and the next share the same observer and event types, so one observer
	 * implementation can be attached to either comm log source.
	 */
	IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getBroadWorksCommLogCtrl();
	IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getLocalCommLogCtrl();
	IRealCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl();
	IRealCtrlBase<IImageCtrlObserver, IImageCtrlActions> getImageCtrl();
	IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl();
	IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl();
	IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl();
	IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl();
	IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl();
	IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl();
	IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl();
	/**
	 * For this getter and the next, the second type parameter is the controller interface itself
	 * instead of a separate actions interface.
	 */
	IRealCtrlBase<IGoodControllerObserver, IGoodController> getGoodController();
	IRealCtrlBase<ISsmControllerObserver, ISsmController> getSsmController();
	IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> getMigrateCtrl();
	IRealCtrlBase<IOnboardingObserver, IOnboardingActions> getOnboardingController();
	IRealCtrlBase<IQuickSettingsTileCtrlObserver, IQuickSettingsTileCtrlActions> getQuickSettingsTileController();
	IRealCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> getRemoteSyncCtrl();
	IRealCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> getE911AddressCtrl();
	IRealCtrlBase<IPowerCtrlObserver, IPowerCtrlActions> getPowerCtrl();
	IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl();

	// --- convenience methods ---
	void handleVolumeChange(int stream, int index);
	/**
	 * Receives the tone type and key as ints.
	 */
	void playDTMF(int type, int key);
	/**
	 * Returns an int code for the given key; the mapping belongs to the implementation.
	 */
	int getDtmfCode(int key);

	/**
	 * Gives callers direct access to the shared stack manager, which feature controllers receive
	 * through onStackManagerInitialized.
	 */
	SipStackManager getSipStackManager();

	// --- listeners ---
	void setCoordinatedEventListener(@Nullable CoordinatedEventListener listener);
	void removeCoordinatedEventListener(@Nullable CoordinatedEventListener listener);

	// --- lifecycle ---
	void shutDown();

    /**
     * RCtrlBase gives feature controllers an empty default for this call, so only controllers that
     * override it react to a storage switch.
     */
    void switchStorage(boolean isPrivate);
}
