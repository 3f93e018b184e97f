package com.lanvino.common.controller.remotesync;

import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.SipRemoteSyncApi;
import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.WebSocketSettings;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.SipStackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * From the app's start, on the SDK stand-in's sync server: a message stored while no sync
 * connection is open waits in the queue and is uploaded once bob's XMPP account registers (bob's other device
 * hears of it); the server's history is merged (a message from dave makes its conversation, and is read and deleted as the
 * other device reads and deletes it); after the settings
 * owner changes (as a provisioning login does), the new owner's IM data syncs too. The licence refuses and
 * disables the account: the test enables it and logs it in through the app's RegistrationManager, as AccountsCtrl
 * does behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSyncTest {
	private static final String URL = "wss://sync.example.com/";
	private static final String BOB = "bob@chat.example.com";

	private static InstantMessageData store(IImData im, String peer, String id) throws Exception {
		String key = "XMPP|" + BOB + "|" + peer;
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder().setAccountId(BOB)
				.setType(1).setModTime(100).setRemoteKey(key).setParticipants(key).createImConversationData();
		im.addConversation(conversation);
		await(conversation::getId);
		InstantMessageData m = new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId())
				.setStatus(2).setMessage("hi " + peer).setExternalId(id).setTime(500).setModTime(500).createInstantMessageData();
		m.setSyncMe(true);
		im.addMessage(m);
		return m;
	}

	@Test
	public void queuedMessagesUploadServerHistoryMergesAndNewOwnerSyncs() throws Exception {
		AppTests.start();
		SipStackManager stack = AppTests.stack();
		Controllers c = Controllers.get();

		// bob's other device is on the sync server, which holds a message from dave
		List<String> heard = new CopyOnWriteArrayList<>();
		SipRemoteSync other = SipRemoteSyncApi.get(stack.getSipPhone()).Create(new SipRemoteSyncHandler.SipRemoteSyncAdapter() {
			@Override
			public void onNotificationUpdate(SipRemoteSync sender, Remotesync.RemoteSyncEvents.NotificationUpdateEvent e) {
				for (Remotesync.RemoteSyncItem i : e.getItemsList())
					heard.add(i.getClientID() + " " + i.getServerID());
			}
		});
		other.ConfigureSettings(new Remotesync.RemoteSyncSettings().setWebSocketSettings(new WebSocketSettings().setWebSocketURL(URL)));
		other.Connect();
		other.syncItem(new Remotesync.RemoteSyncItem().setUniqueID("srv-1:t1").setClientID("srv-1").setItemType(0)
				.setConversationID("xmpp:" + BOB + ":dave@chat.example.com").setAccount("xmpp:" + BOB)
				.setFrom("dave@chat.example.com").setTo(BOB).setContent("from the server").setClientTimestamp(1000));

		AccountTemplate t = AppTests.template(EAccountType.Xmpp, "bob", "chat.example.com");
		t.set(EAccountSetting.Enabled, true);
		t.set(EAccountSetting.RemoteSyncEnabled, true);
		t.set(EAccountSetting.RemoteSyncServer, URL);
		t.set(EAccountSetting.RemoteSyncPassword, "sync-pw");
		c.accounts.createAccount(t);
		Account bob = c.accounts.getAccounts(a -> "bob".equals(a.getStr(EAccountSetting.UserName))).get(0);

		// offline: the message waits for the connection
		IImData im = c.im.getImData();
		store(im, "carol@chat.example.com", "local-1");
		Thread.sleep(300);
		assertTrue(heard.toString(), heard.isEmpty());

		bob.enable();
		stack.getRegistrationManager().loginAccount(bob);
		await(() -> im.getMessageByExternalId("local-1").getServerId() > 0);
		long serverId = im.getMessageByExternalId("local-1").getServerId();
		await(() -> heard.contains("local-1 " + serverId));
		InstantMessageData merged = await(() -> im.getMessageByExternalId("srv-1"));
		assertEquals("from the server", merged.getMessage());
		assertEquals(10, merged.getStatus());
		assertEquals("XMPP|" + BOB + "|dave@chat.example.com", im.getConversationById(merged.getConversationId()).getRemoteKey());
		// read, then deleted on the other device: the local copy follows
		other.updateItem(merged.getServerId(), "srv-1", true, false, 1);
		await(() -> im.getMessageByExternalId("srv-1").getStatus() == 11);
		other.updateItem(merged.getServerId(), "srv-1", true, true, 1);
		await(() -> im.getMessageByExternalId("srv-1") == null);

		// a provisioning login changes the owner: the owner's own IM data opens and syncs as well
		c.settings.setOwner("bob");
		IImData owned = c.im.getImData();
		assertNotSame(im, owned);
		store(owned, "erin@chat.example.com", "local-2");
		await(() -> heard.stream().anyMatch(s -> s.startsWith("local-2 ")));
	}
}
