/*
 * Checks that a chat message delivered by push is stored once in the conversation of the matching
 * account, and that a second delivery of the same message is dropped. The test first creates a
 * disabled SIP account whose push account UUID matches the bundle's. It then passes a push bundle
 * to the push helper and waits until the message can be found by its external id. Finally it
 * checks the conversation, the stored text, the unread count and the deduplication.
 */
package com.lanvino.common.controller.im.refactoring.push;

import android.os.Bundle;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.push.PushMessageHelper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.lanvino.common.AppTests.awaitWithoutIdling;
import static org.junit.Assert.assertEquals;

/**
 * From the app's start: an IM delivered by push (through the push receiver's helper and the push
 * controller) lands, once, in a new conversation of the account the push names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushChatApiTest {

	/**
	 * Builds a push bundle for the account "uuid-alice". The session id becomes the message id,
	 * which the store later uses as the external id, so two calls with the same session id
	 * describe the same message.
	 */
	private static Bundle push(String sessionId, String text) {
		Bundle b = new Bundle();
		b.putString("event", "tunnelMessage");
		b.putString("accountUUID", "uuid-alice");
		b.putString("caller", "\"Bob\" <sip:bob@sip.example.com>");
		b.putString("contentType", "text/plain");
		b.putString("contents", text);
		b.putString("messageId", sessionId);
		return b;
	}

	@Test
	public void pushedImIsStoredOnce() throws Exception {
		AppTests.start();
		Controllers c = Controllers.get();
		AccountTemplate generic = Settings.get(RuntimeEnvironment.getApplication()).getGenericTemplate(EAccountType.Sip);
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, "alice");
		t.set(EAccountSetting.Domain, "sip.example.com");
		t.set(EAccountSetting.Enabled, false);
		t.set(EAccountSetting.IsIMPresence, true);
		// This UUID must equal the bundle's "accountUUID" for the push to be routed to this
		// account.
		t.set(EAccountSetting.PushAccountUUID, "uuid-alice");
		c.accounts.createAccount(t);

		PushMessageHelper.consume("push", null, push("s1", "hello by push"), RuntimeEnvironment.getApplication(), false);
		IImData im = c.im.getImData();
		// The key is built from the account type, the local address (user name plus domain) and
		// the remote address, here the SIP URI taken from the caller header.
		String key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, "alice@sip.example.com", "bob@sip.example.com");
		awaitWithoutIdling(() -> im.getMessageByExternalId("s1") != null);
		ImConversationData conversation = im.getConversationByRemoteKeyAndType(key, 2);
		// The display name is the quoted part of the caller header, here "Bob".
		assertEquals("Bob", conversation.getDisplayName());
		assertEquals("alice@sip.example.com", conversation.getAccountId());
		InstantMessageData stored = im.getMessageByExternalId("s1");
		assertEquals("hello by push", stored.getMessage());
		assertEquals(conversation.getId(), stored.getConversationId());
		// Exactly one unread message means the first push created the message and nothing else.
		assertEquals(1, im.getNumberOfUnreadMessagesForConversation(conversation.getId()));
		// the same push again is skipped
		PushMessageHelper.consume("push", null, push("s1", "hello by push"), RuntimeEnvironment.getApplication(), false);
		// A skipped duplicate leaves no change to wait for, so a fixed pause stands in for a
		// condition before the message count is checked.
		Thread.sleep(300);
		assertEquals(1, im.getNMessageWithOffsetForConversation(conversation.getId(), 0, 10).size());
	}
}
