package com.lanvino.common.uiframework.activities;

/** Lifecycle state of the activity a ScreenManager serves; NONE until it is created. */
public enum EActivityState {
    NONE,
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}
