package com.lanvino.common.controller.accounts.registration.events;

import com.lanvino.common.util.statecharts.Event;

/** Login asked by the app (id 201). */
public class LoginEvent extends Event {
	public LoginEvent(int id) {
		super(id);
	}
}
