package com.lanvino.common.util.timer;

/** Called when a timer scheduled with a {@link TimeoutTask} runs out. */
public interface ITimerTask {
    void onTimeout();
}
