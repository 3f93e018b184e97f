package com.lanvino.common.crashlytics;

/** Crash reporting. */
public interface ICrashlytics {
    /** Sends the crash reports kept from earlier runs. */
    void sendPendingReports();
}
