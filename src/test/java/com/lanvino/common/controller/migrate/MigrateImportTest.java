/*
 * Drives a migration import session against a fake local storage. The test checks two cases: the
 * full answer sequence from the exporter writes the IM parcel and ends in success, and silence
 * ends in a timeout. The session sends its request as a started service, and the test plays the
 * exporter by posting messages to the session's handler. Every message runs on the main looper, so
 * nothing happens until that looper is idled.
 */
package com.lanvino.common.controller.migrate;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.lanvino.common.controller.im.refactoring.IImLocalStorage;
import com.lanvino.common.controller.im.refactoring.IImLocalStorageObserver;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.migrate.ImDbStorioMigrationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MigrateImportTest {

    /**
     * Records every parcel passed to the fake storage's migrationWrite, in order.
     */
    private final List<ImDbStorioMigrationHelper.ImDbStorioParcel> mWritten = new ArrayList<>();
    /**
     * Records every state the session reports through its listener, so the last entry is the final
     * state.
     */
    private final List<MigrateImport.EMigrateImportState> mStates = new ArrayList<>();

    /**
     * Only migrationWrite matters to these tests. It records the parcel and returns true, because
     * adding to a list returns true.
     */
    private final IImLocalStorage mStorage = new IImLocalStorage() {
        @Override public void attachObserver(IImLocalStorageObserver observer) { }
        @Override public void detachObserver(IImLocalStorageObserver observer) { }
        @Override public List<InstantMessageData> getUnfinishedFileTransfers() { return Collections.emptyList(); }
        @Override public ImDbStorioMigrationHelper.ImDbStorioParcel migrationRead() { return null; }
        @Override public boolean migrationWrite(ImDbStorioMigrationHelper.ImDbStorioParcel parcel) { return mWritten.add(parcel); }
    };

    /**
     * Creates a session that imports only the IM block from the BriaStretto app, sends its replies
     * to the main looper, and starts it. Starting is what sends the request service intent.
     */
    private MigrateImport start() {
        MigrateImport session = new MigrateImport(RuntimeEnvironment.getApplication(), IMigrateCtrlActions.EMigrateApp.BriaStretto,
                EnumSet.of(MigrateImport.EImportBlock.Im), mStorage, (s, state) -> mStates.add(state), Looper.getMainLooper());
        session.start();
        return session;
    }

    /** The exporter's answer sequence (data, 3, 5, 4, as MessageSender sends it) imports the IM data and succeeds. */
    @Test
    public void exporterAnswersImportTheImData() {
        MigrateImport session = start();
        // The request must carry a reply-to value; without it the exporter could not answer.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(request.getParcelableExtra(MigrateImport.EXTRA_REPLY_TO));
        assertEquals("com.lanvino.stretto", request.getPackage());

        ImDbStorioMigrationHelper.ImDbStorioParcel parcel = new ImDbStorioMigrationHelper.ImDbStorioParcel();
        parcel.conversationsParcels.add(new ImDbStorioMigrationHelper.ImConversationStorioParcel());
        // The data message must target the session's handler and carry the parcel under KEY_IM,
        // because that is where the session looks for the IM data.
        Message data = Message.obtain(session.getHandler(), MigrateImport.MSG_DATA);
        Bundle bundle = new Bundle();
        bundle.putSerializable(MigrateImport.KEY_IM, parcel);
        data.setData(bundle);
        data.sendToTarget();
        // These codes follow the data message in the order the exporter uses: data sent, files
        // sent, done.
        for (int code : new int[]{MigrateImport.MSG_DATA_SENT, MigrateImport.MSG_FILES_SENT, MigrateImport.MSG_DONE}) {
            session.getHandler().sendEmptyMessage(code);
        }
        // Running the queued messages here is what makes the session process the data and finish.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mWritten.size());
        assertEquals(1, mWritten.get(0).conversationsParcels.size());
        assertEquals(MigrateImport.EMigrateImportState.ImportSuccess, mStates.get(mStates.size() - 1));
    }

    /** Silence from the exporter ends the import in RequestTimeout; a late answer changes nothing. */
    @Test
    public void noAnswerTimesOut() {
        MigrateImport session = start();
        // Advancing one millisecond past TIMEOUT_MS lets the session's timeout fire before any
        // answer arrives.
        shadowOf(Looper.getMainLooper()).idleFor(MigrateImport.TIMEOUT_MS + 1, TimeUnit.MILLISECONDS);
        // A DONE message arriving after the timeout must change neither the state nor the storage.
        session.getHandler().sendEmptyMessage(MigrateImport.MSG_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MigrateImport.EMigrateImportState.RequestTimeout, session.getState());
        assertEquals(0, mWritten.size());
    }
}
