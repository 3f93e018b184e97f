/*
 * Runs four conversation actions against a registered account. A test media-store provider offers
 * one PNG written to external storage; tapping it in the gallery sends it as a transfer named
 * after the file. Bob's message is then selected and forwarded through the buddy picker to Carol,
 * creating her chat. From that chat the menu starts a conference on the bridge URL set in settings
 * and sends Carol its link, and a further menu item opens Carol's buddy details via a new intent
 * to the same activity. The shows helper finds a text anywhere in a view tree.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** With a registered account: send an image; forward a message; start a conference from a chat, inviting its partner; view the buddy. */
@RunWith(RobolectricTestRunner.class)
public class ConvActionsTest {
    /**
     * Remote key of Carol's chat, used both to look her chat up in the store with type 1 and to
     * find her among the chat's participants.
     */
    private static final String CAROL = "XMPP|alice@example.com|carol@example.com";

    /** The device's image store, holding one photo. */
    public static class Photos extends ContentProvider {
        /**
         * Static, so the test can set the file path before the provider instance is created by
         * setupContentProvider.
         */
        static String sPath;

        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {sPath});
            return cursor;
        }
        /**
         * The write methods change nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void imageForwardConferenceAndBuddy() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        long id = imData.getAllImConversationsByModTime().get(0).getId();
        // The two buddies are what the forward picker lists below, hence its expected count of 2.
        ImTests.addBuddies(ImTests.registerAlice(), "bob@example.com", "carol@example.com");
        // Puts one message from Bob into his conversation; it is the message forwarded later.
        ImTests.receive(imData, id, 10, "hello from bob", 500);
        // The conference started below must carry "ROOM42", the last path segment of this URL, as
        // its subscription code.
        Controllers.get().settings.set(ESetting.VccsUrl, "https://bridge.example:8990/sales/ROOM42");
        // Needed before the PNG is written to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 4×4 ARGB bitmap is enough for an image; PNG is lossless, so the quality argument
            // has no effect.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Photos.sPath = photo.getAbsolutePath();
        // Registered under MediaStore.AUTHORITY, so the gallery's media query returns the single
        // row pointing at the photo.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(Photos.class));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("NOTIFICATION_UNREAD_IM")).setup();
        MainActivity activity = main.get();
        ScreenManager screens = ImTests.openConversation(activity, id);

        // The image button shows the device's images; the one tapped goes out as a transfer
        activity.findViewById(R.id.compose_message_send_image).performClick();
        ShadowLooper.idleMainLooper();
        GridView images = ShadowDialog.getLatestDialog().findViewById(R.id.gallery_grid);
        // One row in the provider gives one image in the grid.
        await(() -> images.getAdapter().getCount() == 1);
        // A null view is passed; only position 0 matters for the choice.
        images.performItemClick(null, 0, 0);
        // The sent transfer is stored with the file's name as its message text.
        await(() -> "photo.png".equals(imData.getLastMessageForConversation(id).getMessage()));

        // forward: Bob's message selected and forwarded to Carol goes out in a chat with her
        RecyclerView rows = activity.findViewById(R.id.conversation_screen_recycler_view);
        await(() -> rows.getAdapter().getItemCount() == 4); // each day's divider, Bob's message and the image
        // A tall layout binds all four rows, so positions 1 onward have view holders.
        ImTests.layout(rows, 1600);
        // Position 1 is Bob's message, after the day divider; the long press starts selection
        // mode, which the forward button acts on.
        rows.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        activity.findViewById(R.id.conversation_screen_msel_forward).performClick();
        ShadowLooper.idleMainLooper();
        ScreenHolderDialog picker = (ScreenHolderDialog) ShadowDialog.getLatestDialog();
        RecyclerView buddies = picker.findViewById(R.id.picker_screen_recycler_view);
        await(() -> buddies.getAdapter().getItemCount() == 2);
        ImTests.layout(buddies, 1600);
        // Both buddy rows are checked and only the one showing "Carol" is clicked, so the order of
        // the picker's rows does not matter.
        for (int i = 0; i < 2; i++) {
            View row = ((ViewGroup) buddies.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.recycler_item_container)).getChildAt(0);
            if (shows(row, "Carol")) {
                row.performClick();
            }
        }
        ViewGroup chips = picker.findViewById(R.id.picker_screen_chips_view);
        ((EditText) chips.getChildAt(chips.getChildCount() - 1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> imData.getConversationByRemoteKeyAndType(CAROL, 1) != null);
        ImConversationData carol = imData.getConversationByRemoteKeyAndType(CAROL, 1);
        await(() -> imData.getLastMessageForConversation(carol.getId()) != null);
        // Compared after trimming surrounding whitespace.
        assertEquals("hello from bob", imData.getLastMessageForConversation(carol.getId()).getMessage().trim());

        // the chat with Carol starts a conference on the configured bridge and sends her its link
        await(() -> screens.getTopScreen() instanceof ConvScreen
                && ((ConvScreen<?>) screens.getTopScreen()).getPresenter().getParticipantList().contains(CAROL)
                && ((ConvScreen<?>) screens.getTopScreen()).getPresenter().isDeleteMenuItemVisible()); // the chat is stored
        screens.getTopScreen().getToolbar().getMenu().performIdentifierAction(R.id.mi_chat_start_conf, 0);
        await(() -> Controllers.get().collaboration.getMonitoredConference() != null);
        // Trace: the bridge URL set above ends in "/ROOM42", and that segment is the monitored
        // conference's code.
        assertEquals("ROOM42", Controllers.get().collaboration.getMonitoredConference().getSubscriptionCode());
        await(() -> imData.getLastMessageForConversation(carol.getId()).getMessage().contains("ROOM42")); // Carol is invited

        // view the buddy: the main activity shows Carol's details
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the menu takes one tap per half second
        screens.getTopScreen().getToolbar().getMenu().performIdentifierAction(R.id.mi_chat_view_buddy, 0);
        // The intent the activity started is fed back to the same MainActivity through newIntent,
        // which leads to the buddy screen.
        main.newIntent(shadowOf(activity).getNextStartedActivity());
        await(() -> screens.getTopScreen() instanceof BuddyDisplayScreen);
        // shows finds Carol's address anywhere in the buddy screen's layout.
        assertEquals(true, shows(screens.getTopScreen().getLayout(), "carol@example.com"));
    }

    /**
     * Depth-first search for any TextView whose text contains the given string; visibility is not
     * checked, and the loop condition stops at non-group views.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
