/*
 * Gives each screen a fixed lifecycle that ScreenManager drives through the package-private attach
 * and perform methods. attach stores the manager, activity, entry and optional holder dialog.
 * performCreate then takes or creates the presenter on the entry, inflates the @Layout view into
 * the container and injects views before onCreate runs. The entry outlives this instance and holds
 * the presenter, the start config and the save/restore values. Each perform method sets mState
 * before calling its override. Results go back through the holder dialog's result receiver, and
 * messages go through the manager.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.util.Log;

import java.lang.reflect.Field;

/**
 * One screen: its layout (@Layout), toolbar menu (@Menu), injected views (@Inject, @Clickable)
 * and presenter. A ScreenManager creates it (no-arg constructor) inside its activity or inside a
 * ScreenHolderDialog and drives its lifecycle on the main thread.
 */
public abstract class AbstractScreen<P extends AbstractPresenter> implements View.OnClickListener {

    /**
     * Set only by the perform methods, each before its override runs. isVisible accepts only
     * STARTED or RESUMED, and publishResult skips a receiver in DESTROYED.
     */
    public enum EScreenState { NONE, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    /**
     * Passed as menuId to updateMenuItems so an override can tell toolbar inflation from popup
     * inflation: NORMAL comes from performCreateMenu and POPUP from showPopupMenu.
     */
    public static final String MENU_INFLATION_NORMAL = "MENU_INFLATION_NORMAL";
    public static final String MENU_INFLATION_UPDATE = "MENU_INFLATION_UPDATE";
    public static final String MENU_INFLATION_POPUP = "MENU_INFLATION_POPUP";

    private final String mTag = getClass().getSimpleName();

    protected ScreenManager mCoordinator;
    /**
     * Only the popup shown last is kept, so dismissPopup and performDestroy can close it; showing
     * another one drops the reference to the previous one.
     */
    private PopupMenu mPopup;
    /**
     * Main-looper handler behind post(); performDestroy removes all its pending callbacks so none
     * run after onDestroy.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    private AbstractActivity mActivity;
    private IScreenEnum mScreenEnum;
    /**
     * Shared with ScreenManager and outliving this instance: it carries the presenter, the start
     * config and the values of save/restore.
     */
    private ScreenManager.Entry mEntry;
    private P mPresenter;
    private View mLayout;
    private EScreenState mState = EScreenState.NONE;
    /**
     * Non-null when the screen lives inside a ScreenHolderDialog. It makes isTop false, and it is
     * where shouldPublishResult and publishResult look for the result receiver.
     */
    @Nullable
    private ScreenHolderDialog mHolderDialog;
    /**
     * Dialogs shown by showDialog, keyed by id. There is at most one per id, because showDialog
     * dismisses the old one first.
     */
    private final SparseArray<Dialog> mDialogs = new SparseArray<>();
    private int mResultDialogStyle;

    /*
     * To implement
     */

    @NonNull
    protected abstract Class<? extends P> getPresenterClass();

    /**
     * updateTitle shows a null title as an empty toolbar title.
     */
    @Nullable
    public abstract String getTitle();

    /**
     * Called on the main thread by the presenter for the events it fires while this screen is
     * subscribed to it.
     */
    public abstract void onPresenterEvent(@NonNull IPresenterEvent event);

    /*
     * Lifecycle, overridden by screens (call super)
     */

    /** savedInstanceState carries the start arguments of the screen. */
    @CallSuper
    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    /**
     * Receives the same entry config as onCreate, not a saved state.
     */
    @CallSuper
    public void onStart(@Nullable Bundle savedInstanceState) {
    }

    @CallSuper
    public void onResume() {
    }

    @CallSuper
    public void onPause(boolean finishing) {
    }

    @CallSuper
    public void onStop(boolean finishing) {
    }

    /**
     * Runs after managed dialogs, the popup and posted callbacks are gone, while the layout is
     * still attached.
     */
    @CallSuper
    public void onDestroy(boolean finishing) {
    }

    /** New start arguments for a live screen. */
    @CallSuper
    public void onNewConfig(@Nullable Bundle config) {
    }

    @CallSuper
    public void onSaveState(@NonNull Bundle state) {
    }

