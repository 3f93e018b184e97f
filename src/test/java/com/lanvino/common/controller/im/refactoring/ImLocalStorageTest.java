/*
 * Walks one owner's IM data through adding a conversation and a received message, the unread
 * counts, marking read, and switching owners. Writes land asynchronously, so each step polls with
 * awaitWithoutIdling rather than asserting at once. Switching the settings owner makes getImData
 * return a new IImData instance, so the test keeps a separate reference for each owner's store and
 * compares them.
 */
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
import static org.junit.Assert.assertNotSame;

/**
 * From the app's start: the IM controller's data stores a received message, counts it unread,
 * marks it read; another owner (provisioning login) gets fresh IM data, and the first owner's store is read
 * back from disk when that owner returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ImLocalStorageTest {

    @Test
    public void receivedMessageIsStoredCountedMarkedReadAndKept() throws Exception {
        AppTests.start();
        Controllers c = Controllers.get();
        IImData imData = c.im.getImData();
        ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
                .setAccountId("alice@example.com").setType(1).setModTime(100)
                .setRemoteKey("XMPP|alice@example.com|bob@example.com")
                .setParticipants("XMPP|alice@example.com|bob@example.com")
                .createImConversationData();
        imData.addConversation(conversation);
        // The id is set on this builder-made object only once the insert completes, and the
        // message below is keyed by it.
        awaitWithoutIdling(() -> conversation.getId() != null);

        imData.addMessage(new InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation.getId()).setStatus(10).setMessage("hello")
                .setExternalId("m1").setTime(500).setModTime(500).createInstantMessageData());
        // Status 10 marks the message as received and unread, so the count rises from 0 to 1.
        awaitWithoutIdling(() -> imData.getNumberOfUnreadMessages() == 1);
        assertEquals(1, imData.getUnreadIMs().size());
        // The message counts among unread IMs only, and the SMS list stays empty.
        assertEquals(0, imData.getUnreadSMSs().size());
        assertEquals(1, imData.getNumberOfUnreadMessagesForConversation(conversation.getId()));
        // the conversation's modTime followed the message
        awaitWithoutIdling(() -> imData.getConversationById(conversation.getId()).getModTime() == 500);

        imData.markMessagesRead(conversation.getId() + 1000); // no such conversation: nothing to mark
        imData.markMessagesRead(conversation.getId());
        // Marking read happens asynchronously, so the count is polled until it drops from 1 back
        // to 0.
        awaitWithoutIdling(() -> imData.getNumberOfUnreadMessages() == 0);

        c.settings.setOwner("carol");
        IImData carols = c.im.getImData();
        assertNotSame(imData, carols);
        // The new owner's store starts empty and shares nothing with the first one.
        assertEquals(0, carols.getAllConversations().size());

        // Returning to the empty owner also yields a new object, so the data checked below must
        // come from disk rather than memory.
        c.settings.setOwner("");
        IImData reopened = c.im.getImData();
        assertNotSame(imData, reopened);
        assertEquals(1, reopened.getAllConversations().size());
        InstantMessageData stored = reopened.getMessageByExternalId("m1");
        assertEquals("hello", stored.getMessage());
        // On disk the status moved from 10 to 11, following markMessagesRead.
        assertEquals(11, stored.getStatus());
        assertEquals(0, reopened.getNumberOfUnreadMessages());
    }
}
