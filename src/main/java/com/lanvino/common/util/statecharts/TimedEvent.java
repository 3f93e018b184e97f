package com.lanvino.common.util.statecharts;

/** Fires by itself when its source state has been active for the given time. */
public class TimedEvent extends Event {
	private final long mTimeout;

	public TimedEvent(long timeoutMs) {
		super(-1);
		mTimeout = timeoutMs;
	}

	public long getTimeout() {
		return mTimeout;
	}

	@Override
	public boolean equals(Object o) {
		return o == this;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
