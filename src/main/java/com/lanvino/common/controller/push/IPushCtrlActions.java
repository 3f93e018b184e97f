package com.lanvino.common.controller.push;

/** Actions of the push controller. */
public interface IPushCtrlActions {

	/**
	 * Registers the push-enabled SIP accounts with the push server, or unregisters them.
	 * @param force register even when the accounts are already registered
	 * @param unregister take the accounts off the push server (log out)
	 */
	void registerToPushServer(boolean force, boolean unregister);

	/** True from an incoming-call push until that call has ended or timed out. */
	boolean isPushCallInProgress();

	/** Hands the accounts over to the push server before the app goes away; ends with onPushInitiatedShutdown. */
	void prepareAppShutdown();

	/** A push message received by GCM or Firebase. */
	void handlePushMessage(ParsedPushMessage message);
}