    /**
     * Called from performCreate right after onCreate, and only when a saved state was given.
     */
    @CallSuper
    public void onRestoreState(@NonNull Bundle state) {
    }

    /** A result or message from another screen; sender is that screen's enum. */
    public void onNewMessage(@NonNull Bundle message, @NonNull IScreenEnum sender) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** @return true when the screen consumed the back press. */
    public boolean onBackPressed(boolean canceledByUser) {
        return false;
    }

    public void onSoftKeyboardOpen(int keyboardHeightPx) {
    }

    @Override
    public void onClick(View view) {
    }

    /*
     * Menu and title
     */

    public void updateMenuItems(@NonNull Menu menu, @Nullable String menuId) {
    }

    /**
     * Also the item listener of popups from showPopupMenu, so toolbar and popup items share one
     * handler; true means the click was handled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    /**
     * Only the top screen outside a dialog touches the activity's options menu, so screens
     * underneath or inside dialogs leave the toolbar menu alone.
     */
    public void invalidateMenu() {
        if (mActivity != null && isTop()) {
            mActivity.supportInvalidateOptionsMenu();
        }
    }

    public void updateTitle() {
        if (mActivity != null && isTop() && mActivity.getSupportActionBar() != null) {
            String title = getTitle();
            // A null title clears the bar text instead of leaving the previous screen's title.
            mActivity.getSupportActionBar().setTitle(title == null ? "" : title);
        }
    }

    @Nullable
    public Toolbar getToolbar() {
        // The toolbar is looked up in the activity by id on each call. The result is null before
        // attach or when the layout has no such view.
        return mActivity == null ? null : (Toolbar) mActivity.findViewById(R.id.screen_toolbar_left);
    }

    /** Colours the toolbar and its items from the colour settings. */
    public void recolorToolbar() {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            // The customizer for Toolbar is pointed at this toolbar, then applies the current
            // colour settings to it.
            AbstractCustomizer customizer = Coloring.get().getCustomizer(Toolbar.class);
            customizer.setTarget(toolbar);
            customizer.applyChanges();
        }
    }

    /** forceIcons is accepted for the callers; the popup shows the menu as inflated. */
    public void showPopupMenu(int menuRes, boolean forceIcons, @NonNull View anchor, int gravity) {
        // Needs the activity from attach as the popup's context.
        PopupMenu popup = new PopupMenu(mActivity, anchor, gravity);
        mPopup = popup;
        popup.inflate(menuRes);
        // Lets the screen hide or change items before showing, tagged as popup inflation.
        updateMenuItems(popup.getMenu(), MENU_INFLATION_POPUP);
        popup.setOnMenuItemClickListener(this::onMenuItemClick);
        popup.show();
    }

    /** Closes the popup menu last shown, if any. */
    public void dismissPopup() {
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
    }

    /*
     * Presenter
     */

    public P getPresenter() {
        // Null until performCreate has run.
        return mPresenter;
    }

    /** Destroys the presenter now; it is not destroyed again when the screen finishes. */
    public void destroyPresenter() {
        if (mPresenter != null) {
            mCoordinator.releasePresenter(mEntry);
        }
    }

    /*
     * Navigation, results and messages
     */

    public ScreenManager getCoordinator() {
        return mCoordinator;
    }

    public IScreenEnum getScreenEnum() {
        return mScreenEnum;
    }

    public void showScreenForResult(@NonNull IScreenEnum screen) {
        showScreenForResult(screen, new Bundle());
    }

    public void showScreenForResult(@NonNull IScreenEnum screen, @Nullable Bundle args) {
        showScreenForResult(screen, 0, args);
    }

    /** Opens the screen in the dialog createDialogForResult builds; dialogStyle goes to its default. */
    public void showScreenForResult(@NonNull IScreenEnum screen, int dialogStyle, @Nullable Bundle args) {
        // Kept in a field because createDialogForResult, which subclasses may override, takes no
        // style parameter.
        mResultDialogStyle = dialogStyle;
        ScreenHolderDialog dialog = createDialogForResult(screen, args == null ? new Bundle() : args);
        // Registers this screen as receiver, so the opened screen's publishResult reaches this
        // screen's onNewMessage.
        dialog.setResultReceiver(this);
        dialog.show();
    }

