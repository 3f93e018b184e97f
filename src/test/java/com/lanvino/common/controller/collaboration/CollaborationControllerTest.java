package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A conference link is joined through the SDK stand-in: the VCCS account connects and the participant list arrives;
 * the hosted conference starts without a link, and its chat room is fetched through the controller's Rx bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class CollaborationControllerTest {

	@Test
	public void conferenceLinkJoinsAndReportsParticipants() throws Exception {
		// the conference entities are made once the stack reaches the controllers: wait for them all to be ready
		Controller controller = AppTests.start();
		Settings.Transaction t = Controllers.get().settings.startTransaction();
		t.set(ESetting.VccsUrl, "https://bridge.example:8990/sales");
		t.commitUpdates();
		BlockingQueue<List<VccsConference.ParticipantStatus>> lists = new ArrayBlockingQueue<>(4);
		BlockingQueue<Boolean> connections = new ArrayBlockingQueue<>(4);
		controller.getCollaborationCtrl().getObservable().attachObserver(new CollabObserverAdapter() {
			@Override public void onVccsConnectionChanged(boolean connected) { connections.add(connected); }
			@Override public void onParticipantListUpdated(List<VccsConference.ParticipantStatus> participants) { lists.add(participants); }
		});

		ICollaborationActions collab = Controllers.get().collaboration;
		assertTrue(collab.startCollaboration(Uri.parse("https://bridge.example:8990/sales/ROOM42")));

		assertEquals(Boolean.TRUE, connections.poll(10, TimeUnit.SECONDS));
		List<VccsConference.ParticipantStatus> participants = lists.poll(10, TimeUnit.SECONDS);
		assertEquals(1, participants.size());
		assertTrue(collab.hasVccsConnection());
		assertEquals("ROOM42", collab.getMonitoredConference().getSubscriptionCode());
		assertTrue(collab.leaveConference());
		assertEquals(null, collab.getMonitoredConference());

		// the call log's hosted conference (no link) is the one at the VCCS URL; its chat room comes over the Rx bridge
		assertTrue(collab.startCollaboration(null));
		assertEquals("sales", collab.getMonitoredConference().getSubscriptionCode());
		AppTests.awaitWithoutIdling(() -> collab.getMonitoredConference().getHandle() != -1);
		collab.fetchConferenceInvite();
		assertEquals("sales@conference.bridge.example", AppTests.awaitWithoutIdling(collab::getConferenceChatInfo).getRoomJid());
	}
}
