/*
 * A daemon thread that takes actions from an unbounded queue and runs them on the handler, one at
 * a time and in the order they were put.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.actions;

import com.lanvino.common.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Runs one channel's actions in order; ends after Destroy. */
public class RegistrationActionThread extends Thread {
	private static final String TAG = "RegistrationActionThread";

	private final IRegistrationActionHandler mHandler;
	/**
	 * put can be called from any thread, and take blocks until an action arrives.
	 */
	private final BlockingQueue<IRegistrationAction> mQueue = new LinkedBlockingQueue<>();

	public RegistrationActionThread(IRegistrationActionHandler handler) {
		super("RegistrationAction");
		mHandler = handler;
		setDaemon(true);
	}

	public void put(IRegistrationAction action) {
		mQueue.add(action);
	}

	@Override
	public void run() {
		try {
			IRegistrationAction action;
			do {
				action = mQueue.take();
				try {
					action.runOn(mHandler);
				} catch (RuntimeException e) {
					// A failing action is logged and the loop goes on with the next one.
					Log.e(TAG, "action " + action + " failed", e);
				}
			} while (action != ERegistrationAction.Destroy);
		} catch (InterruptedException e) {
			Log.d(TAG, "interrupted");
		}
	}
}
