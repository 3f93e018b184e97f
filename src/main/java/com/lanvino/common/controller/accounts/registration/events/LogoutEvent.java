package com.lanvino.common.controller.accounts.registration.events;

import com.lanvino.common.util.statecharts.Event;

/** Logout asked by the app (id 202). */
public class LogoutEvent extends Event {
	public LogoutEvent(int id) {
		super(id);
	}
}
