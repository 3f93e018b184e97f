/*
 * Starts the app, uses reflection to reach the SQLite wrapper held by the IM data's local storage,
 * and subscribes three TestObservers to its RxJava 2 change streams. One observer watches the
 * Messages table, one watches a set holding Conversations, and one watches every table. Adding a
 * conversation and then a message must reach each stream with the matching table name. A disposed
 * observer must then receive nothing from a later write.
 */
package com.lanvino.common.util.sqlite;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.ImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.pushtorefresh.storio.sqlite.Changes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;

/**
 * From the app's start: the RxJava 2 change streams of the IM store (its CpcStorIOSQLite) report the
 * tables each write of the IM data touches, per table, per set of tables and for all.
 */
@RunWith(RobolectricTestRunner.class)
public class StorIORxJava2Test {

	@Test
	public void writesOfTheImDataReachTheTableStreams() throws Exception {
		AppTests.start();
		IImData im = Controllers.get().im.getImData();
		// the IM store keeps its engine to itself
		Field f = Class.forName("com.lanvino.common.controller.im.refactoring.ImLocalStorage").getDeclaredField("mStorio");
		f.setAccessible(true);
		// Casts the IM data to ImData to reach its local storage, then casts the field's value to
		// CpcStorIOSQLite to get the RxJava 2 view.
		CpcStorIOSQLiteRxJava2Api rx = ((CpcStorIOSQLite) f.get(((ImData) im).getLocalStorage())).rxJava2();

		TestObserver<Changes> messages = rx.observeChangesInTable("Messages").test();
		TestObserver<Changes> conversations = rx.observeChangesInTables(Collections.singleton("Conversations")).test();
		// All three subscribe before any write, so every value each of them sees comes from the
		// writes below.
		TestObserver<Changes> all = rx.observeChanges().test();

		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
				.setAccountId("alice@example.com").setType(1).setModTime(100)
				.setRemoteKey("XMPP|alice@example.com|bob@example.com").setParticipants("XMPP|alice@example.com|bob@example.com")
				.createImConversationData();
		im.addConversation(conversation);
		// Only the Conversations stream gets a value here; the Messages observer must still have
		// none.
		conversations.awaitCount(1);
		assertEquals(Changes.newInstance("Conversations"), conversations.values().get(0));
		assertEquals(0, messages.valueCount());
		// Waits until the conversation carries its id, which the message below needs as its
		// conversation id.
		while (conversation.getId() == null) {
			Thread.sleep(20);
		}

		im.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId())
				.setStatus(10).setMessage("hi").setExternalId("x1").setTime(500).setModTime(500).createInstantMessageData());
		messages.awaitCount(1);
		assertEquals(Changes.newInstance("Messages"), messages.values().get(0));
		// The all-tables observer then holds two values, with the conversation write first.
		all.awaitCount(2);
		assertEquals(Changes.newInstance("Conversations"), all.values().get(0));

		// After dispose, the Messages observer keeps its one value; the third all-tables value
		// proves the second message was written, so an unchanged count means nothing was delivered
		// after dispose.
		messages.dispose();
		im.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId())
				.setStatus(10).setMessage("again").setExternalId("x2").setTime(600).setModTime(600).createInstantMessageData());
		all.awaitCount(3);
		assertEquals(1, messages.valueCount());
	}
}
