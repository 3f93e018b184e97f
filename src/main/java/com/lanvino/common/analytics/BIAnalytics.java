/*
 * Writes business-intelligence reports to the app log as "type: data" lines through one shared
 * instance obtained with get(). Each public method builds the data text for its report type and
 * passes it to report.
 */
package com.lanvino.common.analytics;

import android.os.Bundle;

import com.lanvino.common.util.Log;

/** Business-intelligence reports (app state, accounts, push, UI clicks), written to the app's log. */
public final class BIAnalytics {
    private static final String TAG = "BIAnalytics";
    public static final int APP_STATE_OPEN = 0;
    public static final int APP_STATE_CLOSE = 1;

    /**
     * Built when the class loads, so get() never returns null.
     */
    private static final BIAnalytics sInstance = new BIAnalytics();

    private BIAnalytics() {
    }

    public static BIAnalytics get() {
        return sInstance;
    }

    public void reportAppState(int state) {
        // Any state other than APP_STATE_OPEN, unknown values included, is reported as close.
        report("app_state", state == APP_STATE_OPEN ? "open" : "close");
    }

    public void reportAccountInfo(Bundle info) {
        StringBuilder sb = new StringBuilder();
        // Each bundle entry becomes "key=value" plus a space, and trim drops the last space; an
        // empty bundle gives empty data.
        for (String key : info.keySet()) {
            sb.append(key).append('=').append(info.get(key)).append(' ');
        }
        report("account_info", sb.toString().trim());
    }

    public void reportAccountStatus(String account, String status) {
        report("account_status", account + " " + status);
    }

    public void reportPushStatus(String accountId, String pushEnabled) {
        report("push_status", accountId + " push=" + pushEnabled);
    }

    public void reportPushServerTransit(String accountId, String fromCluster, String toCluster) {
        report("push_server_transit", accountId + " " + fromCluster + " -> " + toCluster);
    }

    public void reportUIClick(String element) {
        // The element must not be null; whitespace around it is dropped.
        report("ui_click", element.trim());
    }

    private void report(String type, String data) {
        Log.i(TAG, type + ": " + data);
    }
}
