/*
 * Keeps a back stack of screen entries for one activity descriptor and drives each screen's
 * lifecycle from the activity callbacks it receives. Navigation (goTo, pop, showRoot, reached
 * through Flow) changes mStack and then hides, reveals or finishes entries. push and reveal use
 * catchUp to bring a screen up to mActivityState, so the onActivity* callbacks must keep that
 * state current. Entries hold the enum, config, saved state and presenter, so after a
 * non-finishing destroy drops the screen instances, onActivityCreated can rebuild the top one from
 * them. Dialog-hosted screens live in a separate list but share permission, result and message
 * delivery with the stack.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screens of one activity enum: a back stack shown in the activity's screen container, plus
 * the screens hosted in ScreenHolderDialogs. It outlives the activity instances (Orion keeps one per
 * enum), so a configuration change recreates the screens with their saved state and the same
 * presenters. It is the screens' coordinator: flow().goTo / goUp / goBack.
 */
public class ScreenManager {

    private static final String TAG = "ScreenManager";

    /** One screen of the stack; survives the screen instance across configuration changes. */
    static final class Entry {
        final IScreenEnum screen;
        /**
         * A new entry gets an empty Bundle rather than null; goTo replaces it only when given a
         * non-null bundle.
         */
        Bundle config;
        /**
         * Filled by onActivityDestroyed on a configuration change and cleared by createInstance
         * before performCreate, so each saved state is used once.
         */
        Bundle savedState;
        /**
         * onActivityDestroyed leaves this untouched, so the recreated screen finds the same
         * presenter; finishEntry and closeDialogScreen release it.
         */
        AbstractPresenter presenter;
        /**
         * Null before an activity exists, after a configuration-change destroy, and after
         * finishEntry.
         */
        AbstractScreen<?> instance;
        final Map<String, Object> values = new HashMap<>();

        Entry(IScreenEnum screen, Bundle config) {
            this.screen = screen;
            this.config = config;
        }
    }

    /** A navigation step: an optional bundle, then where to go. */
    public final class Flow {
        /**
         * Reused by every goTo, goUp or goBack call on this Flow until withBundle replaces it.
         */
        private Bundle mBundle;

        Flow(@Nullable Bundle bundle) {
            mBundle = bundle;
        }

        public Flow withBundle(@Nullable Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        public void goTo(@NonNull IScreenEnum screen) {
            ScreenManager.this.goTo(screen, mBundle);
        }

        /**
         * Has the same effect as goBack: both pop the top entry with the flow's bundle.
         */
        public void goUp() {
            pop(mBundle);
        }

        public void goBack() {
            pop(mBundle);
        }
    }

    private final IActivityEnum mDescriptor;
    /**
     * Starts at NONE, so catchUp leaves a screen pushed before onActivityStarted in CREATED until
     * the start callback reaches it.
     */
    private EActivityState mActivityState = EActivityState.NONE;
    @Nullable
    private AbstractActivity mActivity;
    @Nullable
    private ViewGroup mContainer;
    /**
     * Index 0 is the root and the last element is the visible screen; lower entries are stopped
     * without a view, or have no instance at all.
     */
    private final List<Entry> mStack = new ArrayList<>();
    /**
     * Screens opened by openInDialog; they are outside the stack and are not recreated after a
     * configuration change.
     */
    private final List<AbstractScreen<?>> mDialogScreens = new ArrayList<>();

    public ScreenManager(@NonNull IActivityEnum descriptor) {
        mDescriptor = descriptor;
    }

    @NonNull
    public EActivityState getActivityState() {
        return mActivityState;
    }

    @NonNull
    public IActivityEnum getDescriptor() {
        return mDescriptor;
    }

