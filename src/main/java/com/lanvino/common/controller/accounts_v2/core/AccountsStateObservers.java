/*
 * Sends registration and channel state events to a list of weakly held observers, dropping entries
 * whose observer has been collected each time the list is walked. Every method synchronizes on the
 * instance, so attach, detach and dispatch never interleave, and callbacks run while that lock is
 * held.
 */
package com.lanvino.common.controller.accounts_v2.core;

import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AccountsStateObservers implements IAccountsStateObserver {
    private static final String TAG = "AccountsStateObservers";

    /**
     * Attaching does not keep an observer alive; the caller must hold its own strong reference, or
     * the observer silently stops receiving events.
     */
    private final List<WeakReference<IAccountsStateObserver>> mObservers = new ArrayList<>();

    public synchronized void attachObserver(IAccountsStateObserver observer){
        mObservers.add(new WeakReference<>(observer));
    }

    public synchronized void detachObserver(IAccountsStateObserver observer){
        // Removes every entry holding this observer, so attaching twice and detaching once leaves
        // none. Collected entries are removed along the way.
        for (int i = 0; i < mObservers.size(); i++) {
            final IAccountsStateObserver ref = mObservers.get(i).get();
            if (ref == null || ref == observer) {
                mObservers.remove(i--);
            }
        }
    }

    @Override
    public synchronized void onStateChanged(Account account, ERegistrationState state) {
        // After a removal, i-- revisits the same index, which now holds the next element; for
        // example, removing entry 1 of 3 moves the old entry 2 to index 1.
        for (int i = 0; i < mObservers.size(); i++) {
            IAccountsStateObserver observer = mObservers.get(i).get();
            if (observer == null) {
                mObservers.remove(i--);
            } else {
                observer.onStateChanged(account, state);
            }
        }
    }

    @Override
    public synchronized void onChannelStateChanged(Account account, IRegistrationChannelState state) {
        for (int i = 0; i < mObservers.size(); i++) {
            IAccountsStateObserver observer = mObservers.get(i).get();
            if (observer == null) {
                mObservers.remove(i--);
            } else {
                observer.onChannelStateChanged(account, state);
            }
        }
    }
}
