package com.lanvino.common.util;

/** One notification, run once for each attached observer. */
public interface INotificationAction<T> {
    void execute(T observer);
}
