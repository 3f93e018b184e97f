/*
 * Base activity that hosts screens: it inflates a layout holding a toolbar, used as the action
 * bar, and a screen container, and binds to the ScreenManager looked up for getDescriptor(). The
 * activity lifecycle, menu, back key, activity results and permission answers are forwarded to
 * that manager. While resumed, the activity is the registered permission observer and the static
 * focused activity. Permission requests from screens arrive through onPermissionRequest or
 * requestPermissions and end in ActivityCompat, whose answers flow back through
 * onRequestPermissionsResult.
 */
package com.lanvino.common.uiframework.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanvino.common.R;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

/**
 * An activity that hosts screens: its toolbar (screen_toolbar_left) is the action bar and its
 * screen container shows the screens of the ScreenManager Orion keeps for getDescriptor(). It
 * passes its lifecycle, menu, back key, permission answers and activity results to that manager,
 * and takes permission requests from screens, presenters and PermissionHandler.notify.
 */
public abstract class AbstractActivity extends AppCompatActivity implements IPermissionObserver {

    private static final String TAG = "AbstractActivity";

    /**
     * Weak, so a static reference never keeps a finished activity in memory; it is set on every
     * resume.
     */
    private static WeakReference<AbstractActivity> sFocusedActivity = new WeakReference<>(null);

    /**
     * Null until onCreate, so the lifecycle forwards below rely on onCreate having run first.
     */
    private ScreenManager mScreenManager;

    @Nullable
    public static AbstractActivity getFocusedActivity() {
        return sFocusedActivity.get();
    }

    public static void setFocusedActivity(@Nullable AbstractActivity activity) {
        sFocusedActivity = new WeakReference<>(activity);
    }

    /**
     * Key used to look up the ScreenManager this activity binds to.
     */
    @NonNull
    public abstract IActivityEnum getDescriptor();

    /** The layout holding screen_toolbar_left and screen_container. */
    protected int getContentLayout() {
        return R.layout.abstract_activity;
    }

    /** True for the activity that hosts the call screens. */
    public boolean hostsCallScreens() {
        return false;
    }

    @NonNull
    public ScreenManager getScreenManager() {
        return mScreenManager;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before the views are looked up; a layout without
        // screen_toolbar_left simply gets no action bar.
        setContentView(getContentLayout());
        Toolbar toolbar = (Toolbar) findViewById(R.id.screen_toolbar_left);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        mScreenManager = Orion.get().getScreenManager(getDescriptor());
        // The manager receives the container it will place screens into.
        mScreenManager.onActivityCreated(this, (ViewGroup) findViewById(R.id.screen_container));
    }

    @Override
    protected void onStart() {
        super.onStart();
        mScreenManager.onActivityStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFocusedActivity(this);
        // Only the resumed activity is attached, so permission requests go to the one the user
        // sees.
        PermissionHandler.attachObserver(this);
        mScreenManager.onActivityResumed();
    }

    @Override
    protected void onPause() {
        // Detached before the manager is paused, so no request reaches an activity that is leaving
        // the foreground.
        PermissionHandler.detachObserver(this);
        mScreenManager.onActivityPaused(isFinishing());
        super.onPause();
    }

    @Override
    protected void onStop() {
        mScreenManager.onActivityStopped(isFinishing());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mScreenManager.onActivityDestroyed(this, isFinishing());
        // Cleared only if no other activity has become focused since, so a newer one's entry
        // survives.
        if (getFocusedActivity() == this) {
            setFocusedActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mScreenManager.onCreateOptionsMenu(menu);
        // Always true, so the menu is shown with whatever items the screen manager added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The screen manager gets the first say; unhandled items fall through to the default
        // handling, e.g. the home button.
        return mScreenManager.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back action, which finishes the activity, runs only when no screen consumed
        // the key.
        if (!mScreenManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mScreenManager.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Requests the permissions not granted yet. When Android asks for a rationale and an
     * explanation is given, it is shown first; declining it reports explanationDialogCancelled.
     */
    public void requestPermissions(@NonNull String[] permissions, int requestCode, @Nullable String explanation) {
        boolean explain = false;
        // OR over all permissions: if any one wants a rationale, the explanation dialog is shown
        // for the whole set.
        for (String permission : permissions) {
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        if (explain && !TextUtils.isEmpty(explanation)) {
            // Not cancelable, so the user must pick OK, which requests the permissions, or Cancel,
            // which reports the cancel to the screen manager with the same request code.
            new AlertDialog.Builder(this)
                    .setMessage(explanation)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> ActivityCompat.requestPermissions(this, permissions, requestCode))
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> mScreenManager.onExplanationCancelled(requestCode))
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    public void onPermissionRequest(String permission, int requestCode, String explanation) {
        // Granted already: nothing is requested and no result is delivered for this request code.
        if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, permission + " is granted already");
            return;
        }
        requestPermissions(new String[]{permission}, requestCode, explanation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers from either request path arrive here with the request code the caller chose.
        mScreenManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
