/*
 * Checks that a chat room, its password, its members and its messages survive closing and
 * reopening the Room database. A message with a duplicate external id must be refused, and unread
 * counts must react to marking the room read. The test opens the file, inserts a room and a
 * message, tries the duplicate, and closes the file. It then reopens the same file and reads
 * everything back through the same DAO.
 */
package com.lanvino.common.controller.im.refactoring.roomdb;

import android.app.Application;
import android.arch.persistence.room.Room;

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomPassword;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message;
import com.lanvino.common.util.im.Participant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatRoomDaoTest {

    /**
     * Every call opens the same database name, so the second call reaches the file written by the
     * first. Allowing main-thread queries lets the DAO calls run directly inside the test.
     */
    private static ImProviderDb open() {
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), ImProviderDb.class, "im")
                .allowMainThreadQueries().build();
    }

    @Test
    public void roomAndMessagesPersistAcrossReopen() {
        ImProviderDb db = open();
        ChatRoom room = new ChatRoom();
        room.setChatKey("room1@conference.example.com");
        room.setName("Team");
        room.setPassword(new ChatRoomPassword("secret"));
        room.getMembers().add(new Participant("XMPP|alice@example.com|bob@example.com"));
        // The insert returns the new row id. Storing it on the room gives the message below a
        // valid chat id.
        room.setId(db.getChatRoomDao().insertRoom(room));
        Message message = new Message();
        message.setChatId(room.getId());
        message.setStatus(10);
        message.setExternalId("x1");
        message.setText("hi");
        // A positive row id shows the first message was stored.
        assertTrue(db.getChatRoomDao().insertMessage(message) > 0);
        // a second message with the same externalId is ignored
        assertEquals(-1L, (long) db.getChatRoomDao().insertMessage(message.copy(0, room.getId(), 10, 0, 0, "dup", "x1", 0, 0, false, false, 0, 0, "", "", 0, 0)));
        // Closing first makes the reads below come from the file and not from the open instance.
        db.close();

        ImProviderDb reopened = open();
        ChatRoom stored = reopened.getChatRoomDao().getRoomByRoomKey("room1@conference.example.com");
        assertEquals("Team", stored.getName());
        assertEquals("secret", stored.getPassword().getPlainPassword());
        assertTrue(stored.getMembers().containsRemoteAddress("bob@example.com"));
        // The state is never set in this test, so ACTIVE here is the room's default.
        assertEquals(ChatRoomState.ACTIVE, stored.getState());
        // The duplicate also had status 10, so a count of 1 shows it was never stored; status 10
        // counts as unread.
        assertEquals(1, (int) reopened.getChatRoomDao().getNumberOfUnreadMessagesForChatRoom(stored.getId()).blockingGet());
        reopened.getChatRoomDao().markReadChatRoom(stored.getId());
        assertEquals(0, (int) reopened.getChatRoomDao().getNumberOfUnreadMessagesForChatRoom(stored.getId()).blockingGet());
        reopened.close();
    }
}
