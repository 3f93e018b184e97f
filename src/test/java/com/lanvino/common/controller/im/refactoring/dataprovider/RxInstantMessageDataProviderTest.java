/*
 * Seeds one conversation with a received unread message, then builds an
 * RxInstantMessageDataProvider and watches both its load callback and the lists its source emits.
 * After setImConversationData selects the conversation, the emitted list holds a date divider
 * followed by the message. A reply stamped one day later makes the list grow to four rows. Each
 * emission is copied into an AtomicReference, so the polling lambdas always read the latest list.
 */
package com.lanvino.common.controller.im.refactoring.dataprovider;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.adapter.IDataProviderEvents;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.uireusable.datatypes.MessageListItemData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** A conversation's rows from the app's own IM store: loading, live updates, a date divider per day. */
@RunWith(RobolectricTestRunner.class)
public class RxInstantMessageDataProviderTest {
    private static final String KEY = "XMPP|alice@example.com|bob@example.com";

    @Test
    public void conversationLoadsAndUpdatesLive() throws Exception {
        AppTests.start();
        IImData imData = Controllers.get().im.getImData();
        ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
                .setAccountId("alice@example.com").setType(1).setModTime(100)
                .setRemoteKey(KEY).setParticipants(KEY).createImConversationData();
        imData.addConversation(conversation);
        await(() -> conversation.getId() != null);
        imData.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId())
                .setStatus(10).setMessage("hello").setExternalId("m1").setTime(1000).createInstantMessageData());
        // Waiting for the unread count ensures the message is stored before the provider loads, so
        // the first load already includes it.
        await(() -> imData.getNumberOfUnreadMessages() == 1);

        // Collects each length passed to onListLoaded; the wait below only needs it to be
        // non-empty.
        List<Integer> loaded = new ArrayList<>();
        RxInstantMessageDataProvider provider = new RxInstantMessageDataProvider(RuntimeEnvironment.getApplication(),
                new IDataProviderEvents() {
                    @Override public void onListLoading() { }
                    @Override public void onListLoaded(int length) { loaded.add(length); }
                });
        AtomicReference<List<MessageListItemData>> rows = new AtomicReference<>();
        // Keeps a copy of the latest emitted list for the assertions to read.
        provider.getSource().subscribe(list -> rows.set(new ArrayList<>(list)));
        provider.setImConversationData(conversation.getId(), false, false);
        // Two rows are expected: one divider for the message's day, plus the message itself.
        await(() -> !loaded.isEmpty() && rows.get() != null && rows.get().size() == 2);
        assertEquals(5, rows.get().get(0).getMsgType()); // the day's divider comes first
        assertEquals("hello", rows.get().get(1).getMessage());
        assertEquals(0, rows.get().get(1).getMsgType());

        // a message sent a day later arrives live, with a divider of its own
        imData.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId())
                .setStatus(2).setMessage("reply").setExternalId("m2").setTime(1000 + 86_400_000L).createInstantMessageData());
        // 86,400,000 ms is one day, so the reply at time 1000 + 86,400,000 falls on the next day.
        // Its divider plus the reply take the list from 2 to 4 rows.
        await(() -> rows.get().size() == 4);
        // The sent reply (status 2) gets row type 1, where the received message's row was type 0.
        assertEquals(1, rows.get().get(3).getMsgType());
        assertEquals("reply", rows.get().get(3).getMessage());
    }
}
