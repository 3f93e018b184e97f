package com.lanvino.voip.ui.main.misc;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.activities.IActivityEnum;

/** The app's screen-hosting activities, found by name as ModuleClassFinder finds them. */
public enum EPhoneActivityList implements IActivityEnum {
    MAIN("com.lanvino.voip.ui.main.MainActivity"),
    /** The set-up wizard (not in the app: ImportScreen only compares its host with it). */
    WIZARD("com.lanvino.voip.ui.wizard.WizardActivity");

    private final String mActivityClassName;

    EPhoneActivityList(String activityClassName) {
        mActivityClassName = activityClassName;
    }

    @NonNull
    @Override
    public Class<? extends Activity> getActivityClass() {
        try {
            return Class.forName(mActivityClassName).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Activity class missing: " + mActivityClassName, e);
        }
    }
}
