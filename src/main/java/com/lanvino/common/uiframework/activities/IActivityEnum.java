package com.lanvino.common.uiframework.activities;

import android.app.Activity;
import android.support.annotation.NonNull;

/** Names an activity that Orion can start and that owns one ScreenManager. */
public interface IActivityEnum {
    @NonNull
    Class<? extends Activity> getActivityClass();
}