    /** Finishes every screen and releases its presenter. */
    public void destroy() {
        // Iterates a copy so the list may change while dialogs are dismissed.
        for (AbstractScreen<?> screen : new ArrayList<>(mDialogScreens)) {
            ScreenHolderDialog dialog = screen.getHolderDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        // Finishes from the top down, so each screen ends before the one it covered.
        while (!mStack.isEmpty()) {
            finishEntry(mStack.remove(mStack.size() - 1));
        }
        mActivity = null;
        mContainer = null;
    }

    /*
     * Activity lifecycle, called by AbstractActivity
     */

    public void onActivityCreated(@NonNull AbstractActivity activity, @NonNull ViewGroup container) {
        mActivity = activity;
        mContainer = container;
        mActivityState = EActivityState.CREATED;
        // Only the top entry is rebuilt; lower entries are recreated from their saved state by
        // reveal when they come back on top. A top entry pushed before any activity existed also
        // has no instance and is first created here.
        Entry top = top();
        if (top != null && top.instance == null) {
            createInstance(top);
        }
    }

    public void onActivityStarted() {
        mActivityState = EActivityState.STARTED;
        // Only the top stack screen follows the activity's start, resume, pause and stop; covered
        // screens stay stopped and dialog screens get none of these calls.
        AbstractScreen<?> screen = getTopScreen();
        if (screen != null) {
            screen.performStart();
        }
    }

    public void onActivityResumed() {
        mActivityState = EActivityState.RESUMED;
        AbstractScreen<?> screen = getTopScreen();
        if (screen != null) {
            screen.performResume();
        }
    }

    public void onActivityPaused(boolean finishing) {
        mActivityState = EActivityState.PAUSED;
        AbstractScreen<?> screen = getTopScreen();
        if (screen != null) {
            screen.performPause(finishing);
        }
    }

    public void onActivityStopped(boolean finishing) {
        mActivityState = EActivityState.STOPPED;
        AbstractScreen<?> screen = getTopScreen();
        if (screen != null) {
            screen.performStop(finishing);
        }
    }

    /**
     * A finishing activity ends all its screens; otherwise (configuration change) each live screen
     * saves its state and is destroyed, keeping its presenter for the next activity instance.
     */
    public void onActivityDestroyed(@NonNull AbstractActivity activity, boolean finishing) {
        // A late destroy of an older activity instance, arriving after a newer one called
        // onActivityCreated, is ignored so it cannot tear down the new instance's screens.
        if (activity != mActivity) {
            return;
        }
        mActivityState = EActivityState.DESTROYED;
        if (finishing) {
            destroy();
            return;
        }
        for (AbstractScreen<?> screen : new ArrayList<>(mDialogScreens)) {
            ScreenHolderDialog dialog = screen.getHolderDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        // Each live stack screen saves into a fresh Bundle before performDestroy(false); the
        // presenter stays in its entry.
        for (Entry entry : mStack) {
            if (entry.instance != null) {
                Bundle state = new Bundle();
                entry.instance.onSaveState(state);
                entry.savedState = state;
                entry.instance.performDestroy(false);
                entry.instance = null;
            }
        }
        mActivity = null;
        mContainer = null;
    }

    /*
     * Navigation
     */

    @NonNull
    public Flow flow() {
        // Each call makes a new Flow, so a bundle given to one does not carry into later
        // navigation.
        return new Flow(null);
    }

    @NonNull
    public Flow flow(@Nullable Bundle bundle) {
        return new Flow(bundle);
    }

    /** Replaces the whole stack with the screen (the activity's first screen, a tab). */
    public void showRoot(@NonNull IScreenEnum screen, @Nullable Bundle bundle) {
        // Every presenter is released before the new root is pushed, and push then finds no top
        // screen to hide.
        while (!mStack.isEmpty()) {
            finishEntry(mStack.remove(mStack.size() - 1));
        }
        push(screen, bundle);
    }

    /**
     * Shows the screen on top. A screen already in the stack comes back to the top (the screens
     * above it finish) and gets the bundle through onNewConfig.
     */
    public void goTo(@NonNull IScreenEnum screen, @Nullable Bundle bundle) {
        // Example: stack A, B, C and goTo(A, b): index is 0, C then B finish, A's config becomes
        // b, A is revealed and gets onNewConfig(b). goTo(C, null) on the same stack finishes
        // nothing and only calls onNewConfig(null) on C.
        int index = indexOf(screen);
        if (index < 0) {
            push(screen, bundle);
            return;
        }
        boolean wasTop = index == mStack.size() - 1;
        while (mStack.size() - 1 > index) {
            finishEntry(mStack.remove(mStack.size() - 1));
        }
        Entry entry = mStack.get(index);
        // A null bundle keeps the old config, yet onNewConfig below still receives null.
        if (bundle != null) {
            entry.config = bundle;
        }
        // A covered entry gets its view back or is recreated; one already on top is not revealed
        // again.
        if (!wasTop) {
            reveal(entry);
        }
        // The instance is still null when no activity is attached, because reveal returns early
        // then.
        if (entry.instance != null) {
            entry.instance.onNewConfig(bundle);
        }
    }

    /** The top screen finishes; the one below comes back with the bundle as new config. Returns false on the last screen. */
    public boolean pop(@Nullable Bundle bundle) {
        // With one entry or none, nothing is removed: the activity is asked to finish and the
        // stack is left as it is.
        if (mStack.size() <= 1) {
            if (mActivity != null) {
                mActivity.finish();
            }
            return false;
        }
        finishEntry(mStack.remove(mStack.size() - 1));
        Entry entry = top();
        // top() is not null here because at least two entries existed before the removal.
        reveal(entry);
        // Unlike goTo, a null bundle does not reach onNewConfig and the revealed entry's config is
        // not replaced.
        if (bundle != null && entry.instance != null) {
            entry.instance.onNewConfig(bundle);
        }
        return true;
    }

    /** The top screen may consume back; else the stack pops. False when the activity should handle it. */
    public boolean onBackPressed() {
        AbstractScreen<?> screen = getTopScreen();
        if (screen != null && screen.onBackPressed(true)) {
            return true;
        }
        // With a single entry this returns false without calling pop, so the activity handles back
        // itself instead of pop finishing it.
        if (mStack.size() > 1) {
            return pop(null);
        }
        return false;
    }

    @Nullable
    public AbstractScreen<?> getTopScreen() {
        Entry top = top();
        return top == null ? null : top.instance;
    }

    /*
     * Menu, permissions and activity results, called by AbstractActivity
     */

    public void onCreateOptionsMenu(@NonNull Menu menu) {
        AbstractScreen<?> screen = getTopScreen();
        if (screen != null) {
            screen.performCreateMenu(menu);
        }
    }

    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        AbstractScreen<?> screen = getTopScreen();
        return screen != null && screen.onMenuItemClick(item);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go first to the shared observable, then to presenters, then to screens, stack
        // bottom to top followed by dialog screens.
        com.lanvino.common.permission.PermissionsObservable.INSTANCE.notifyResults(permissions, grantResults);
        for (AbstractPresenter presenter : livePresenters()) {
            presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        for (AbstractScreen<?> screen : liveScreens()) {
            screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onExplanationCancelled(int requestCode) {
        for (AbstractPresenter presenter : livePresenters()) {
            presenter.explanationDialogCancelled(requestCode);
        }
    }

    public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        for (AbstractPresenter presenter : livePresenters()) {
            presenter.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    void deliverMessage(@NonNull Bundle message, @NonNull IScreenEnum target, @NonNull IScreenEnum sender) {
        for (AbstractScreen<?> screen : liveScreens()) {
            // Matched by enum identity, so every live screen of that enum receives the message,
            // dialog copies included; a target with no live instance gets nothing and nothing is
            // queued.
            if (screen.getScreenEnum() == target) {
                screen.onNewMessage(message, sender);
            }
        }
    }

    /*
     * Screens hosted in dialogs, called by ScreenHolderDialog
     */

    @NonNull
    public AbstractScreen<?> openInDialog(@NonNull ScreenHolderDialog dialog, @NonNull IScreenEnum screenEnum,
                                          @Nullable Bundle bundle, @NonNull ViewGroup container) {
        // Needs an attached activity. The Entry is never pushed, so the dialog screen is
        // independent of the back stack.
        if (mActivity == null) {
            throw new IllegalStateException("No activity for " + mDescriptor);
        }
        Entry entry = new Entry(screenEnum, bundle == null ? new Bundle() : bundle);
        AbstractScreen<?> screen = instantiate(screenEnum);
        entry.instance = screen;
        screen.attach(this, mActivity, entry, dialog);
        mDialogScreens.add(screen);
        // Created with no saved state and driven straight to resumed, whatever the activity's
        // state.
        screen.performCreate(container, null);
        screen.performStart();
        screen.performResume();
        return screen;
    }

    public void closeDialogScreen(@NonNull AbstractScreen<?> screen) {
        // Returns when the screen is not in the list, so a second close does not run the lifecycle
        // again.
        if (!mDialogScreens.remove(screen)) {
            return;
        }
        screen.performPause(true);
        screen.performStop(true);
        screen.performDestroy(true);
        releasePresenter(screen.getEntry());
    }

    /*
     * Internals
     */

    AbstractPresenter createPresenter(@NonNull Class<? extends AbstractPresenter> presenterClass) {
        return PresenterManager.get(mActivity).createPresenter(presenterClass);
    }

    void releasePresenter(@NonNull Entry entry) {
        if (entry.presenter != null) {
            // Uses the presenter's own context rather than mActivity, which destroy and
            // onActivityDestroyed may already have cleared.
            PresenterManager.get(entry.presenter.getContext()).release(entry.presenter);
            entry.presenter = null;
        }
    }

    @Nullable
    private Entry top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    private int indexOf(IScreenEnum screen) {
        // Searches from the top, so if an enum occurs more than once the highest occurrence is
        // found.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).screen == screen) {
                return i;
            }
        }
        return -1;
    }

    private void push(@NonNull IScreenEnum screen, @Nullable Bundle bundle) {
        // The covered screen is stopped and loses its view before the new entry is created, so the
        // container holds one stack screen view.
        AbstractScreen<?> current = getTopScreen();
        if (current != null) {
            hide(current);
        }
        Entry entry = new Entry(screen, bundle == null ? new Bundle() : bundle);
        mStack.add(entry);
        // Without an activity the entry waits with no instance; onActivityCreated creates it if it
        // is still on top.
        if (mActivity != null) {
            createInstance(entry);
            catchUp(entry.instance);
            mActivity.supportInvalidateOptionsMenu();
        }
        Log.d(TAG, mDescriptor + ": showing " + screen);
    }

    /** The entry comes back on top: its view is shown again, or it is recreated from its state. */
    private void reveal(@NonNull Entry entry) {
        // With no activity nothing happens; onActivityCreated later creates only the top entry.
        if (mActivity == null) {
            return;
        }
        if (entry.instance == null) {
            createInstance(entry);
        } else if (mContainer != null && entry.instance.getLayout().getParent() == null) {
            mContainer.addView(entry.instance.getLayout());
        }
        catchUp(entry.instance);
        mActivity.supportInvalidateOptionsMenu();
    }

    /** A screen covered by another keeps its instance, stopped and without its view. */
    private void hide(@NonNull AbstractScreen<?> screen) {
        // Pause and stop each run only from the state they leave, so an already stopped screen is
        // just detached.
        if (screen.getState() == AbstractScreen.EScreenState.RESUMED) {
            screen.performPause(false);
        }
        if (screen.getState() == AbstractScreen.EScreenState.STARTED || screen.getState() == AbstractScreen.EScreenState.PAUSED) {
            screen.performStop(false);
        }
        if (mContainer != null) {
            mContainer.removeView(screen.getLayout());
        }
    }

    /** Brings a created or stopped screen to the activity's state. */
    private void catchUp(@NonNull AbstractScreen<?> screen) {
        // Example: activity RESUMED and a newly created screen: CREATED leads to performStart, the
        // state is read again, and STARTED leads to performResume. With the activity PAUSED the
        // screen stops at STARTED; with CREATED or STOPPED it is not started.
        boolean started = mActivityState == EActivityState.STARTED || mActivityState == EActivityState.RESUMED
                || mActivityState == EActivityState.PAUSED;
        AbstractScreen.EScreenState state = screen.getState();
        if (started && (state == AbstractScreen.EScreenState.CREATED || state == AbstractScreen.EScreenState.STOPPED)) {
            screen.performStart();
        }
        if (mActivityState == EActivityState.RESUMED && screen.getState() == AbstractScreen.EScreenState.STARTED) {
            screen.performResume();
        }
    }

    private void createInstance(@NonNull Entry entry) {
        AbstractScreen<?> screen = instantiate(entry.screen);
        entry.instance = screen;
        // A null holder dialog marks a stack screen, and mContainer is handed to performCreate
        // below.
        screen.attach(this, mActivity, entry, null);
        Bundle saved = entry.savedState;
        entry.savedState = null;
        screen.performCreate(mContainer, saved);
    }

    private static AbstractScreen<?> instantiate(@NonNull IScreenEnum screenEnum) {
        try {
            // Class.newInstance needs an accessible no-argument constructor; its two checked
            // failures become IllegalArgumentException.
            return screenEnum.getScreenClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create screen " + screenEnum, e);
        }
    }

    /**
     * Like hide but with finishing true, followed by destroy and presenter release; an entry with
     * no instance still releases its presenter.
     */
    private void finishEntry(@NonNull Entry entry) {
        AbstractScreen<?> screen = entry.instance;
        if (screen != null) {
            if (screen.getState() == AbstractScreen.EScreenState.RESUMED) {
                screen.performPause(true);
            }
            if (screen.getState() == AbstractScreen.EScreenState.STARTED || screen.getState() == AbstractScreen.EScreenState.PAUSED) {
                screen.performStop(true);
            }
            screen.performDestroy(true);
            entry.instance = null;
        }
        releasePresenter(entry);
    }

    private List<AbstractScreen<?>> liveScreens() {
        List<AbstractScreen<?>> screens = new ArrayList<>();
        // Stack screens bottom to top, then dialog screens in opening order.
        for (Entry entry : mStack) {
            if (entry.instance != null) {
                screens.add(entry.instance);
            }
        }
        screens.addAll(mDialogScreens);
        return screens;
    }

    private List<AbstractPresenter> livePresenters() {
        List<AbstractPresenter> presenters = new ArrayList<>();
        // Taken from entries rather than screens, so presenters of stack entries with no live
        // screen still receive results.
        for (Entry entry : mStack) {
            if (entry.presenter != null) {
                presenters.add(entry.presenter);
            }
        }
        for (AbstractScreen<?> screen : mDialogScreens) {
            if (screen.getEntry().presenter != null) {
                presenters.add(screen.getEntry().presenter);
            }
        }
        return presenters;
    }
}
