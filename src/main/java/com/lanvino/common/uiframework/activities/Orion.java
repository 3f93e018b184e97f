/*
 * Keeps the application context and one lazily created ScreenManager per activity enum, and
 * launches activities for the app. The showActivity overloads ask the focused AbstractActivity's
 * ScreenManager whether that activity is still alive. If it is, they start the new activity from
 * it and can finish it; otherwise they start it from the application context as a new task.
 * getRevealActivityBundle builds the transition options that callers can pass along with a launch.
 * destroy tears down every manager; a later getScreenManager call creates fresh ones.
 */
package com.lanvino.common.uiframework.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.R;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Orion {

    private static final String TAG = "Orion";

    /**
     * Used as the launch context when no focused activity is running, and as the context for the
     * custom animation options.
     */
    private final Application mApplication;

    /**
     * Filled only by getScreenManager and emptied only by destroy.
     */
    private final Map<IActivityEnum, ScreenManager> mScreenManagers
      = new HashMap<IActivityEnum, ScreenManager>();

    /**
     * Guards only the insertion of new managers; lookups and reads run without it.
     */
    private final Object mInitializerLock = new Object();

    /*
     * Creation / destruction
     */

    public Orion(Application applicationContext) {
      Log.i(TAG, "Created Orion");
      mApplication = applicationContext;
    }

    /**
     * Returns the instance held by BriaGraph rather than creating one.
     */
    public static Orion get() {
      return BriaGraph.INSTANCE.getOrion();
    }

    public static boolean isUnavailable() {
      return false;
    }

    /**
     * Each manager is destroyed before the map is cleared, so no manager outlives this call in the
     * map.
     */
    public void destroy() {
      for (ScreenManager sm : mScreenManagers.values()) {
        sm.destroy();
      }
      mScreenManagers.clear();

      Log.i(TAG, "Destroyed Orion");
    }

    /**
     * @return Application context.
     */
    @Deprecated
    public Context getContext() {
      return mApplication;
    }
    /*
     * Public interface
     */

    /**
     * Returns a {@link ScreenManager} assigned to the {@code activityEnum}.
     *
     * @param activityEnum
     * @return {@link ScreenManager}.
     */
    @NonNull
    public ScreenManager getScreenManager(@NonNull IActivityEnum activityEnum) {
      // When the manager already exists, the lock is skipped entirely.
      if (!mScreenManagers.containsKey(activityEnum)) {
        // Instantiate ScreenManager if not already.
        synchronized (mInitializerLock) {
          // Here one needs to re-check again.
          if (!mScreenManagers.containsKey(activityEnum)) {
            mScreenManagers.put(activityEnum, new ScreenManager(activityEnum));
          }
        }
      }
      // Cannot be null for this key, because the block above inserted a manager if none was
      // present.
      return mScreenManagers.get(activityEnum);
    }

    /**
     * Eventually will launch given activity.
     * @param activityScreenEnum which activity to launch
     * @param closeCaller set to true to close the activity being used
     *
     */
    public void showActivity(@NonNull IActivityEnum activityScreenEnum, boolean closeCaller) {
      // Passes a null bundle, so the intent carries no extras.
      showActivity(activityScreenEnum, null, closeCaller);
    }

    /**
     * Eventually will launch given activity with {@code bundle} extras.
     * @param activityScreenEnum which activity to launch
     * @param closeCaller set to true to close the activity being used
     * @param bundle     resume/state data
     */
    public void showActivity(@NonNull IActivityEnum activityScreenEnum, @Nullable Bundle bundle,
                             boolean closeCaller) {
      // Check if current activity is still running.
      AbstractActivity currentActivity = AbstractActivity.getFocusedActivity();
      // The manager is only looked up when an activity has focus; the short-circuit on the next
      // statement keeps the null manager from being dereferenced.
      ScreenManager currentManager = currentActivity == null
          ? null
          : getScreenManager(currentActivity.getDescriptor());
      // A focused activity whose manager reports NONE or DESTROYED counts as not running and takes
      // the application-context path below.
      boolean currentRunning = currentActivity != null
          && currentManager.getActivityState() != EActivityState.NONE
          && currentManager.getActivityState() != EActivityState.DESTROYED;

      // Run intent.
      if (currentRunning) {
        Intent intent = new Intent(currentActivity, activityScreenEnum.getActivityClass());
        if (bundle != null) {
          intent.putExtras(bundle);
        }
        currentActivity.startActivity(intent);
        if (closeCaller) {
          // finish runs after startActivity, so the caller closes only once the next activity has
          // been requested; in the else branch closeCaller has no effect.
          currentActivity.finish();
        }
      } else {
        Intent intent = new Intent(mApplication, activityScreenEnum.getActivityClass());
        if (bundle != null) {
          intent.putExtras(bundle);
        }
        // Starting an activity from a non-activity context requires NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApplication.startActivity(intent);
      }
    }

    /**
     * Same decision as the bundle overload, but sets the intent action; here the fallback also
     * requires a non-null application, otherwise nothing is launched.
     */
    public void showActivity(@NonNull IActivityEnum activityScreenEnum, String action,
                             @Nullable Bundle bundle, boolean closeCaller) {
      AbstractActivity currentActivity = AbstractActivity.getFocusedActivity();
      ScreenManager currentManager = currentActivity == null ? null : getScreenManager(currentActivity.getDescriptor());
      boolean currentRunning = currentActivity != null
                               && currentManager.getActivityState() != EActivityState.NONE
                               && currentManager.getActivityState() != EActivityState.DESTROYED;

      if (currentRunning) {
        Intent intent = new Intent(currentActivity, activityScreenEnum.getActivityClass());
        intent.setAction(action);
        if (bundle != null)
          intent.putExtras(bundle);
        currentActivity.startActivity(intent);

        if (closeCaller) {
          currentActivity.finish();
        }
      } else if (mApplication != null) {
        Intent intent = new Intent(mApplication, activityScreenEnum.getActivityClass());
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null)
          intent.putExtras(bundle);
        mApplication.startActivity(intent);
      }
    }

    public Bundle getRevealActivityBundle(@Nullable View sourceView, boolean useFade) {
      if (sourceView == null) {
        Activity currentActivity = AbstractActivity.getFocusedActivity();
        if (currentActivity == null) {
          return null;
        } else {
          // With no view given, the content root of the focused activity is used; no focused
          // activity or no content view means a null result.
          sourceView = currentActivity.findViewById(android.R.id.content);
          if (sourceView == null) {
            return null;
          }
        }
      }

      ActivityOptions options = null;
      if (useFade) {
        // The fade path uses platform animations and does not depend on the API level.
        options = ActivityOptions.makeCustomAnimation(
                getContext(),
                android.R.anim.fade_in,
                android.R.anim.fade_out
        );
      } else {
        // M and newer clip-reveal from the view's top-left over its measured size. Below LOLLIPOP
        // a scale-up is used, and API 22 gets the custom open animation. API 21 matches no branch,
        // so options stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          options = ActivityOptions.makeClipRevealAnimation(
                  sourceView,
                  0,
                  0,
                  sourceView.getMeasuredWidth(),
                  sourceView.getMeasuredHeight());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          options = ActivityOptions.makeScaleUpAnimation(sourceView,
                  0,
                  0,
                  sourceView.getMeasuredWidth(),
                  sourceView.getMeasuredHeight());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
          options = ActivityOptions.makeCustomAnimation(getContext(), R.anim.task_open_enter, R.anim.no_anim);
        }
      }

      // A null result means no options; callers receive null instead of an empty bundle.
      return options == null
              ? null
              : options.toBundle();
    }

}
