package com.lanvino.common.controller.im.refactoring.migrate;

import static com.lanvino.common.AppTests.awaitWithoutIdling;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the app's start: an owner's IM database of the former version (the legacy tables ImSessions and
 * ImMessages) is converted when the IM data opens it: its conversation and unread message are found, once.
 */
@RunWith(RobolectricTestRunner.class)
public class ImLegacyConversionTest {

	@Test
	public void legacyConversationAndMessageAreConvertedOnOpen() throws Exception {
		AppTests.start();
		Controllers c = Controllers.get();
		SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("im_storio_erin"), null);
		legacy.execSQL("CREATE TABLE ImSessions (_id INTEGER PRIMARY KEY, participants TEXT, remoteKey TEXT, type INTEGER,"
				+ " accountId TEXT, deleted INTEGER, modTime INTEGER)");
		legacy.execSQL("CREATE TABLE ImMessages (_id INTEGER PRIMARY KEY, sessionId INTEGER, time INTEGER, status INTEGER,"
				+ " message TEXT, externalId TEXT, remoteAddress TEXT, deleted INTEGER)");
		String bob = "XMPP|alice@example.com|bob@example.com";
		legacy.execSQL("INSERT INTO ImSessions VALUES (7, ?, ?, 1, 'alice@example.com', 0, 300)", new Object[] {bob, bob});
		legacy.execSQL("INSERT INTO ImMessages VALUES (1, 7, 300, 10, 'from before', 'old1', 'bob@example.com', 0)");
		legacy.setVersion(1);
		legacy.close();

		c.settings.setOwner("erin");
		IImData im = c.im.getImData();
		assertEquals(1, im.getAllConversations().size());
		assertEquals(bob, im.getAllConversations().get(0).getRemoteKey());
		assertEquals("from before", im.getMessageByExternalId("old1").getMessage());
		awaitWithoutIdling(() -> im.getNumberOfUnreadMessagesForConversation(7) == 1);

		// opened again, the converted store is not converted a second time
		c.settings.setOwner("");
		c.im.getImData();
		c.settings.setOwner("erin");
		assertEquals(1, c.im.getImData().getAllConversations().size());
		assertEquals(1, c.im.getImData().getNumberOfUnreadMessages());
	}
}
