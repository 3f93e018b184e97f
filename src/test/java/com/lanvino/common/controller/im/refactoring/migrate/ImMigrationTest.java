/*
 * Checks that IM data written under one owner can be exported and then imported into a second
 * owner's empty store. The test adds a conversation and a message through the live IM data object
 * and waits for each asynchronous write to become visible. It then reads a migration parcel from
 * that store's local storage. Next it switches the settings owner, so the IM controller returns a
 * different store, and writes the parcel there. The order is fixed: the message needs the
 * conversation's id, and the export must happen before the owner changes.
 */
package com.lanvino.common.controller.im.refactoring.migrate;

import static com.lanvino.common.AppTests.awaitWithoutIdling;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.ImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the app's start: the IM data is exported (migrationRead, as MigrateCtrl answers an
 * import request) and imported into another owner's empty store (migrationWrite, as MigrateImport does).
 */
@RunWith(RobolectricTestRunner.class)
public class ImMigrationTest {

	@Test
	public void exportedImDataIsImportedIntoAnotherStore() throws Exception {
		AppTests.start();
		Controllers c = Controllers.get();
		IImData source = c.im.getImData();
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
				.setAccountId("alice@example.com").setType(1).setModTime(100)
				.setRemoteKey("XMPP|alice@example.com|bob@example.com")
				.setParticipants("XMPP|alice@example.com|bob@example.com").createImConversationData();
		source.addConversation(conversation);
		// The id is only known once the asynchronous insert has run, and the message built next
		// copies it as its conversation id, so building it earlier could store a null link.
		awaitWithoutIdling(() -> conversation.getId() != null);
		source.addMessage(new InstantMessageData.InstantMessageDataBuilder()
				.setConversationId(conversation.getId()).setStatus(11).setMessage("kept")
				.setExternalId("m1").setTime(500).setModTime(500).createInstantMessageData());
		awaitWithoutIdling(() -> source.getMessageByExternalId("m1") != null);

		// The cast reaches the concrete class's local storage. The parcel holds exactly the one
		// conversation added above.
		ImDbStorioMigrationHelper.ImDbStorioParcel parcel = ((ImData) source).getLocalStorage().migrationRead();
		assertEquals(1, parcel.conversationsParcels.size());

		c.settings.setOwner("dave");
		IImData target = c.im.getImData();
		assertEquals(0, target.getAllConversations().size());
		assertTrue(((ImData) target).getLocalStorage().migrationWrite(parcel));
		awaitWithoutIdling(() -> target.getMessageByExternalId("m1") != null);
		assertEquals(1, target.getAllConversations().size());
		assertEquals("kept", target.getMessageByExternalId("m1").getMessage());
	}
}
