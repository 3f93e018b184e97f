package com.lanvino.common.util.statecharts;

/**
 * A trigger. Events are matched by id: a dispatched event fires every transition whose event has
 * the same id, whatever the event's class.
 */
public class Event {
	private final int mId;

	public Event(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Event && !(o instanceof TimedEvent) && ((Event) o).mId == mId;
	}

	@Override
	public int hashCode() {
		return mId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + mId + ")";
	}
}