    @NonNull
    protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum screen, @NonNull Bundle args) {
        return ScreenHolderDialog.builder(mActivity).screen(screen).style(mResultDialogStyle).bundle(args).build();
    }

    /** True when this screen was opened for a result. */
    public boolean shouldPublishResult() {
        // False both for a screen hosted directly by the activity and for one in a dialog with no
        // receiver.
        return mHolderDialog != null && mHolderDialog.getResultReceiver() != null;
    }

    /** Hands the result to the screen that opened this one for it. */
    public void publishResult(@NonNull Bundle result) {
        AbstractScreen receiver = mHolderDialog == null ? null : mHolderDialog.getResultReceiver();
        // A receiver in DESTROYED is skipped, so the result is only logged, not delivered to a
        // finished screen.
        if (receiver != null && receiver.mState != EScreenState.DESTROYED) {
            // The sender is this screen's enum, which lets a receiver tell results of different
            // screens apart.
            receiver.onNewMessage(result, mScreenEnum);
        } else {
            Log.w(mTag, "publishResult: nobody waits for a result");
        }
    }

    /** Delivers the message to the live screens of the target enum in this activity. */
    public void sendMessage(@NonNull Bundle message, @NonNull IScreenEnum target) {
        // Routed through the manager, with this screen's enum as the sender.
        mCoordinator.deliverMessage(message, target, mScreenEnum);
    }

    public boolean isInsideDialog() {
        return mHolderDialog != null;
    }

    public void dismissScreenHolderDialog() {
        if (mHolderDialog != null) {
            mHolderDialog.dismiss();
        }
    }

    /*
     * Managed dialogs
     */

    @Nullable
    protected Dialog createDialog(int id, @Nullable Bundle args) {
        return null;
    }

    public void showDialog(int id) {
        showDialog(id, null);
    }

    public void showDialog(int id, @Nullable Bundle args) {
        // Dismisses any dialog already under this id first, so calling twice replaces the dialog
        // rather than stacking a second one.
        dismissDialog(id);
        Dialog dialog = createDialog(id, args);
        // With the default createDialog this is always null, so a subclass must override it for
        // any dialog to appear.
        if (dialog == null) {
            Log.w(mTag, "No dialog for id " + id);
            return;
        }
        mDialogs.put(id, dialog);
        dialog.show();
    }

    public void dismissDialog(int id) {
        Dialog dialog = mDialogs.get(id);
        // Removed from the map even when not showing, so a second dismiss of the same id does
        // nothing.
        mDialogs.remove(id);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /*
     * Context and utilities
     */

    public AbstractActivity getActivity() {
        return mActivity;
    }

    public View getLayout() {
        return mLayout;
    }

    public EScreenState getState() {
        return mState;
    }

    public boolean isVisible() {
        // Requires an attached, visible layout and a STARTED or RESUMED state; a PAUSED screen
        // counts as not visible even if it is drawn.
        return mLayout != null && mLayout.getParent() != null && mLayout.getVisibility() == View.VISIBLE
                && (mState == EScreenState.STARTED || mState == EScreenState.RESUMED);
    }

    public boolean isInTabletMode() {
        // Smallest width of at least 600dp counts as tablet: 600 is tablet, 599 is not. The
        // smallest width does not change with rotation.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isInsideCallScreen() {
        return mActivity != null && mActivity.hostsCallScreens();
    }

    public Resources getResources() {
        // Goes through the activity, so it needs attach to have run.
        return mActivity.getResources();
    }

    public String getString(@StringRes int resId) {
        return mActivity.getString(resId);
    }

    public String getString(@StringRes int resId, Object... formatArgs) {
        return mActivity.getString(resId, formatArgs);
    }

    public void toastShort(@StringRes int resId) {
        Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT).show();
    }

    public void toastShort(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }

    public void toastLong(@StringRes int resId) {
        Toast.makeText(mActivity, resId, Toast.LENGTH_LONG).show();
    }

    public void toastLong(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
    }

    public void post(@NonNull Runnable action) {
        mHandler.post(action);
    }

    public void post(@NonNull Runnable action, long delayMs) {
        mHandler.postDelayed(action, delayMs);
    }

    public void debug(String message) {
        Log.d(mTag, message);
    }

    public void hideKeyboard() {
        // Without a layout there is no window token to hide the keyboard from.
        if (mLayout == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
        }
    }

    /** Keeps a value across stop/start and configuration changes of this screen. */
    public void save(@NonNull String key, @Nullable Object value) {
        // Stored on the entry, not on this instance, so a later screen instance given the same
        // entry reads it back; requires attach.
        mEntry.values.put(key, value);
    }

    @Nullable
    public Object restore(@NonNull String key) {
        // Null both for a key never saved and for one saved as null.
        return mEntry.values.get(key);
    }

    public boolean checkPermission(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(@NonNull String permission, int requestCode, @Nullable String explanation) {
        mActivity.requestPermissions(new String[]{permission}, requestCode, explanation);
    }

    /*
     * Driven by ScreenManager
     */

    boolean isTop() {
        // Screens inside a holder dialog are never top, even when the manager reports them as its
        // top screen.
        return mHolderDialog == null && mCoordinator != null && mCoordinator.getTopScreen() == this;
    }

    @Nullable
    ScreenHolderDialog getHolderDialog() {
        return mHolderDialog;
    }

    ScreenManager.Entry getEntry() {
        return mEntry;
    }

    /**
     * Must run before any perform method; the screen enum is taken from the entry.
     */
    void attach(@NonNull ScreenManager manager, @NonNull AbstractActivity activity, @NonNull ScreenManager.Entry entry,
                @Nullable ScreenHolderDialog holder) {
        mCoordinator = manager;
        mActivity = activity;
        mEntry = entry;
        mScreenEnum = entry.screen;
        mHolderDialog = holder;
    }

    @SuppressWarnings("unchecked")
    void performCreate(@NonNull ViewGroup container, @Nullable Bundle savedState) {
        // Reuses the presenter already on the entry, so a new screen instance for the same entry
        // keeps that presenter. Only an entry without one gets a new presenter from the manager.
        if (mEntry.presenter == null) {
            mEntry.presenter = mCoordinator.createPresenter(getPresenterClass());
        }
        mPresenter = (P) mEntry.presenter;
        // @Layout is searched up the screen class chain; a missing annotation or a value of 0
        // gives an empty FrameLayout instead.
        Layout layout = findAnnotation(getClass(), Layout.class);
        if (layout != null && layout.value() != 0) {
            // Inflated with the container for its layout params but not attached to it, then added
            // explicitly below.
            mLayout = LayoutInflater.from(mActivity).inflate(layout.value(), container, false);
        } else {
            mLayout = new android.widget.FrameLayout(mActivity);
        }
        container.addView(mLayout);
        // Runs before onCreate, so subclasses already see their injected fields there.
        injectViews();
        mState = EScreenState.CREATED;
        // onCreate gets the entry's start config; any saved state is restored only after it.
        onCreate(mEntry.config);
        if (savedState != null) {
            onRestoreState(savedState);
        }
    }

    void performStart() {
        mState = EScreenState.STARTED;
        onStart(mEntry.config);
    }

    void performResume() {
        mState = EScreenState.RESUMED;
        onResume();
        // Title and colours are applied after onResume, so changes made there show at once.
        updateTitle();
        // the colours come from the settings: with no controller hub (a plain host) the toolbar keeps its theme
        if (isTop() && !Controllers.isDestroyed()) {
            recolorToolbar();
        }
    }

    void performPause(boolean finishing) {
        mState = EScreenState.PAUSED;
        onPause(finishing);
    }

    void performStop(boolean finishing) {
        mState = EScreenState.STOPPED;
        onStop(finishing);
    }

    void performDestroy(boolean finishing) {
        // Managed dialogs and the popup are closed and posted callbacks are dropped before
        // onDestroy, so none outlive the screen.
        for (int i = 0; i < mDialogs.size(); i++) {
            Dialog dialog = mDialogs.valueAt(i);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        mDialogs.clear();
        dismissPopup();
        mHandler.removeCallbacksAndMessages(null);
        mState = EScreenState.DESTROYED;
        onDestroy(finishing);
        // The layout is detached only after onDestroy, so the override can still reach its views.
        if (mLayout != null && mLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) mLayout.getParent()).removeView(mLayout);
        }
    }

    void performCreateMenu(@NonNull Menu menu) {
        com.lanvino.common.uiframework.annotations.Menu menuAnnotation =
                findAnnotation(getClass(), com.lanvino.common.uiframework.annotations.Menu.class);
        // The menu resource is found up the class chain. Without one, updateMenuItems still runs
        // on the menu as it is.
        if (menuAnnotation != null && menuAnnotation.value() != 0) {
            mActivity.getMenuInflater().inflate(menuAnnotation.value(), menu);
        }
        updateMenuItems(menu, MENU_INFLATION_NORMAL);
    }

    @Nullable
    private static <A extends java.lang.annotation.Annotation> A findAnnotation(Class<?> cls, Class<A> type) {
        // Stops before AbstractScreen and returns the nearest subclass's annotation, so a subclass
        // annotation overrides its parent's.
        for (Class<?> c = cls; c != null && c != AbstractScreen.class; c = c.getSuperclass()) {
            A a = c.getAnnotation(type);
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /** Fills the @Inject fields of this class and its screen superclasses. */
    private void injectViews() {
        // Walks from the concrete class up to, but not including, AbstractScreen, since
        // getDeclaredFields sees only each class's own fields.
        for (Class<?> c = getClass(); c != null && c != AbstractScreen.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Inject inject = field.getAnnotation(Inject.class);
                if (inject == null) {
                    continue;
                }
                // value wins when non-zero; with value 0 the id attribute is used.
                int id = inject.value() != 0 ? inject.value() : inject.id();
                View view = mLayout.findViewById(id);
                if (view == null) {
                    // Falls back to the whole activity when the screen's layout has no view with
                    // that id.
                    view = mActivity.findViewById(id);
                }
                if (view == null) {
                    Log.w(mTag, "@Inject: no view " + getResources().getResourceEntryName(id) + " for " + field.getName());
                    continue;
                }
                try {
                    // setAccessible lets private fields be filled. A field whose type does not fit
                    // the view throws IllegalStateException, which aborts performCreate.
                    field.setAccessible(true);
                    field.set(this, view);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new IllegalStateException("@Inject cannot set " + field.getName(), e);
                }
                // Colouring, fading and @Clickable apply only to views that were found.
                if (inject.col()) {
                    colorView(view, inject);
                }
                if (inject.fade()) {
                    // Starts the view fully transparent and animates it to fully opaque.
                    view.setAlpha(0f);
                    view.animate().alpha(1f).start();
                }
                if (field.getAnnotation(Clickable.class) != null) {
                    view.setOnClickListener(this);
                }
            }
        }
    }

    /** Applies the back/fore colour settings of @Inject; ColorTransparent means not set. */
    private void colorView(@NonNull View view, @NonNull Inject inject) {
        // back and fore are each optional; with neither set, no colour is decoded.
        boolean hasBack = inject.back() != ESetting.ColorTransparent;
        boolean hasFore = inject.fore() != ESetting.ColorTransparent;
        if (!hasBack && !hasFore) {
            return;
        }
        Coloring coloring = Coloring.get();
        Integer back = hasBack ? coloring.decodeColor(Controllers.get().settings.getStr(inject.back())) : null;
        Integer fore = hasFore ? coloring.decodeColor(Controllers.get().settings.getStr(inject.fore())) : null;
        // inv replaces the fore colour with the contrast of the back colour, even when fore was
        // set. It has no effect without a decoded back colour.
        if (inject.inv() && back != null) {
            fore = coloring.getContrastColor(back);
        }
        if (back != null) {
            // A view with a background drawable is tinted so its shape is kept; one without gets a
            // plain colour fill.
            if (view.getBackground() != null) {
                ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(back));
            } else {
                view.setBackgroundColor(back);
            }
        }
        if (fore != null) {
            // The fore colour goes to text, tints images in SRC_IN mode and tints only the
            // indeterminate drawable of progress bars; other view types ignore it.
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(fore);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(fore, PorterDuff.Mode.SRC_IN);
            } else if (view instanceof ProgressBar) {
                ProgressBar progressBar = (ProgressBar) view;
                if (progressBar.getIndeterminateDrawable() != null) {
                    progressBar.getIndeterminateDrawable().setColorFilter(fore, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }
}
