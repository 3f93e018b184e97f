/*
 * Checks own presence set through the presence controller: each update reaches attached observers,
 * and only an update marked for saving is kept in settings. The observer records the new presence
 * of each update so the test can count the notifications.
 */
package com.lanvino.common.controller.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Own presence set through the hub: observers hear it, and the saved choice comes back from settings. */
@RunWith(RobolectricTestRunner.class)
public class PresenceControllerTest {

	@Test
	public void ownPresenceReachesObserversAndIsKept() {
		Controller controller = AppTests.start();
		IPresenceCtrlEvents presence = Controllers.get().presence;
		List<OwnPresence> seen = new ArrayList<>();
		controller.getPresenceCtrl().getObservable().attachObserver(new IPresenceCtrlObserver() {
			@Override public void onRemoteEndPresenceChanged(String a, String r, EPresenceStatus s, String n) { }
			@Override public void onPresenceUpdate(OwnPresence oldPresence, OwnPresence newPresence) { seen.add(newPresence); }
			@Override public void onSubscriptionRequest() { }
			@Override public void onBuddyRequestNumberChanged(int current, int previous) { }
		});

		// With true this choice is saved; the false on the next line changes the current presence
		// without saving it.
		presence.updatePresence(new OwnPresence(EPresenceStatus.Away, "lunch"), true);
		presence.updatePresence(new OwnPresence(EPresenceStatus.Offline, ""), false);

		// One notification per update, whether or not it was saved.
		assertEquals(2, seen.size());
		assertSame(EPresenceStatus.Offline, presence.getPresence().getStatus());
		// Settings still hold Away with its note, because only the first update was saved. The
		// Available argument is what comes back when nothing has been saved.
		assertEquals(new OwnPresence(EPresenceStatus.Away, "lunch"), presence.getPresenceFromSettings(EPresenceStatus.Available));
	}
}
