/*
 * Base of a per-account registration statechart. Subclasses define login, logout and abort, and
 * state actions call fireStatusChange to pass each status to the one observer given at
 * construction. The Android context, manager and account stay fixed for the statechart's life.
 */
package com.lanvino.common.controller.accounts.registration;

import android.content.Context;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.registration.param.EventWrapperParam;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.Statechart;
import com.lanvino.common.util.statecharts.StatechartException;

/** The registration statechart of one account; its states report account statuses to the observer. */
public abstract class RegStatechartBase extends Statechart {
	private static final String TAG = "RegStatechartBase";

	protected final RegManager mRegManager;
	protected final Account mAccount;
	private final Context mContext;
	private final IRegStatusObserver mObserver;

	protected RegStatechartBase(Context context, RegManager regManager, Account account, IRegStatusObserver observer)
			throws StatechartException {
		super("RegStatechart");
		mContext = context;
		mRegManager = regManager;
		mAccount = account;
		mObserver = observer;
	}

	public Context getAndroidContext() {
		return mContext;
	}

	public abstract boolean login(INetworkObserver.ENetworkType networkType);

	public abstract void logout();

	public abstract void abort();

	/**
	 * Always logs, then forwards only when an observer was given, so with a null observer the
	 * status is just logged. The reason and extended arguments reach the observer as its sdkStatus
	 * and sdkReason.
	 */
	public void fireStatusChange(EAccountStatus status, int reason, int extended, int errorcode, String message) {
		Log.d(TAG, "fireStatusChange " + status + " code " + errorcode + " " + message);
		if (mObserver != null) {
			mObserver.onRegStatusChanged(mAccount, status, reason, extended, errorcode, message);
		}
	}

	/** Reports a status with the SDK data the event brought; events of the app itself report 200. */
	public void fireStatusChange(EAccountStatus status, Parameter param) {
		// A null parameter or another parameter type fails the instanceof test and takes the else
		// branch. Example: SDK status 2 with reason 1 and code 403 reaches the observer as 2, 1,
		// 403; a login, id 201, as 0, 0, 200, null.
		if (param instanceof EventWrapperParam && ((EventWrapperParam) param).isSdkEvent()) {
			EventWrapperParam p = (EventWrapperParam) param;
			fireStatusChange(status, p.getEventId(), p.getReason(), p.getCode(), p.getMessage());
		} else {
			fireStatusChange(status, 0, 0, 200, null);
		}
	}
}
