/*
 * Runs conversation actions that need a registered XMPP account. The test registers Alice with Bob
 * and Carol as buddies and writes a file under external storage. It stores a failed transfer of
 * that file and opens Bob's conversation. From there it retries the transfer, attaches the same
 * file through the attach menu and the file picker, and inserts the first canned message into the
 * text box. Last, it adds Carol through the buddy picker and waits for a type-11 conversation
 * holding Bob's key and Carol.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** With a registered account: a failed file's retry goes out again, a file picked from the attach button goes out, a canned message is inserted, a participant is added. */
@RunWith(RobolectricTestRunner.class)
public class RegisteredConvTest {
    /**
     * The same transfer-status high bits as in FileTransferRowsTest; statuses are this value OR'd
     * with a low code.
     */
    private static final int FILE = 0x300;

    @Test
    public void retryAttachAndCannedMessage() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        long id = imData.getAllImConversationsByModTime().get(0).getId();
        ImTests.addBuddies(ImTests.registerAlice(), "bob@example.com", "carol@example.com");
        // Granted before the file is written under external storage and before the picker lists
        // that directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), "plan.txt");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("plan".getBytes());
        }
        // Stored with the failed status FILE | 0x06 so its row offers the retry that is clicked
        // below.
        imData.addMessage(new InstantMessageData.InstantMessageDataBuilder().setConversationId(id).setStatus(FILE | 0x06)
                .setMessage("failed.txt").setExternalId("failed.txt").setFilePath(file.getAbsolutePath())
                .setTime(1000).setModTime(1000).createInstantMessageData());
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = ImTests.openConversation(activity, id);
        RecyclerView rows = activity.findViewById(R.id.conversation_screen_recycler_view);
        await(() -> rows.getAdapter().getItemCount() == 2); // the day's divider and the failed file
        // Unspecified measure specs and a 2000 px high layout bind the holders of both rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);

        // With Alice registered, the retry goes through and the status becomes FILE | 0x01, where
        // FileTransferRowsTest without an account gets a toast instead.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.im_message_item_image_status_icon).performClick();
        await(() -> imData.getMessageByExternalId("failed.txt").getStatus() == (FILE | 0x01)); // sending again

        activity.findViewById(R.id.compose_message_send_file).performClick(); // the attach menu
        activity.findViewById(R.id.compose_message_send_doc).performClick();
        ShadowLooper.idleMainLooper();
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.file_picker_list);
        // The picker fills its adapter after the dialog appears, so the wait covers both a null
        // adapter and an empty one.
        await(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0);
        int picked = 0;
        // Finds plan.txt by name, so its position among the directory's entries does not matter.
        while (!"plan.txt".equals(files.getAdapter().getItem(picked))) {
            picked++;
        }
        files.performItemClick(null, picked, picked);
        await(() -> "plan.txt".equals(imData.getLastMessageForConversation(id).getMessage()));
        // The attached file is stored with the same status FILE | 0x01 that the retried one
        // reached.
        assertEquals(FILE | 0x01, imData.getLastMessageForConversation(id).getStatus());

        // The menu's canned messages; the one picked goes into the text
        screens.getTopScreen().getToolbar().getMenu().performIdentifierAction(R.id.mi_chat_canned, 0);
        ShadowLooper.idleMainLooper();
        ListView canned = ShadowDialog.getLatestDialog().findViewById(R.id.canned_im_list);
        // The first canned text is read before the click, so the check below can look for it.
        String text = (String) canned.getAdapter().getItem(0);
        canned.performItemClick(null, 0, 0);
        MultiAutoCompleteTextView input = activity.findViewById(R.id.compose_message_text);
        // contains, not equals, because the input may already hold text when the canned message is
        // inserted.
        await(() -> input.getText().toString().contains(text));

        // Add participants: Carol picked in the buddy picker makes a group chat with Bob and her
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the menu takes one tap per half second
        screens.getTopScreen().getToolbar().getMenu().performIdentifierAction(R.id.mi_chat_add_more, 0);
        ShadowLooper.idleMainLooper();
        ScreenHolderDialog picker = (ScreenHolderDialog) ShadowDialog.getLatestDialog();
        RecyclerView buddies = picker.findViewById(R.id.picker_screen_recycler_view);
        await(() -> buddies.getAdapter().getItemCount() == 1); // Bob is in the chat already
        // Exact 480 x 800 specs make the picker's rows bound before the row is clicked.
        buddies.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        buddies.layout(0, 0, 480, 800);
        ((ViewGroup) buddies.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_item_container)).getChildAt(0).performClick();
        ViewGroup chips = picker.findViewById(R.id.picker_screen_chips_view);
        ((EditText) chips.getChildAt(chips.getChildCount() - 1)).onEditorAction(EditorInfo.IME_ACTION_DONE); // the dialog's "done" key
        // contains(ImTests.BOB) passes because the participants string holds Bob's full remote
        // key, not only his address.
        await(() -> imData.getAllImConversationsByModTime().stream().anyMatch(c -> c.getType() == 11
                && c.getParticipants().contains(ImTests.BOB) && c.getParticipants().contains("carol@example.com")));
    }
}
