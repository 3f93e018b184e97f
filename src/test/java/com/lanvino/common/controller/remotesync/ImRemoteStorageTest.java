/*
 * Checks which new IM messages the started app hands to RemoteSync. One XMPP account, bob, is
 * created disabled but with remote sync on. A conversation is stored for bob and another for dave,
 * who has no account, and each gets a message flagged to sync. The handed message waits in
 * RemoteSync's private queue, which the test reads through reflection; that queue must hold
 * exactly one entry, the id of bob's message. Ids appear only some time after the add calls
 * return, so each step polls for them without idling the main looper.
 */
package com.lanvino.common.controller.remotesync;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static com.lanvino.common.AppTests.awaitWithoutIdling;
import static org.junit.Assert.assertEquals;

/**
 * From the app's start: RemoteSync is the IM data's remote storage; a new message of a conversation
 * whose account syncs is handed to it (queued, as no sync connection is open), one of another account is not.
 */
@RunWith(RobolectricTestRunner.class)
public class ImRemoteStorageTest {

	private static ImConversationData conversation(IImData im, String account, String peer) throws Exception {
		String key = "XMPP|" + account + "|" + peer;
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder().setAccountId(account)
				.setType(1).setModTime(100).setRemoteKey(key).setParticipants(key).createImConversationData();
		im.addConversation(conversation);
		// The id is not set yet when addConversation returns, so the helper waits for it before it
		// is used as a message's conversation id.
		awaitWithoutIdling(() -> conversation.getId() != null);
		return conversation;
	}

	private static InstantMessageData message(long conversationId, String id) {
		InstantMessageData m = new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversationId)
				.setStatus(10).setMessage("hi").setExternalId(id).setTime(500).setModTime(500).createInstantMessageData();
		// Both messages carry this flag, so any difference in the result comes from the account
		// and not from the flag.
		m.setSyncMe(true);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static List<Long> pendingSyncItems(RemoteSync sync) throws Exception {
		// Reads RemoteSync's mRemoteSyncQueue and then that queue's listOfSyncItem field; the
		// unchecked cast takes the list to hold message ids as Long.
		Field queue = RemoteSync.class.getDeclaredField("mRemoteSyncQueue");
		queue.setAccessible(true);
		Field items = RemoteSyncQueue.class.getDeclaredField("listOfSyncItem");
		items.setAccessible(true);
		return (List<Long>) items.get(queue.get(sync));
	}

	@Test
	public void messagesOfSyncedAccountsReachRemoteSync() throws Exception {
		AppTests.start();
		Controllers c = Controllers.get();
		RemoteSync sync = (RemoteSync) c.remoteSync.getRemoteSync();
		AccountTemplate generic = Settings.get(RuntimeEnvironment.getApplication()).getGenericTemplate(EAccountType.Xmpp);
		// A new template is built from the generic XMPP one and its id; the settings below are
		// applied to this new template.
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, "bob");
		t.set(EAccountSetting.Domain, "chat.example.com");
		// Left disabled so no sync connection opens and a handed message stays queued;
		// RemoteSyncEnabled is what marks bob's account as syncing.
		t.set(EAccountSetting.Enabled, false);
		t.set(EAccountSetting.RemoteSyncEnabled, true);
		c.accounts.createAccount(t);

		IImData im = c.im.getImData();
		ImConversationData synced = conversation(im, "bob@chat.example.com", "carol@chat.example.com");
		ImConversationData local = conversation(im, "dave@chat.example.com", "carol@chat.example.com");
		InstantMessageData m1 = message(synced.getId(), "sync-1");
		im.addMessage(m1);
		im.addMessage(message(local.getId(), "local-1"));
		awaitWithoutIdling(() -> im.getMessageByExternalId("local-1") != null && im.getMessageByExternalId("sync-1") != null);
		// Waits until the queue holds one entry. The 200 ms sleep after it lets a late second
		// entry show up in the size check below.
		awaitWithoutIdling(() -> pendingSyncItems(sync).size() == 1);
		Thread.sleep(200);
		// The queue holds the database id of m1, not its external id "sync-1".
		assertEquals(m1.getId(), pendingSyncItems(sync).get(0));
		assertEquals(1, pendingSyncItems(sync).size());
	}
}
