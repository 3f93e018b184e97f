/*
 * Holds the three basic call-log lists as final, initially empty ArrayLists. A loader fills them
 * through the getters, which return the stored lists themselves.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * XSI basic call logs: the placed, received and missed lists.
 */
public class CallLogs {

	private final List<CallLogsEntry> mPlaced = new ArrayList<>();
	private final List<CallLogsEntry> mReceived = new ArrayList<>();
	private final List<CallLogsEntry> mMissed = new ArrayList<>();

	public List<CallLogsEntry> getPlaced() { return mPlaced; }

	public List<CallLogsEntry> getReceived() { return mReceived; }

	public List<CallLogsEntry> getMissed() { return mMissed; }
}
