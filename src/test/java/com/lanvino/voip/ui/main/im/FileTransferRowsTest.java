/*
 * Drives the file-transfer rows of a conversation through their buttons and checks the stored
 * status each button leads to. Bob's conversation is seeded with two offered transfers and one
 * received file that exists on disk. The test clicks accept, decline and the file name, then reads
 * each status back from the store by external id. With no account registered, it hands the screen
 * a picked file and waits for the refusal toast. It then adds failed and sending transfers to
 * check what their status icon and status text do.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.adapter.RxInstantMessageListAdapter;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** A received file's row accepts, declines and opens it; sending or retrying a file needs a registered account; a sending one is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferRowsTest {
    /**
     * High bits shared by every transfer status here; each status is this value OR'd with a low
     * code, so FILE | 0x0A is 0x30A.
     */
    private static final int FILE = 0x300;

    @Test
    public void offeredFilesAreAcceptedOrDeclinedAndAReceivedOneOpens() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        long id = imData.getAllImConversationsByModTime().get(0).getId();
        MainActivity activity = ImTests.openMessagesTab();
        // A real file under the app's files directory gives the received row a path to open; the
        // intent that opens it is later checked for a content scheme.
        File received = new File(activity.getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(received)) {
            out.write("notes".getBytes());
        }
        ImTests.receive(imData, id, FILE | 0x0A, "plan.pdf", 1000);   // offered
        ImTests.receive(imData, id, FILE | 0x0A, "spam.exe", 2000);   // offered
        // Stored with addMessage instead of ImTests.receive, because receive sets no file path and
        // a received file's row needs one to open.
        imData.addMessage(new com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(id).setStatus(FILE | 0x11).setMessage("notes.txt").setExternalId("notes.txt")
                .setFilePath(received.getAbsolutePath()).setTime(3000).setModTime(3000).createInstantMessageData()); // received
        ScreenManager screens = ImTests.openConversation(activity, id);
        RecyclerView rows = activity.findViewById(R.id.conversation_screen_recycler_view);
        await(() -> rows.getAdapter().getItemCount() == 4); // the day's divider and three transfers
        // measure(0, 0) passes unspecified specs, and a 2000 px high layout leaves room for every
        // row to get a bound holder.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);

        // Position 0 is the day's divider, so positions 1 to 3 are the transfers at times 1000,
        // 2000 and 3000.
        row(rows, 1).findViewById(R.id.im_message_item_accept_image).performClick();
        await(() -> imData.getMessageByExternalId("plan.pdf").getStatus() == (FILE | 0x0C)); // receiving
        row(rows, 2).findViewById(R.id.im_message_item_decline_image).performClick();
        await(() -> imData.getMessageByExternalId("spam.exe").getStatus() == (FILE | 0x0E)); // rejected

        // Laid out again so the rows are rebound after the two status changes above.
        rows.layout(0, 0, 480, 2000);
        row(rows, 3).findViewById(R.id.im_message_item_file_name).performClick();
        // getNextStartedActivity pops the intent it returns, so a later call sees only activities
        // started after this one.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());

        // sending: the licence refuses every account at the app's start, so no account is registered
        Bundle picked = new Bundle();
        picked.putStringArray("FILES_TO_SEND", new String[] {received.getAbsolutePath()});
        // Passing FILE_PICKER as the source hands the paths to the conversation as if the file
        // picker had returned them.
        screens.getTopScreen().onNewMessage(picked, EScreenList.FILE_PICKER);
        // the conversation may have toasted that no account is active before: wait for the send's own toast
        await(() -> ShadowToast.showedToast(activity.getString(R.string.tSendFileUnable)));

        // from the status: a failed file's retry needs a registered account (none: the reason shows, the file opens); a sending one is cancelled
        sent(imData, id, FILE | 0x06, "failed.txt", received, 4000);
        sent(imData, id, FILE | 0x01, "sending.txt", received, 5000);
        // Six rows: the divider, the three earlier transfers and the two just added.
        await(() -> rows.getAdapter().getItemCount() == 6);
        rows.layout(0, 0, 480, 3000);
        // The count is taken before the click so that the next assertion proves exactly one new
        // toast.
        int toasts = ShadowToast.shownToastCount();
        row(rows, 4).findViewById(R.id.im_message_item_image_status_icon).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.tNoAccountActive), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        row(rows, 5).findViewById(R.id.im_message_item_image_status_text).performClick();
        // The sending transfer ends in FILE | 0x06, the status the failed one was stored with, and
        // the failed one keeps that status because its retry was refused.
        await(() -> imData.getMessageByExternalId("sending.txt").getStatus() == (FILE | 0x06));
        assertEquals(FILE | 0x06, imData.getMessageByExternalId("failed.txt").getStatus());
    }

    /**
     * Stores an outgoing transfer with the given status and file path. Unlike ImTests.receive, it
     * sets no remote address and does not wait for the store, so callers wait on the row count.
     */
    private static void sent(IImData imData, long id, int status, String name, File file, long time) {
        imData.addMessage(new com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(id).setStatus(status).setMessage(name).setExternalId(name)
                .setFilePath(file.getAbsolutePath()).setTime(time).setModTime(time).createInstantMessageData());
    }

    private static View row(RecyclerView rows, int position) {
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        // A position with no bound holder makes this throw a NullPointerException; callers lay out
        // the list before calling it.
        return holder.itemView;
    }
}
