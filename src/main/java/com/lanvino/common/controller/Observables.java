/*
 * Holds one process-wide instance with the observables of eleven hub controllers, so observers can
 * subscribe through get() without going to the hub. create builds it from an IController, reading
 * each getObservable() once, and destroy clears it, after which get() returns null. Because the
 * fields are final, an instance keeps the observables that existed at create time.
 */
package com.lanvino.common.controller;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contacts.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.util.IObservable;

/**
 * Process-wide facade over the controllers' observables, filled from the hub when it is built and
 * dropped when it shuts down.
 */
public final class Observables {

	/**
	 * volatile so that create and destroy on one thread are seen by get on other threads.
	 */
	private static volatile Observables sInstance;

	public final IObservable<IAccountsCtrlObserver> accounts;
	public final IObservable<IPresenceCtrlObserver> presence;
	public final IObservable<ISsmControllerObserver> ssm;
	/**
	 * localCommLog and broadWorksCommLog share one observer type but come from the local and the
	 * BroadWorks commlog controllers, so a subscriber picks one by the field it uses.
	 */
	public final IObservable<ICommLogCtrlObserver> localCommLog;
	public final IObservable<ICommLogCtrlObserver> broadWorksCommLog;
	public final IObservable<IBuddyCtrlObserver> buddy;
	public final IObservable<ICallManagementCtrlObserver> callManagement;
	public final IObservable<IBillingCtrlObserver> billing;
	public final IObservable<IPushCtrlObserver> push;
	public final IObservable<IMigrateCtrlObserver> migrate;
	public final IObservable<IBWContactCtrlObserver> bwContact;

	/**
	 * Each controller getter must return non-null, or the constructor throws and no new instance
	 * is published.
	 */
	private Observables(@NonNull IController controller) {
		accounts = controller.getAccountsCtrl().getObservable();
		presence = controller.getPresenceCtrl().getObservable();
		ssm = controller.getSsmController().getObservable();
		localCommLog = controller.getLocalCommLogCtrl().getObservable();
		broadWorksCommLog = controller.getBroadWorksCommLogCtrl().getObservable();
		buddy = controller.getBuddyCtrl().getObservable();
		callManagement = controller.getCallManagementCtrl().getObservable();
		billing = controller.getBillingCtrl().getObservable();
		push = controller.getPushCtrl().getObservable();
		migrate = controller.getMigrateCtrl().getObservable();
		bwContact = controller.getBWContactCtrl().getObservable();
	}

	public static void create(@NonNull IController controller) {
		sInstance = new Observables(controller);
	}

	public static Observables get() {
		return sInstance;
	}

	/**
	 * Subscribers who keep an observable they got earlier still hold it; only get() turns null.
	 */
	public static void destroy() {
		sInstance = null;
	}
}
