package com.lanvino.common.uiframework.presenters;

import android.os.Bundle;
import android.support.annotation.Nullable;

/** Receives the coordinated events controllers send for the UI (an action code and its extras). */
public interface CoordinatedEventListener {
    void onCoordinatedEvent(int event, @Nullable Bundle data);

    void onCoordinatedEvent(int event);
}
