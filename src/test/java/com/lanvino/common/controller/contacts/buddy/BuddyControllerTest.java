package com.lanvino.common.controller.contacts.buddy;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppApiVCard;
import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.pb.Xmpproster;
import com.counterpath.sdk.pb.Xmppvcard;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * From the app's start, the SDK stand-in as roster. The licence refuses, so the account is enabled and
 * logged in as enableAccount does behind its check; its registration hands the buddy and presence controllers the
 * roster. Add, rename (sent to the roster), vCards, requests, presence and removal.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddyControllerTest {

	@Test
	public void rosterBuddiesAreKeptRenamedRemovedAndFollowRequestsAndPresence() throws Exception {
		AppTests.start();
		SipStackManager stack = AppTests.stack();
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
		bob.enable();
		assertEquals(0, rm.loginAccount(bob));
		await(() -> bob.getAccountStatus() == EAccountStatus.Registered);
		XmppAccount xmpp = rm.getXmppAccount(bob);
		List<String> rosterNames = Collections.synchronizedList(new ArrayList<>());
		// what the roster reports back as updated names (the app's own handlers were attached by its registration)
		XmppApiRoster.get(xmpp).addHandler((XmppRosterHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{XmppRosterHandler.class}, (p, m, a) -> {
					if (m.getName().equals("onXmppRosterUpdateEvent")) {
						Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent e = (Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) a[1];
						for (int i = 0; i < e.getUpdatedCount(); i++) {
							rosterNames.add(e.getUpdated(i).getItem().getDisplayName());
						}
					}
					return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : null;
				}));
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

		// renamed: kept and sent to the roster
		buddies.editBuddyName(nick, "carol@chat.example.com", "Caro");
		assertEquals("Caro", buddies.getBuddy("carol@chat.example.com", nick).getDisplayName());
		await(() -> rosterNames.contains("Caro"));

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

		// erin (her vCard on the server) added by bare name: the domain is appended, the roster reports her back
		// subscribed, she is kept and her vCard taken in
		AccountTemplate e = new AccountTemplate(generic.getId(), generic);
		e.set(EAccountSetting.UserName, "erin");
		e.set(EAccountSetting.Domain, "chat.example.com");
		c.accounts.createAccount(e);
		Account erin = c.accounts.getAccounts(EAccountType.Xmpp).get(1);
		rm.loginAccount(erin);
		Xmppvcard.XmppVCardDetail card = new Xmppvcard.XmppVCardDetail().setFormattedname("Erin Example");
		card.getTelephoneListList().add(new Xmppvcard.XmppVCardDetail.Telephone().setNumber("5551234").setCell(true));
		XmppApiVCard.get(rm.getXmppAccount(erin)).newVCard().storeVCard(card);
		assertTrue(buddies.addXmppBuddy(nick, "erin", "Erin"));
		await(() -> buddies.getBuddy("erin@chat.example.com", nick) != null
				&& ((XmppBuddy) buddies.getBuddy("erin@chat.example.com", nick)).getVCard() != null);
		VCard vCard = ((XmppBuddy) buddies.getBuddy("erin@chat.example.com", nick)).getVCard();
		assertEquals("Erin Example", vCard.getFormattedName());
		assertEquals("5551234", vCard.getPhoneList().get(0).number);
		assertEquals("Erin", buddies.getBuddy("erin@chat.example.com", nick).getDisplayName());
	}
}
