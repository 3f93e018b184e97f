package com.lanvino.common.controller.im.refactoring;

/** Live chat events that are not stored: typing, group room state, failed deliveries. */
public interface IChatApiObserver {
	void onComposing(long conversationId, boolean isComposing);

	void onRoomStatusChange(String remoteKey, boolean isActive);

	void onMessageDeliveryFailed(int errorCode, String errorMessage, long conversationId);
}
