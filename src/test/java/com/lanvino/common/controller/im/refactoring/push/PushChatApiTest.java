package com.lanvino.common.controller.im.refactoring.push;

import android.os.Bundle;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.pb.Xmpp;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.xmpp.SyntheticComposingObservable;
import com.lanvino.common.controller.im.refactoring.xmpp.XmppChatInfo;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.SipStackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subjects.PublishSubject;

import static com.lanvino.common.AppTests.awaitWithoutIdling;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 8 job 5 from the app's start: an IM delivered by push lands, once, in a new conversation of the account
 * the push names; the composing indicator of a chat times out 15 s after its last "composing".
 */
@RunWith(RobolectricTestRunner.class)
public class PushChatApiTest {

	private static Bundle push(String sessionId, String text) {
		Bundle b = new Bundle();
		b.putString("event", "tunnelMessage");
		b.putString("accountUUID", "uuid-alice");
		b.putString("caller", "\"Bob\" <sip:bob@sip.example.com>");
		b.putString("contentType", "text/plain");
		b.putString("contents", text);
		b.putString("sessionId", sessionId);
		return b;
	}

	@Test
	public void pushedImIsStoredOnceAndComposingTimesOut() throws Exception {
		AppTests.start();
		SipStackManager stack = AppTests.stack();
		Controllers c = Controllers.get();
		AccountTemplate generic = Settings.get(RuntimeEnvironment.getApplication()).getGenericTemplate(EAccountType.Sip);
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, "alice");
		t.set(EAccountSetting.Domain, "sip.example.com");
		t.set(EAccountSetting.Enabled, false);
		t.set(EAccountSetting.IsIMPresence, true);
		t.set(EAccountSetting.PushAccountUUID, "uuid-alice");
		c.accounts.createAccount(t);

		PublishSubject<Bundle> pushes = PublishSubject.create();
		PushChatApi api = new PushChatApi(pushes);
		pushes.onNext(push("s1", "hello by push"));
		IImData im = c.im.getImData();
		String key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, "alice@sip.example.com", "bob@sip.example.com");
		awaitWithoutIdling(() -> im.getMessageByExternalId("s1") != null);
		ImConversationData conversation = im.getConversationByRemoteKeyAndType(key, 2);
		assertEquals("Bob", conversation.getDisplayName());
		assertEquals("alice@sip.example.com", conversation.getAccountId());
		InstantMessageData stored = im.getMessageByExternalId("s1");
		assertEquals("hello by push", stored.getMessage());
		assertEquals(conversation.getId(), stored.getConversationId());
		assertEquals(1, im.getNumberOfUnreadMessagesForConversation(conversation.getId()));
		// the same push again is skipped
		pushes.onNext(push("s1", "hello by push"));
		Thread.sleep(300);
		assertEquals(1, im.getNMessageWithOffsetForConversation(conversation.getId(), 0, 10).size());
		api.destroy();

		TestScheduler clock = new TestScheduler();
		List<XmppChatInfo> stopped = Collections.synchronizedList(new ArrayList<>());
		SyntheticComposingObservable composing = new SyntheticComposingObservable(stopped::add);
		XmppAccount account = XmppAccount.create(stack.getSipPhone(), new Xmpp.XmppAccountSettings().setUsername("alice").setDomain("chat.example.com"));
		XmppChatInfo bob = new XmppChatInfo("bob@chat.example.com", account);
		XmppChatInfo carol = new XmppChatInfo("carol@chat.example.com", account);
		RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
		try {
			composing.notifyOfComposingState(bob, true);
			composing.notifyOfComposingState(carol, true);
		} finally {
			RxJavaPlugins.setComputationSchedulerHandler(null);
		}
		clock.advanceTimeBy(10, TimeUnit.SECONDS);
		composing.notifyOfComposingState(carol, false);
		clock.advanceTimeBy(4, TimeUnit.SECONDS);
		assertTrue(stopped.isEmpty());
		clock.advanceTimeBy(1, TimeUnit.SECONDS);
		assertEquals(Collections.singletonList(bob), stopped);
		clock.advanceTimeBy(30, TimeUnit.SECONDS);
		assertEquals(1, stopped.size());
		composing.destroy();
	}
}
