package com.lanvino.common.util.timer;

import java.util.TimerTask;

/** A {@link TimerTask} that tells its {@link ITimerTask} that the time is up. */
public class TimeoutTask extends TimerTask {
    private final ITimerTask mTask;

    public TimeoutTask(ITimerTask task) {
        mTask = task;
    }

    @Override
    public void run() {
        mTask.onTimeout();
    }
}
