/*
 * Provides the shared base for feature controllers: observer registration passed to a
 * SyncObservableDelegate, task scheduling on ThreadExecutors, lifecycle flags, and a single
 * coordinated-event listener. The constructor stores a weak context, onStartCtrl stores the hub
 * and marks the controller started, onStackManagerInitialized stores a weak stack manager,
 * onReadyCtrl marks it ready, and onDestroyCtrl clears the stack reference. Subclasses overriding
 * the @CallSuper lifecycle methods must call super, or these flags and references stay unset.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uiframework.presenters.CoordinatedEventListener;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

public abstract class RCtrlBase<T extends IRealCtrlObserver, K>
		implements IRealCtrlBase<T, K>, IObservable<T> {

	/**
	 * Weak so this controller does not keep the stack manager alive. It is null until
	 * onStackManagerInitialized runs.
	 */
	private WeakReference<SipStackManager> mStackManagerRef;
	/**
	 * Fallback context used by getContext only when the controllers service is unavailable.
	 */
	private WeakReference<Context> mContextRef;
	/**
	 * Protected so subclasses can reach the delegate directly as well as through the notify
	 * methods.
	 */
	protected SyncObservableDelegate<T> mObservableDelegate = new SyncObservableDelegate<>();

	/**
	 * Only one listener is held; setting a new one replaces the previous one.
	 */
	private CoordinatedEventListener mCoordinatedEventListener;

	private boolean mIsControllerStarted;
	private boolean mIsControllerReady;
	private IController mController;

	public RCtrlBase(@NonNull Context context) {
		setContext(context);
	}
	//region Context

	/**
	 * Stores a weak reference to the context, used by {@link #getContext()} when the
	 * controllers service is not available.
	 * @param context valid android context
	 */
	@Override
	public final void setContext(@NonNull Context context) {
		mContextRef = new WeakReference<>(context);
	}

	//endregion Context

	//region Observer pattern

	@Override
	public void attachObserver(final T eventReceiver) {
		mObservableDelegate.attachObserver(eventReceiver);
	}

	@Override
	public void detachObserver(final T eventReceiver) {
		mObservableDelegate.detachObserver(eventReceiver);
	}

	@Override
	public void notifyObserver(final INotificationAction<T> action) {
		mObservableDelegate.notifyObserver(action);
	}

	//endregion Observer pattern

	//region Delayed work

	protected boolean post(@NonNull final Runnable task) {
		return ThreadExecutors.scheduleForegroundWork(task);
	}

	protected boolean post(@NonNull final Runnable task, final int delay) {
		return ThreadExecutors.scheduleForegroundWork(task, delay);
	}

	@CheckResult
	protected boolean offloadLightWork(@NonNull final Runnable task) {
		return ThreadExecutors.scheduleLightWork(task);
	}

	@CheckResult
	protected boolean offloadHeavyWork(@NonNull final Runnable task) {
		return ThreadExecutors.scheduleHeavyWork(task);
	}

	//endregion Delayed work

	//region Lifecycle

	@Override
	@CallSuper
	public void onStartCtrl(IController controller) {
		// Until this runs, getController returns null.
		mController = controller;
		mIsControllerStarted = true;
	}

	@Override
	@CallSuper
	public void onReadyCtrl() {
		mIsControllerReady = true;
	}

	protected final IController getController() {
		return mController;
	}

	@Override
	@CallSuper
	public void onStackManagerInitialized(@NonNull SipStackManager stackMgr) {
		// Replaces the reference only when none is stored or its referent has been collected, so a
		// second manager passed while the first is alive is ignored.
		if (mStackManagerRef == null || mStackManagerRef.get() == null) {
			mStackManagerRef = new WeakReference<>(stackMgr);
		}
	}

	public void switchStorage(boolean isPrivate) {
	}

	@Override
	@CallSuper
	public void onDestroyCtrl() {
		// Clearing empties the referent but keeps the reference object. After destroy,
		// getStackManager returns null from get() without taking its logging branch.
		if (mStackManagerRef != null) {
			mStackManagerRef.clear();
		}
	}

	@Override
	public void onAppInBackground() {
		// Do Nothing by default
	}

	@Override
	public void onAppInForeground() {
		// Do Nothing by default
	}

	public boolean isControllerStarted() {
		return mIsControllerStarted;
	}

	public boolean isControllerReady() {
		return mIsControllerReady;
	}

	//endregion Lifecycle

	@Nullable
	protected final SipStackManager getStackManager() {
		if (mStackManagerRef != null) {
			// Reached after onStackManagerInitialized; may still be null once the referent is
			// cleared or collected.
			return mStackManagerRef.get();
		} else {
			// Logged only when no stack manager was ever stored for this controller.
			String message = "getStackManager: method invocation after the app is destroyed, check your callbacks on " + Thread.currentThread().getName();
			Log.e(getClass().getSimpleName(), message);
			return null;
		}
	}

	/**
	 * Synchronized on this controller. Null or already disposed subscriptions are skipped.
	 */
	public final synchronized void dispose(@Nullable Disposable subscription) {
		if (subscription != null && !subscription.isDisposed()) {
			subscription.dispose();
		}
	}

	@NonNull
	protected final Context getContext() {
		ControllersService serviceContext = ControllersService.get();
		Context storedContext = mContextRef != null ? mContextRef.get() : null;
		// The service wins even when the stored context is alive. If the service is gone and the
		// stored context is alive, the stored one is returned; if both are gone, the method
		// throws.
		if (serviceContext != null) {
			return serviceContext;
		} else if (storedContext != null) {
			return storedContext;
		} else {
			throw new IllegalStateException("Context not found! Are you using context from a delayed callback after shut down?");
		}
	}

	@NonNull
	protected final PushMessageDispatcher getPushMessageDispatcher() {
		return PushMessageDispatcher.INSTANCE;
	}

	//region Coordinated Events stuff

	protected final void sendCoordinatedEvent(int action, Bundle extras) {
		// Events are dropped silently when no listener is set.
		if (mCoordinatedEventListener != null) {
			mCoordinatedEventListener.onCoordinatedEvent(action, extras);
		}
	}

	protected final void sendCoordinatedEvent(int action) {
		if (mCoordinatedEventListener != null) {
			mCoordinatedEventListener.onCoordinatedEvent(action);
		}
	}

	public CoordinatedEventListener getCoordinatedEventListener() {
		return mCoordinatedEventListener;
	}

	public void setCoordinatedEventListener(CoordinatedEventListener listener) {
		mCoordinatedEventListener = listener;
	}

	public void removeCoordinatedEventListener(CoordinatedEventListener listener) {
		// Compares identity, so removing any other listener leaves the current one registered.
		if (mCoordinatedEventListener == listener) {
			mCoordinatedEventListener = null;
		}
	}

	protected final boolean isAppInBackground() {
		// Reads the process-wide state at call time, so the answer can change between calls.
		return BackgroundOrForegroundObservable.INSTANCE.getCurrentState() == BackgroundOrForegroundState.Background;
	}

	//endregion Coordinated Events stuff

	@Override
	public IObservable<T> getObservable() {
		// The controller itself implements IObservable, so it returns itself.
		return this;
	}
}
