package com.lanvino.common.notification;

import android.app.Service;
import android.content.Intent;
import android.support.annotation.NonNull;

/** The app's status-bar notices, as the VoIP service drives them. */
public interface INotificationsHandler {

	void destroy();

	/** The service is up: its notice becomes the foreground notice. */
	void notifyServiceAvailable(@NonNull Service service);

	void setupNotifications();

	/** Runs a notice's action (answer, reply, dismiss, ...) the service received. */
	void handleActions(Intent intent);
}
