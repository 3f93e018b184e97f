/*
 * Checks the hub controller's typed getters and its coordinated-event relay. A listener set on the
 * hub collects the events that child controllers send, with and without a data bundle, and
 * receives nothing more once it is removed.
 */
package com.lanvino.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.uiframework.presenters.CoordinatedEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Typed lookups return the hub's children; a child's coordinated event reaches the hub's listener. */
@RunWith(RobolectricTestRunner.class)
public class ControllerLookupAndEventsTest {

	@Test
	public void lookupsAndCoordinatedEventFromChildReachListener() {
		Controller c = AppTests.start();

		assertTrue(c.getSettingsCtrl() instanceof SettingsCtrl);
		assertTrue(c.getAccountsCtrl() instanceof AccountsCtrl);
		// Repeated calls return the same phone controller, and the hub serves as its own events
		// object.
		assertSame(c.getPhoneCtrl(), c.getPhoneCtrl());
		assertSame(c, c.getEvents());

		List<String> got = new ArrayList<>();
		CoordinatedEventListener ui = new CoordinatedEventListener() {
			@Override public void onCoordinatedEvent(int event, Bundle data) { got.add(event + ":" + data.getString("SHOW_TOAST_KEY")); }
			@Override public void onCoordinatedEvent(int event) { got.add(String.valueOf(event)); }
		};
		c.setCoordinatedEventListener(ui);
		Bundle b = new Bundle();
		b.putString("SHOW_TOAST_KEY", "hi");
		// Children are cast to RCtrlBase to reach sendCoordinatedEvent. The bundle variant records
		// the SHOW_TOAST_KEY value, giving "7:hi".
		RCtrlBase<?, ?> child = (RCtrlBase<?, ?>) c.getBroadWorksCommLogCtrl();
		child.sendCoordinatedEvent(7, b);
		((RCtrlBase<?, ?>) c.getImCtrl()).sendCoordinatedEvent(3);
		c.removeCoordinatedEventListener(ui);
		// This event is sent after removal and must not be recorded, so got holds exactly the two
		// earlier events and the hub's listener reads back as null.
		child.sendCoordinatedEvent(7, b);

		assertEquals("[7:hi, 3]", got.toString());
		assertNull(c.getCoordinatedEventListener());
	}
}
