package com.lanvino.common.uiframework.presenters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the presenters screens ask for and keeps the live ones, so a presenter outlives the
 * screen instances of a configuration change and is destroyed once, when its screen finishes or
 * when the application ends. Coordinated events are passed on to the live presenters that listen
 * for them.
 */
public final class PresenterManager implements CoordinatedEventListener {

    private static final String TAG = "PresenterManager";

    private static PresenterManager sInstance;

    private final Context mContext;
    private final List<AbstractPresenter> mPresenters = new ArrayList<>();

    private PresenterManager(@NonNull Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @NonNull
    public static synchronized PresenterManager get(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new PresenterManager(context);
        }
        return sInstance;
    }

    /** The application's manager; made on first use from the application BriaApplication hands BriaGraph. */
    @NonNull
    public static synchronized PresenterManager get() {
        return sInstance != null ? sInstance : get(BriaGraph.INSTANCE.getApplication());
    }

    /** Destroys every live presenter; the next get(Context) starts afresh. */
    public static void destroy() {
        PresenterManager instance;
        synchronized (PresenterManager.class) {
            instance = sInstance;
            sInstance = null;
        }
        if (instance != null) {
            for (AbstractPresenter presenter : new ArrayList<>(instance.mPresenters)) {
                instance.release(presenter);
            }
        }
    }

    @NonNull
    Context getContext() {
        return mContext;
    }

    /** Instantiates the presenter class (no-arg constructor) and runs its onCreate. */
    @NonNull
    public <P extends AbstractPresenter> P createPresenter(@NonNull Class<? extends P> presenterClass) {
        P presenter;
        try {
            presenter = presenterClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create presenter " + presenterClass.getName(), e);
        }
        mPresenters.add(presenter);
        Log.d(TAG, "created " + presenterClass.getSimpleName());
        presenter.onCreate();
        return presenter;
    }

    /** Unsubscribes and destroys the presenter once; later calls do nothing. */
    public void release(@Nullable AbstractPresenter presenter) {
        if (presenter == null || !mPresenters.remove(presenter)) {
            return;
        }
        presenter.unsubscribe();
        presenter.onDestroy();
        Log.d(TAG, "destroyed " + presenter.getClass().getSimpleName());
    }

    public boolean isAlive(@NonNull AbstractPresenter presenter) {
        return mPresenters.contains(presenter);
    }

    @Override
    public void onCoordinatedEvent(int event, @Nullable Bundle data) {
        for (AbstractPresenter presenter : new ArrayList<>(mPresenters)) {
            if (presenter instanceof CoordinatedEventListener) {
                ((CoordinatedEventListener) presenter).onCoordinatedEvent(event, data);
            }
        }
    }

    @Override
    public void onCoordinatedEvent(int event) {
        for (AbstractPresenter presenter : new ArrayList<>(mPresenters)) {
            if (presenter instanceof CoordinatedEventListener) {
                ((CoordinatedEventListener) presenter).onCoordinatedEvent(event);
            }
        }
    }
}
