/*
 * Works on the CallManager of the running app's SIP stack and records, in order, the call ids its
 * observer reports. The split test puts two calls in conference, splits them, and checks the
 * observer sequence and listener completion. The transfer test holds an existing call for an
 * incoming transfer and checks the strings built by the manager observer. Observers are attached
 * after addCall, so notifications from adding the calls cannot be recorded.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.AppTests;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Call split and incoming transfer-hold events reach their listeners, in the running app's call manager. */
@RunWith(RobolectricTestRunner.class)
public class CallFeaturesTest {
	private CallManager mManager;
	/**
	 * JUnit creates a new instance per test method, so each test starts with this list empty.
	 */
	private final List<Integer> mStateChanges = new ArrayList<>();

	@Before
	public void takeTheAppsCallManager() {
		AppTests.start();
		// Fetched again before each test rather than stored statically.
		mManager = AppTests.stack().getCallManager();
	}

	@Test
	public void splitReportsEveryCallAndCompletes() {
		CallData a = new CallData(1, 0, "acc_0", "alice", "d");
		CallData b = new CallData(2, 0, "acc_0", "bob", "d");
		a.setInConference(true);
		b.setInConference(true);
		mManager.addCall(a);
		mManager.addCall(b);
		mManager.attachObserver(mStateChanges::add);
		// A one-element array lets the anonymous listener increment a counter captured from the
		// method, since captured locals must be effectively final.
		final int[] completed = {0};
		CallFeatureListener listener = new CallFeatureListener() {
			public void featureCompleted(CallFeatureEvent e) { completed[0]++; }
			public void callTerminated(CallFeatureEvent e) { }
		};

		assertTrue(mManager.splitCalls(listener));
		assertFalse(a.isInConference() || b.isInConference());
		// progress per call, then every call once more on success
		assertEquals(Arrays.asList(1, 2, 1, 2), mStateChanges);
		assertEquals(1, completed[0]);
		// the feature ended, so another may start; with no conference left it fails
		assertFalse(mManager.splitCalls(listener));
		// Still 1: the failed second split does not report completion.
		assertEquals(1, completed[0]);
	}

	@Test
	public void incomingTransferHoldsTheOldCall() {
		CallData held = new CallData(5, 1, "acc_0", "carol", "d");
		CallData target = new CallData(6, 0, "acc_0", "dave", "d");
		mManager.addCall(held);
		mManager.attachObserver(mStateChanges::add);
		List<String> media = new ArrayList<>();
		mManager.attachManagerObserver((callId, type) -> media.add(callId + type.name()));

		assertTrue(mManager.onIncomingTransferRequest(held, target));
		assertTrue(held.getOnHold());
		assertEquals(Arrays.asList(5, 6), mStateChanges);
		// Each entry is the call id followed by the media type name; target call 6 with Audio
		// gives "6Audio", and the old call 5 gets no media entries.
		assertEquals(Arrays.asList("6Audio", "6Video"), media);

		held.setTransferPossible(false);
		// With transfer no longer possible on the held call, the same request is refused.
		assertFalse(mManager.onIncomingTransferRequest(held, target));
	}
}
