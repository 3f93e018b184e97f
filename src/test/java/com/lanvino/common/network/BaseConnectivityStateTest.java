/*
 * Exercises BaseConnectivityState's timers through a subclass whose onTimeout releases a latch, so
 * the test can wait on the timer's thread without polling. One state is entered and its short
 * timer must fire. A second state is entered with an argument and left before its longer timer can
 * fire. The test reads the package-visible _timers collection and _alive flag directly, so it has
 * to sit in the same package.
 */
package com.lanvino.common.network;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseConnectivityStateTest {

    /**
     * A one-shot latch; any onTimeout call releases it, and later calls change nothing.
     */
    static class WaitingState extends BaseConnectivityState {
        final CountDownLatch timedOut = new CountDownLatch(1);

        @Override
        public void onTimeout() {
            timedOut.countDown();
        }
    }

    /** Entering arms a timer that times the state out; leaving cancels the timers that are still running. */
    @Test
    public void enterTimeOutAndLeave() throws Exception {
        WaitingState state = new WaitingState();
        assertTrue(state.onEnter());
        // 20 ms timer against a 2 s wait, which leaves ample room for scheduling delay.
        state.CreateTimer("short", 20);
        assertTrue(state.timedOut.await(2, TimeUnit.SECONDS));

        WaitingState other = new WaitingState();
        assertTrue(other.onEnter("arg"));
        other.CreateTimer("long", 150);
        assertEquals(1, other._timers.size());
        other.onExit();
        assertFalse(other._alive);
        assertTrue(other._timers.isEmpty());
        // 400 ms is well past the 150 ms timer, so a latch still unreleased shows onExit cancelled
        // the timer, not that it simply hadn't fired yet.
        assertFalse(other.timedOut.await(400, TimeUnit.MILLISECONDS));
    }
}
