/*
 * Holds one process-wide instance with the actions/events object of each hub controller, so
 * callers can reach them through get() without going to the hub. create builds it from an
 * IController, reading each controller's getEvents() once in the constructor. The fields are
 * final, so an instance keeps what the controllers returned at that moment, and only a new create
 * picks up other objects. destroy clears the instance, after which get() returns null and
 * isDestroyed() is true, so callers must be ready for null before create and after shutdown.
 */
package com.lanvino.common.controller;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlActions;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contacts.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * Process-wide facade over the controllers' actions/events, filled from the hub when it is built
 * and dropped when it shuts down.
 */
public final class Controllers {

	/**
	 * volatile so that a create or destroy on one thread is seen by get on another; a caller
	 * should keep get() in a local, since a second call may already return null.
	 */
	private static volatile Controllers sInstance;

	/**
	 * The hub this instance was built from.
	 */
	public final IController base;
	public final ISettingsCtrlActions settings;
	public final IAccountsCtrlActions accounts;
	public final IPhoneCtrlEvents phone;
	public final IImCtrlEvents im;
	public final IBuddyCtrlEvents buddy;
	public final IMigrateCtrlActions migrate;
	public final IBillingCtrlActions billing;
	public final IRemoteSyncCtrlActions remoteSync;
	public final ILicenseCtrlActions license;
	public final IImageCtrlActions image;
	public final IGenbandContactCtrlEvents genbandContact;
	public final IContactsCtrlEvents contacts;
	public final IPushCtrlActions push;
	public final ICommLogCtrlEvents callLog;
	public final ICollaborationActions collaboration;
	public final IPresenceCtrlEvents presence;
	public final IBroadworksCtrlActions broadworks;
	public final IBWContactCtrlEvents broadworksContacts;
	public final IProvisioningCtrlActions provisioning;

	/**
	 * Every controller getter of the hub must return non-null here, or construction throws a
	 * NullPointerException and sInstance keeps its earlier value. Some names differ from the
	 * getters, e.g. callLog comes from getLocalCommLogCtrl.
	 */
	private Controllers(@NonNull IController controller) {
		base = controller;
		settings = controller.getSettingsCtrl().getEvents();
		accounts = controller.getAccountsCtrl().getEvents();
		phone = controller.getPhoneCtrl().getEvents();
		im = controller.getImCtrl().getEvents();
		buddy = controller.getBuddyCtrl().getEvents();
		migrate = controller.getMigrateCtrl().getEvents();
		billing = controller.getBillingCtrl().getEvents();
		remoteSync = controller.getRemoteSyncCtrl().getEvents();
		license = controller.getLicenseCtrl().getEvents();
		image = controller.getImageCtrl().getEvents();
		genbandContact = controller.getGenbandContactCtrl().getEvents();
		contacts = controller.getContactsCtrl().getEvents();
		push = controller.getPushCtrl().getEvents();
		callLog = controller.getLocalCommLogCtrl().getEvents();
		collaboration = controller.getCollaborationCtrl().getEvents();
		presence = controller.getPresenceCtrl().getEvents();
		broadworks = controller.getBroadworksCtrl().getEvents();
		broadworksContacts = controller.getBWContactCtrl().getEvents();
		provisioning = controller.getProvisioningCtrl().getEvents();
	}

	/**
	 * Replaces any earlier instance; the new one is fully built before the volatile write
	 * publishes it.
	 */
	public static void create(@NonNull IController controller) {
		sInstance = new Controllers(controller);
	}

	/** Null once the hub has shut down (or before it is built). */
	public static Controllers get() {
		return sInstance;
	}

	/**
	 * From here on, get() returns null until create is called again.
	 */
	public static void destroy() {
		sInstance = null;
	}

	/**
	 * Only reads the field once, so the answer can be out of date by the time the caller acts on
	 * it.
	 */
	public static boolean isDestroyed() {
		return sInstance == null;
	}
}
