package com.lanvino.common.controller.im.refactoring.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.ImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.modules.framework.ComponentLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Issue 8 job 2 from the app's start: the IM data is exported (migrationRead, as MigrateCtrl answers an
 * import request) and imported into another owner's empty store (migrationWrite, as MigrateImport does).
 */
@RunWith(RobolectricTestRunner.class)
public class ImMigrationTest {

	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void exportedImDataIsImportedIntoAnotherStore() throws Exception {
		ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		ComponentLifecycle.INSTANCE.track(8388616).filter(e -> e.getState() == 3).timeout(30, TimeUnit.SECONDS).blockingFirst();
		Controllers c = Controllers.get();
		IImData source = c.im.getImData();
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
				.setAccountId("alice@example.com").setType(1).setModTime(100)
				.setRemoteKey("XMPP|alice@example.com|bob@example.com")
				.setParticipants("XMPP|alice@example.com|bob@example.com").createImConversationData();
		source.addConversation(conversation);
		await(() -> conversation.getId() != null);
		source.addMessage(new InstantMessageData.InstantMessageDataBuilder()
				.setConversationId(conversation.getId()).setStatus(11).setMessage("kept")
				.setExternalId("m1").setTime(500).setModTime(500).createInstantMessageData());
		await(() -> source.getMessageByExternalId("m1") != null);

		ImDbStorioMigrationHelper.ImDbStorioParcel parcel = ((ImData) source).getLocalStorage().migrationRead();
		assertEquals(1, parcel.conversationsParcels.size());

		c.settings.setOwner("dave");
		IImData target = c.im.getImData();
		assertEquals(0, target.getAllConversations().size());
		assertTrue(((ImData) target).getLocalStorage().migrationWrite(parcel));
		await(() -> target.getMessageByExternalId("m1") != null);
		assertEquals(1, target.getAllConversations().size());
		assertEquals("kept", target.getMessageByExternalId("m1").getMessage());
	}
}
