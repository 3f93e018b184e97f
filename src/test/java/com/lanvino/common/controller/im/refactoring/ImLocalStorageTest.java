package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.modules.framework.ComponentLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Issue 8 job 1 from the app's start: the IM controller's data stores a received message, counts it unread,
 * marks it read; another owner (provisioning login) gets fresh IM data, and the first owner's store is read
 * back from disk when that owner returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ImLocalStorageTest {

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void receivedMessageIsStoredCountedMarkedReadAndKept() throws Exception {
        ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
        ComponentLifecycle.INSTANCE.track(8388616).filter(e -> e.getState() == 3).timeout(30, TimeUnit.SECONDS).blockingFirst();
        Controllers c = Controllers.get();
        IImData imData = c.im.getImData();
        ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
                .setAccountId("alice@example.com").setType(1).setModTime(100)
                .setRemoteKey("XMPP|alice@example.com|bob@example.com")
                .setParticipants("XMPP|alice@example.com|bob@example.com")
                .createImConversationData();
        imData.addConversation(conversation);
        await(() -> conversation.getId() != null);

        imData.addMessage(new InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation.getId()).setStatus(10).setMessage("hello")
                .setExternalId("m1").setTime(500).setModTime(500).createInstantMessageData());
        await(() -> imData.getNumberOfUnreadMessages() == 1);
        assertEquals(1, imData.getUnreadIMs().size());
        assertEquals(0, imData.getUnreadSMSs().size());
        assertEquals(1, imData.getNumberOfUnreadMessagesForConversation(conversation.getId()));
        // the conversation's modTime followed the message
        await(() -> imData.getConversationById(conversation.getId()).getModTime() == 500);

        imData.markMessagesRead(conversation.getId());
        await(() -> imData.getNumberOfUnreadMessages() == 0);

        c.settings.setOwner("carol");
        IImData carols = c.im.getImData();
        assertNotSame(imData, carols);
        assertEquals(0, carols.getAllConversations().size());

        c.settings.setOwner("");
        IImData reopened = c.im.getImData();
        assertNotSame(imData, reopened);
        assertEquals(1, reopened.getAllConversations().size());
        InstantMessageData stored = reopened.getMessageByExternalId("m1");
        assertEquals("hello", stored.getMessage());
        assertEquals(11, stored.getStatus());
        assertEquals(0, reopened.getNumberOfUnreadMessages());
    }
}
