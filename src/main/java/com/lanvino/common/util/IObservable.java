/*
 * Observers of type T are attached, detached and notified through one action.
 */
package com.lanvino.common.util;

public interface IObservable<T> {
    void attachObserver(T observer);

    void detachObserver(T observer);

    void notifyObserver(INotificationAction<T> action);
}
