package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanvino.common.AppTests.awaitWithoutIdling;
import static org.junit.Assert.assertEquals;

/**
 * From the app's start: file transfers a former run left unfinished are listed when the IM data
 * opens, the moving ones end as failed; then the user's answers go through the chat API: accept and classify an
 * offer, reject another, retry a failed upload.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

	private IImData mIm;

	private InstantMessageData transfer(long conversationId, String id, int status) throws Exception {
		mIm.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversationId)
				.setStatus(status).setMessage(id + ".png").setFilePath("/sdcard/" + id + ".png").setExternalId(id)
				.setTime(100).setModTime(100).createInstantMessageData());
		awaitWithoutIdling(() -> mIm.getMessageByExternalId(id) != null);
		return mIm.getMessageByExternalId(id);
	}

	private int status(String id) {
		return mIm.getMessageByExternalId(id).getStatus();
	}

	@Test
	public void unfinishedTransfersEndOnStartAndFollowTheUsersAnswers() throws Exception {
		AppTests.start();
		Controllers c = Controllers.get();
		mIm = c.im.getImData();
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
				.setAccountId("alice@example.com").setType(1).setModTime(100)
				.setRemoteKey("XMPP|alice@example.com|bob@example.com")
				.setParticipants("XMPP|alice@example.com|bob@example.com")
				.createImConversationData();
		mIm.addConversation(conversation);
		awaitWithoutIdling(() -> conversation.getId() != null);
		long id = conversation.getId();
		// left by a former run: a file upload (0x301), an image download (0x40C), two offers (0x10A), a failed upload (0x306)
		transfer(id, "up", 0x301);
		transfer(id, "down", 0x40C);
		transfer(id, "offer1", 0x10A);
		transfer(id, "offer2", 0x10A);
		transfer(id, "failed", 0x306);
		assertEquals(4, ((ImData) mIm).getLocalStorage().getUnfinishedFileTransfers().size());

		// the app restarts its IM data (the owner leaves and returns): the moving transfers fail, offers wait
		c.settings.setOwner("carol");
		c.im.getImData();
		c.settings.setOwner("");
		mIm = c.im.getImData();
		awaitWithoutIdling(() -> status("up") == 0x306 && status("down") == 0x40D);
		assertEquals(2, ((ImData) mIm).getLocalStorage().getUnfinishedFileTransfers().size());

		IChatApi chat = c.im.getChatApi();
		chat.acceptMessage(mIm.getMessageByExternalId("offer1"));
		awaitWithoutIdling(() -> status("offer1") == 0x10C);
		chat.incomingFileIsImage(mIm.getMessageByExternalId("offer1"));
		awaitWithoutIdling(() -> status("offer1") == 0x40C);
		chat.rejectMessage(mIm.getMessageByExternalId("offer2"));
		awaitWithoutIdling(() -> status("offer2") == 0x10E);
		chat.retryTransfer(mIm.getMessageByExternalId("failed"));
		awaitWithoutIdling(() -> status("failed") == 0x301);
		// a transfer that is no longer waiting is not accepted again
		chat.acceptMessage(mIm.getMessageByExternalId("offer2"));
		Thread.sleep(200);
		assertEquals(0x10E, status("offer2"));
	}
}
