package com.lanvino.common.controller.analytics;

/** Names shared by the analytics controllers. */
public final class AnalyticsControllerConstants {

	private AnalyticsControllerConstants() {
	}

	public enum EAnalyticsEvents {
		EAnalyticsEvent_Application_Crash
	}
}
