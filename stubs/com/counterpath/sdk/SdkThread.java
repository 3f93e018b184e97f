/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): its event thread. */
package com.counterpath.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The real SDK raises its handler callbacks on its own thread after the call that caused them has
 * returned. The stand-in does the same with one daemon thread, so events keep the order of the calls.
 */
public final class SdkThread {
    private static final AtomicInteger sHandles = new AtomicInteger(1);
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cpsdk-events");
        t.setDaemon(true);
        return t;
    });

    private SdkThread() {
    }

    public static void post(Runnable event) {
        sExecutor.execute(event);
    }

    static int nextHandle() {
        return sHandles.getAndIncrement();
    }

    /** Waits until every event posted so far has been delivered. */
    public static void awaitIdle() {
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        post(latch::countDown);
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
