package com.lanvino.common.controller.gooddynamics;

/**
 * Receives the Good Dynamics container's events; created early, before settings storage, so the
 * container can hand its events over from the start.
 */
public final class GoodEventHandler {

	private static volatile GoodEventHandler sInstance;

	private GoodEventHandler() {
	}

	public static GoodEventHandler get() {
		if (sInstance == null) {
			synchronized (GoodEventHandler.class) {
				if (sInstance == null) {
					sInstance = new GoodEventHandler();
				}
			}
		}
		return sInstance;
	}
}
