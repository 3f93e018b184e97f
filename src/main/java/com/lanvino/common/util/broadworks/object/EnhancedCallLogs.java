/*
 * Holds the three enhanced call-log lists as final, initially empty ArrayLists. The loader appends
 * to them through the getters, which return the stored lists themselves.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * XSI enhanced call logs: the placed, received and missed lists.
 */
public class EnhancedCallLogs {

	private final List<EnhancedCallLogsEntry> mPlaced = new ArrayList<>();
	private final List<EnhancedCallLogsEntry> mReceived = new ArrayList<>();
	private final List<EnhancedCallLogsEntry> mMissed = new ArrayList<>();

	public List<EnhancedCallLogsEntry> getPlaced() { return mPlaced; }

	public List<EnhancedCallLogsEntry> getReceived() { return mReceived; }

	public List<EnhancedCallLogsEntry> getMissed() { return mMissed; }
}
