/*
 * Base connectivity state that marks itself alive on entry and, on exit, cancels every timer it
 * created and marks itself no longer alive; every network event handler is an empty default for
 * subclasses to override.
 */
package com.lanvino.common.network;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;

import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

public class BaseConnectivityState implements IConnectivityEvents, ITimerTask {
	private static final String LOG_TAG = "BaseConnectivityState";
	
	public NetworkModule.EStates type = null;
	/**
	 * Holds each Timer made by CreateTimer so onExit can cancel all of them; Vector gives
	 * synchronized add and clear.
	 */
	Vector<Timer> _timers = new Vector<Timer>();
	boolean _alive = false;
	
	/**
	 * Each call starts a new Timer thread with one TimeoutTask wrapping this state, scheduled to
	 * fire once after aTimeoutMs milliseconds.
	 */
	Timer CreateTimer(String name, long aTimeoutMs)
	{
		Timer timer = new Timer(name);
		timer.schedule(new TimeoutTask(this), aTimeoutMs);
		_timers.add(timer);
		return timer;
	}
	
	public boolean onEnter()
	{
		_alive = true;
		return _alive;
	}
	
	/**
	 * The argument is ignored; each onEnter overload only sets _alive to true.
	 */
	public boolean onEnter(boolean isAuthFailure)
	{
		_alive = true;
		return _alive;
	}
	
	public boolean onEnter(String arg)
	{
		_alive = true;
		return _alive;
	}

	void onExit() 
	{
		if (!_timers.isEmpty())
		{
			Iterator<Timer> iterator = _timers.iterator();
			while(iterator.hasNext())
			{
				Timer timer = iterator.next();
				timer.cancel();
			}
			_timers.clear();
			Log.i(LOG_TAG,"Clear all timers: " + this.getClass().getSimpleName());
		}
		_alive = false;
		
	}
	
	@Override
	public void onDisconnected() {}

	@Override
	public void onCellDisconnected() {}

	@Override
	public void onSuspended() {}

	@Override
	public void onPowerOff() {}

	@Override
	public void onConnectedWifi() {}

	@Override
	public void onConnectedCell(INetworkObserver.EMobileType type) {}

	@Override
	public void onCell(INetworkObserver.EMobileType type) {}

	@Override
	public void onTimeout() {}
	
}
