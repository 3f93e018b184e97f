package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The logic behind one screen. Created by PresenterManager (no-arg constructor) before the
 * screen's onCreate, it outlives configuration changes. Events fired from any thread reach the
 * subscribed screen's onPresenterEvent on the main thread; while no screen is subscribed they are
 * dropped.
 */
public abstract class AbstractPresenter {

    private final String mTag = getClass().getSimpleName();

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected Controllers mControllers;
    protected Observables mObservables;

    @Nullable
    private volatile AbstractScreen mScreen;

    public AbstractPresenter() {
        mContext = PresenterManager.get().getContext();
        mControllers = Controllers.get();
        mObservables = Observables.get();
    }

    /*
     * Lifecycle
     */

    protected void onCreate() {
    }

    protected void onDestroy() {
        mMainHandler.removeCallbacksAndMessages(null);
    }

    protected void onSubscribe() {
    }

    protected void onUnsubscribe() {
    }

    /** Attaches the screen that receives the events; subscribing the same screen again does nothing. */
    public final void subscribe(@NonNull AbstractScreen screen) {
        if (mScreen == screen) {
            return;
        }
        if (mScreen != null) {
            unsubscribe();
        }
        mScreen = screen;
        onSubscribe();
    }

    public final void unsubscribe() {
        if (mScreen == null) {
            return;
        }
        onUnsubscribe();
        mScreen = null;
    }

    public final boolean isSubscribed() {
        return mScreen != null;
    }

    /*
     * Events
     */

    public final void firePresenterEvent(@NonNull IPresenterEventTypeEnum type) {
        firePresenterEvent(type, null, 0);
    }

    public final void firePresenterEvent(@NonNull IPresenterEventTypeEnum type, @Nullable Object data) {
        firePresenterEvent(type, data, 0);
    }

    /** Thread-safe; the event is posted to the main thread after delayMs and delivered if a screen is subscribed then. */
    public final void firePresenterEvent(@NonNull IPresenterEventTypeEnum type, @Nullable Object data, int delayMs) {
        final PresenterEvent event = new PresenterEvent(type.getType(), data);
        mMainHandler.postDelayed(() -> {
            AbstractScreen screen = mScreen;
            if (screen != null) {
                screen.onPresenterEvent(event);
            } else {
                Log.d(mTag, "no screen subscribed, dropping " + event.getType());
            }
        }, Math.max(0, delayMs));
    }

    /**
     * On the main thread, with a screen subscribed, the event reaches the screen at once, in the same step as the data
     * it tells of; otherwise it is posted as by {@link #firePresenterEvent(IPresenterEventTypeEnum)}.
     */
    protected final void firePresenterEventNow(@NonNull IPresenterEventTypeEnum type) {
        AbstractScreen screen = mScreen;
        if (Looper.myLooper() != Looper.getMainLooper() || screen == null) {
            firePresenterEvent(type);
            return;
        }
        screen.onPresenterEvent(new PresenterEvent(type.getType(), null));
    }

    /*
     * Context
     */

    @NonNull
    public Context getContext() {
        return mContext;
    }

    @NonNull
    public Resources getResources() {
        return mContext.getResources();
    }

    @NonNull
    public String getString(@StringRes int resId) {
        return mContext.getString(resId);
    }

    @NonNull
    public String getString(@StringRes int resId, Object... formatArgs) {
        return mContext.getString(resId, formatArgs);
    }

    /** The toolbar colour setting, for dialogs coloured like the toolbar. */
    public String getToolbarColor() {
        return mControllers.settings.getStr(ESetting.ColorNavBar);
    }

    /*
     * Threads and Rx
     */

    /** Runs short background work (parsing, filtering) off the main thread. */
    protected void offloadLightWork(@NonNull Runnable work) {
        Schedulers.computation().scheduleDirect(work);
    }

    /** Runs blocking background work (I/O, database) off the main thread. */
    protected void offloadHeavyWork(@NonNull Runnable work) {
        Schedulers.io().scheduleDirect(work);
    }

    protected void dispose(@Nullable Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    protected void clear(@Nullable CompositeDisposable disposables) {
        if (disposables != null) {
            disposables.clear();
        }
    }

    protected void debug(String message) {
        Log.d(mTag, message);
    }

    /*
     * Permissions and activity results
     */

    /**
     * Asks the hosting activity (the subscribed screen's, else the focused one) for the permissions;
     * it shows the explanation first when Android says so. The answer comes to
     * onRequestPermissionsResult, or explanationDialogCancelled when the explanation is declined.
     */
    protected void requestMultiplePermissions(@NonNull String[] permissions, int requestCode, @Nullable String explanation) {
        AbstractScreen screen = mScreen;
        AbstractActivity activity = screen != null ? screen.getActivity() : AbstractActivity.getFocusedActivity();
        if (activity == null) {
            Log.w(mTag, "No activity to request permissions " + requestCode);
            return;
        }
        activity.requestPermissions(permissions, requestCode, explanation);
    }

    public void explanationDialogCancelled(int requestCode) {
        debug("explanation cancelled for request " + requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** The event handed to screens. */
    static final class PresenterEvent implements IPresenterEvent {
        private final IPresenterEventTypeEnum mType;
        private final Object mData;

        PresenterEvent(IPresenterEventTypeEnum type, Object data) {
            mType = type;
            mData = data;
        }

        @Override
        public IPresenterEventTypeEnum getType() {
            return mType;
        }

        @Override
        public Object getData() {
            return mData;
        }

        @Override
        public String toString() {
            return String.valueOf(mType);
        }
    }
}
