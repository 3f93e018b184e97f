/*
 * Implements every ICommLogCtrlObserver callback as a debug log line and nothing more, so a
 * subclass can override only the callbacks it needs.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.util.Log;

public class CallLogObserverAdapter implements ICommLogCtrlObserver {

    private static final String TAG = "CallLogObserverAdapter";

    @Override
    public void onLogListUpdated() {
        Log.d(TAG, "onLogListUpdated: Not implemented in this adapter");

    }

    /**
     * The missed-call count passed in is ignored here.
     */
    @Override
    public void onMissedCallListUpdated(int sizeMissed) {
        Log.d(TAG, "onMissedCallListUpdated: Not implemented in this adapter");

    }

    @Override
    public void onCallLogCursorRefreshed() {
        Log.d(TAG, "onCallLogCursorRefreshed: Not implemented in this adapter");

    }
}
