package com.tspoon.traceur;

/**
 * Stand-in for Traceur (com.tspoon.traceur, not served by a registry): the debug-build switch for
 * RxJava assembly tracking. It only records whether tracking was asked for.
 */
public final class Traceur {

	private static volatile boolean sLogging;

	private Traceur() {
	}

	public static void enableLogging() {
		sLogging = true;
	}

	public static void disableLogging() {
		sLogging = false;
	}

	public static boolean isLogging() {
		return sLogging;
	}
}
