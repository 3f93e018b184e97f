package com.lanvino.common.controller.im.refactoring;

import android.app.Application;

import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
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
        ImData imData = new ImData(RuntimeEnvironment.getApplication(), "alice@example.com", null);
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
        imData.getLocalStorage().detachObserver(imData);

        ImData restarted = new ImData(RuntimeEnvironment.getApplication(), "alice@example.com", null);
        assertEquals(1, restarted.getAllConversations().size());
        InstantMessageData stored = restarted.getMessageByExternalId("m1");
        assertEquals("hello", stored.getMessage());
        assertEquals(11, stored.getStatus());
        assertEquals(0, restarted.getNumberOfUnreadMessages());
    }
}
