package com.lanvino.common.controller;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.IObservable;

/**
 * Contract of every controller the hub builds: T is its observer type, K its actions/events type.
 */
public interface IRealCtrlBase<T, K> {

	K getEvents();

	IObservable<T> getObservable();

	void setContext(@NonNull Context context);

	void onStartCtrl(IController controller);

	void onReadyCtrl();

	void onStackManagerInitialized(@NonNull SipStackManager stackMgr);

	void onDestroyCtrl();

	void onAppInBackground();

	void onAppInForeground();
}
