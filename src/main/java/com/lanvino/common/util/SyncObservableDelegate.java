/*
 * Observers sit in a copy-on-write list, so each notification walks a snapshot; attaching or
 * detaching during a loop takes effect from the next notification.
 */
package com.lanvino.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Thread-safe observer list that notifies synchronously on the calling thread. */
public class SyncObservableDelegate<T> implements IObservable<T> {
    private static final String TAG = "SyncObservableDelegate";

    private final List<T> mObservers = new CopyOnWriteArrayList<>();

    @Override
    public void attachObserver(T observer) {
        // Null observers and observers already attached (by equals) are ignored, so each is
        // notified once.
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    @Override
    public void detachObserver(T observer) {
        mObservers.remove(observer);
    }

    @Override
    public void notifyObserver(INotificationAction<T> action) {
        for (T observer : mObservers) {
            try {
                action.execute(observer);
            } catch (RuntimeException e) {
                Log.e(TAG, "observer " + observer + " failed", e);
            }
        }
    }

    /** Notifies only the most recently attached observer of each class. */
    public void notifyObserverUniqueClass(INotificationAction<T> action) {
        Set<Class<?>> seen = new HashSet<>();
        // In a reversed copy the last observer attached of each class comes first: after A1, B1,
        // A2 are attached, A2 and B1 are notified.
        List<T> reversed = new ArrayList<>(mObservers);
        java.util.Collections.reverse(reversed);
        for (T observer : reversed) {
            if (seen.add(observer.getClass())) {
                action.execute(observer);
            }
        }
    }

    public int size() {
        return mObservers.size();
    }
}
