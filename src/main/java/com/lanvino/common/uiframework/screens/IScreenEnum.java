package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;

/** Names a screen that a ScreenManager can open; senders of messages are compared by identity. */
public interface IScreenEnum {
    @NonNull
    Class<? extends AbstractScreen> getScreenClass();
}
