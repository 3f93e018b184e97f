package com.lanvino.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Where work runs: foreground work on the main thread, light work in order on one thread, heavy work on a
 * pool of its own. Each call answers whether the task was accepted.
 */
public final class ThreadExecutors {
    private static final String TAG = "ThreadExecutors";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /** One thread: SDK event handlers offload here and rely on their events being handled in the order sent. */
    private static final ExecutorService sLight = Executors.newSingleThreadExecutor(factory("light-work"));
    private static final ExecutorService sHeavy = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), factory("heavy-work"));

    private ThreadExecutors() {
    }

    public static boolean scheduleForegroundWork(Runnable task) {
        return sMainHandler.post(task);
    }

    public static boolean scheduleForegroundWork(Runnable task, long delayMs) {
        return sMainHandler.postDelayed(task, delayMs);
    }

    public static boolean scheduleLightWork(Runnable task) {
        return submit(sLight, task);
    }

    public static boolean scheduleHeavyWork(Runnable task) {
        return submit(sHeavy, task);
    }

    private static boolean submit(ExecutorService executor, Runnable task) {
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "task failed", e);
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "task rejected", e);
            return false;
        }
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
