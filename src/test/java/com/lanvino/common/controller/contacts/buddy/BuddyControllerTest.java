package com.lanvino.common.controller.contacts.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppApiVCard;
import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.pb.Xmpproster;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Issue 11 job 1 from the app's start, the SDK stand-in as roster. The licence refuses, so the account stays
 * disabled: the test connects it through the app's RegistrationManager and hands the buddy and presence
 * controllers to its roster, as they take it once an account registers.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddyControllerTest {

	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void rosterBuddiesAreKeptRenamedRemovedAndFollowRequestsAndPresence() throws Exception {
		ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		SipStackManager stack = SipStackManagerInstanceObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		ComponentLifecycle.INSTANCE.track(8388616).filter(e -> e.getState() == 3).timeout(30, TimeUnit.SECONDS).blockingFirst();
		Controllers c = Controllers.get();
		BuddyController buddies = (BuddyController) c.buddy;

		AccountTemplate generic = Settings.get(RuntimeEnvironment.getApplication()).getGenericTemplate(EAccountType.Xmpp);
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, "bob");
		t.set(EAccountSetting.Domain, "chat.example.com");
		c.accounts.createAccount(t);
		Account bob = c.accounts.getAccounts(EAccountType.Xmpp).get(0);
		String nick = bob.getStr(EAccountSetting.Nickname);
		RegistrationManager rm = stack.getRegistrationManager();
		assertEquals(0, rm.loginAccount(bob));
		XmppAccount xmpp = rm.getXmppAccount(bob);
		assertTrue(xmpp != null);
		XmppApiRoster.get(xmpp).addHandler((XmppRosterHandler) c.presence);
		XmppApiRoster.get(xmpp).addHandler(buddies);
		XmppApiVCard.get(xmpp).addHandler(buddies);
		XmppRoster roster = XmppApiRoster.get(xmpp).getRoster();

		// a burst of roster changes is taken in the order the server sent it: no removed item stays listed
		for (int i = 0; i < 50; i++) {
			roster.addRosterItem("x" + i + "@chat.example.com", "X", null);
			roster.removeRosterItem("x" + i + "@chat.example.com");
		}
		roster.addRosterItem("last@chat.example.com", "Last", null);
		await(() -> buddies.getBuddy("last@chat.example.com", nick) != null);
		assertEquals(1, buddies.getListOfAllBuddies().size());
		buddies.removeBuddy(nick, "last@chat.example.com", true);

		// a request from carol, accepted: she is added to the roster, reported back and kept, subscribed both ways
		roster.receiveSubscriptionRequest("carol@chat.example.com/phone");
		await(() -> c.presence.getBuddyRequestsList().size() == 1);
		BuddyRequest request = c.presence.getBuddyRequestsList().get(0);
		assertEquals("carol@chat.example.com", request.getUri());
		assertTrue(buddies.acknowledgeSubscriptionRequest(request, IBuddyRequest.EXmppResponseType.Accept));
		await(() -> buddies.getBuddy("carol@chat.example.com", nick) != null
				&& buddies.getBuddy("carol@chat.example.com", nick).isSubscribed());
		assertEquals(1, buddies.getListOfBuddies(Buddy.EBuddyType.XMPP).size());

		// her presence reaches the buddy
		roster.receivePresence("carol@chat.example.com", Xmpproster.PRESENCE_AWAY, "lunch");
		await(() -> buddies.getBuddy("carol@chat.example.com", nick).getPresence().getStatus() == EPresenceStatus.Away);
		assertEquals("lunch", buddies.getBuddy("carol@chat.example.com", nick).getPresence().getPresenceNote(RuntimeEnvironment.getApplication()));

		// renamed locally; the roster is told only while the account is registered (the licence refuses)
		buddies.editBuddyName(nick, "carol@chat.example.com", "Caro");
		assertEquals("Caro", buddies.getBuddy("carol@chat.example.com", nick).getDisplayName());

		// dave, already in the roster, asks again and is declined: removed from roster and list
		roster.addRosterItem("dave@chat.example.com", "Dave", null);
		await(() -> buddies.getBuddy("dave@chat.example.com", nick) != null);
		roster.receiveSubscriptionRequest("dave@chat.example.com");
		await(() -> c.presence.getBuddyRequestsList().size() == 2);
		assertTrue(buddies.acknowledgeSubscriptionRequest(c.presence.getBuddyRequestsList().get(1), IBuddyRequest.EXmppResponseType.Block));
		await(() -> buddies.getBuddy("dave@chat.example.com", nick) == null);

		// carol removed from the server too
		buddies.removeBuddy(nick, "carol@chat.example.com", true);
		await(() -> buddies.getListOfAllBuddies().isEmpty());
		// the account is not registered in the accounts controller (licence refused): adding is refused
		assertFalse(buddies.addXmppBuddy(nick, "erin", "Erin"));
	}
}
