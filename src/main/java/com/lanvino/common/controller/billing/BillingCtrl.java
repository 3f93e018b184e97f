/*
 * Tracks which EBillingItem products the store reports as owned, and reports billing problems as
 * one pending BillingNotification. When the controller is ready, restorePurchases is handed to
 * offloadLightWork; it compares the store's product ids with each item and tells observers about
 * each item whose state flips. A failure becomes the pending notification unless a per-type flag
 * in the billing preferences suppresses it. suppressNotifications sets that flag and clears a
 * matching pending notification.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.stubs.billing.BillingService;

import java.util.EnumSet;
import java.util.Set;

/**
 * Restores the user's purchases from the store once the controllers are ready and answers what
 * has been paid for. Billing problems become a pending notification unless the user suppressed
 * that type.
 */
public class BillingCtrl extends RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> implements IBillingCtrlActions {
	private static final String TAG = "BillingCtrl";
	private static final String PREFS = "billing";

	private final Set<EBillingItem> mPurchased = EnumSet.noneOf(EBillingItem.class);
	private volatile BillingNotification mPendingNotification;

	public BillingCtrl(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onReadyCtrl() {
		super.onReadyCtrl();
		// offloadLightWork reports whether the job was accepted; on false, no restore runs for
		// this start and only the error is logged.
		if (!offloadLightWork(this::restorePurchases)) {
			Log.e(TAG, "onReadyCtrl: restoring purchases was not scheduled");
		}
	}

	void restorePurchases() {
		if (!BillingUtils.isBillingAvailable()) {
			setPending(BillingNotification.ENotificationType.GoogleBillingNotSupported);
			return;
		}
		// A null set means the store could not answer, which is kept apart from an empty set: an
		// empty set simply marks every item as not purchased.
		Set<String> owned = BillingService.getPurchasedProductIds();
		if (owned == null) {
			setPending(BillingNotification.ENotificationType.GoogleCouldNotRestoreTransactions);
			return;
		}
		for (EBillingItem item : EBillingItem.values()) {
			boolean purchased = owned.contains(item.getProductId());
			boolean changed;
			// The lock covers only the set change, so observers are called outside it. add and
			// remove return whether the set changed; for example, an item already held and still
			// owned gives false and no callback.
			synchronized (mPurchased) {
				changed = purchased ? mPurchased.add(item) : mPurchased.remove(item);
			}
			if (changed) {
				notifyObserver(observer -> observer.onItemPurchasedStateChange(item, purchased));
			}
		}
		Log.d(TAG, "restorePurchases: owned " + owned.size() + " product(s)");
	}

	private void setPending(BillingNotification.ENotificationType type) {
		if (getPrefs().getBoolean(type.name(), false)) {
			Log.d(TAG, "setPending: " + type + " is suppressed");
			return;
		}
		mPendingNotification = new BillingNotification(type, null);
		notifyObserver(IBillingCtrlObserver::onBillingNotificationPending);
	}

	private SharedPreferences getPrefs() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Nullable
	@Override
	public BillingNotification getPendingNotification() {
		return mPendingNotification;
	}

	@Override
	public void suppressNotifications(BillingNotification.ENotificationType type, boolean suppress) {
		getPrefs().edit().putBoolean(type.name(), suppress).apply();
		BillingNotification pending = mPendingNotification;
		// The pending notification is cleared only when suppressing the very type now pending;
		// unsuppressing never brings a dropped notification back.
		if (suppress && pending != null && pending.getNotificationType() == type) {
			mPendingNotification = null;
		}
	}

	@Override
	public boolean isSubscriptionLicensingEnabled() {
		return getContext().getResources().getBoolean(R.bool.app_subscription_licensing);
	}

	@Override
	public boolean isPurchased(EBillingItem item) {
		synchronized (mPurchased) {
			return mPurchased.contains(item);
		}
	}

	@Override
	public IBillingCtrlActions getEvents() {
		return this;
	}
}
