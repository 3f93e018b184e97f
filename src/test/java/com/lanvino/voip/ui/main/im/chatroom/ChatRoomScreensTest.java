/*
 * Drives the chat room configuration, join room and contact list screens through a ScreenManager
 * that a minimal host activity owns, after the app has started. Each test shows its screen as
 * root, idles the main looper so the screen is built, and then works its presenter, adapter or
 * views. List rows are clicked only after the RecyclerView has been measured and laid out, because
 * view holders exist only for laid-out positions.
 */
package com.lanvino.voip.ui.main.im.chatroom;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo;
import com.lanvino.common.controller.im.refactoring.roomdb.LocalRoomInfo;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.V2ContactListScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Create a room and join rooms (with list selection), and the tabbed contact list, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomScreensTest {
    /**
     * Gives the screen framework an activity descriptor; its single constant maps to HostActivity.
     */
    public enum Host implements IActivityEnum {
        ROOMS;

        @NonNull
        @Override
        public Class<? extends Activity> getActivityClass() {
            return HostActivity.class;
        }
    }

    /**
     * Hosts the screens under test; the descriptor it returns ties it back to Host.ROOMS.
     */
    public static class HostActivity extends AbstractActivity {
        @NonNull
        @Override
        public IActivityEnum getDescriptor() {
            return Host.ROOMS;
        }
    }

    /**
     * Set fresh before every test from the newly built host activity.
     */
    private ScreenManager mScreens;

    /** A row's content, where the adapter takes its taps. */
    private static android.view.View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null until the list has been laid out, so
        // callers measure and lay out first; the click must go to the container's first child
        // because that is where the adapter listens.
        android.view.ViewGroup container = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recycler_item_container);
        return container.getChildAt(0);
    }

    @Before
    public void startApp() {
        // The app must be started before the activity is built, since the activity reads the
        // started controllers.
        AppTests.start();
        mScreens = Robolectric.buildActivity(HostActivity.class).setup().get().getScreenManager();
    }

    /** An empty name is refused on the field; the room's members go to the picker as buddy keys. */
    @Test
    public void roomConfigurationRefusesEmptyNameAndPassesMemberKeys() throws Exception {
        mScreens.showRoot(EScreenList.CHAT_ROOM_CONF_SCREEN, null);
        // Runs the queued main-thread work so the screen is on top before it is cast.
        shadowOf(Looper.getMainLooper()).idle();
        ChatRoomConfScreen<?> conf = (ChatRoomConfScreen<?>) mScreens.getTopScreen();
        ChatRoomConfPresenter presenter = conf.getPresenter();

        // With no name entered, creating the room only puts the error text on the name field.
        presenter.handleCreateRoom();
        shadowOf(Looper.getMainLooper()).idle();
        TextInputLayout name = conf.getLayout().findViewById(R.id.chat_room_conf_name_container);
        assertEquals(conf.getString(R.string.tChatRoomEmptyError), String.valueOf(name.getError()));

        // A participants key in the app's pipe-separated form; the test expects it back unchanged.
        String key = "XMPP|alice@example.com|bob@example.com";
        presenter.getChatRoom().setMembers(new ParticipantsSet(key));
        // The active members come back as the same key strings that were set on the room, in the
        // same order.
        assertEquals(Arrays.asList(key), Arrays.asList(presenter.getActiveMembers().toArray()));
    }

    /** Typing in the join screen's search bar narrows the server's room list. */
    @Test
    public void joinRoomSearchNarrowsTheRoomList() throws Exception {
        ChatRoomRepo repo = Controllers.get().im.getImData().getChatRoomRepo();
        // Two rooms are stored before the screen opens, so its list has something to load.
        repo.addRoomInfos(Arrays.asList(new LocalRoomInfo("sales", "alice@example.com", "sales@rooms"),
                new LocalRoomInfo("support", "alice@example.com", "support@rooms")));
        mScreens.showRoot(EScreenList.JOIN_CHAT_ROOM_SCREEN, null);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View layout = mScreens.getTopScreen().getLayout();
        RecyclerView rooms = layout.findViewById(R.id.join_room_screen_recycler_view);
        // The list fills asynchronously, so the test polls until both rooms are shown.
        await(() -> rooms.getAdapter().getItemCount() == 2);

        // Taps select several rows (multiple selection); a second tap deselects
        rooms.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        // A fixed 480 by 800 layout creates the view holders that row() needs.
        rooms.layout(0, 0, 480, 800);
        JoinRoomAdapter adapter = (JoinRoomAdapter) rooms.getAdapter();
        row(rooms, 0).performClick();
        row(rooms, 1).performClick();
        assertEquals(2, adapter.getSelectedIds().size());
        row(rooms, 0).performClick();
        // Tapping row 0 again removes it, leaving only row 1 selected.
        assertEquals(1, adapter.getSelectedIds().size());

        CustomSearchView search = layout.findViewById(R.id.join_room_screen_search_view);
        // The search view is opened first so that its text field takes input.
        search.open();
        ((EditText) search.getChildAt(0)).setText("sup");
        // "sup" matches only "support", so the list narrows from two rows to one.
        await(() -> rooms.getAdapter().getItemCount() == 1);
    }

    /** The contacts tab of the main screen offers contacts, buddies and favorites. */
    @Test
    public void contactListHasItsThreeTabs() {
        // The contact list screen is shown directly as root rather than through the main
        // activity's tabs.
        mScreens.showRoot(EScreenList.CONTACT_LIST, null);
        shadowOf(Looper.getMainLooper()).idle();
        V2ContactListScreen<?> contacts = (V2ContactListScreen<?>) mScreens.getTopScreen();
        TabLayout tabs = contacts.getLayout().findViewById(R.id.v2_contacts_list_screen_tabs);
        // One tab each for contacts, buddies and favorites.
        assertEquals(3, tabs.getTabCount());
    }
}
