package com.lanvino.common.controller.bw;

/** Actions of the BroadWorks service-management controller. */
public interface IBWServiceMgtCtrlActions {
	boolean isEnhancedCallLogsSupported();

	boolean isBasicCallLogsSupported();

	/** Reads the BroadWorks service state again, e.g. after the credentials changed. */
	void reloadAllBroadWorksData();
}
