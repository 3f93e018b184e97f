package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.IRealCtrlObserver;

/**
 * Observer of a comm-log controller (local or BroadWorks).
 */
public interface ICommLogCtrlObserver extends IRealCtrlObserver {

	void onLogListUpdated();

	void onMissedCallListUpdated(int sizeMissed);

	void onCallLogCursorRefreshed();
}
