/*
 * Holds observers through weak references and passes each change on to every one that is still
 * alive. It implements the observer interface itself, so one call to it reaches them all. Attach,
 * detach and notify are synchronized on this instance, so observers run while that lock is held.
 */
package com.lanvino.common.controller.accounts_v2.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Fans account changes out to weakly held observers, like AccountsStateObservers. */
public class AccountsChangeObservers implements IAccountsChangeObserver {
	private final List<WeakReference<IAccountsChangeObserver>> mObservers = new ArrayList<>();

	public synchronized void attachObserver(IAccountsChangeObserver observer) {
		mObservers.add(new WeakReference<>(observer));
	}

	public synchronized void detachObserver(IAccountsChangeObserver observer) {
		for (int i = 0; i < mObservers.size(); i++) {
			IAccountsChangeObserver ref = mObservers.get(i).get();
			if (ref == null || ref == observer) {
				// Stepping i back after a removal keeps the next element from being skipped, and
				// cleared references are pruned as well.
				mObservers.remove(i--);
			}
		}
	}

	@Override
	public synchronized void onAccountsChanged(AccountsChangeInfo changeInfo) {
		for (int i = 0; i < mObservers.size(); i++) {
			IAccountsChangeObserver observer = mObservers.get(i).get();
			if (observer == null) {
				mObservers.remove(i--);
			} else {
				observer.onAccountsChanged(changeInfo);
			}
		}
	}
}
