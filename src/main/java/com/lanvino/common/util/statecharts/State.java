/*
 * Each state registers itself with its parent when constructed, and only a Statechart may lack a
 * parent. enter marks the state active in Metadata, runs its entry action and then its do action,
 * and schedules its timed transitions against the new activation token. exit runs the exit action
 * and then clears the active mark.
 */
package com.lanvino.common.util.statecharts;

import java.util.ArrayList;
import java.util.List;

/** A state of a statechart with its entry, do and exit actions and outgoing transitions. */
public abstract class State {
	private final String mName;
	private final Context mParent;
	private final Action mEntry;
	private final Action mDo;
	private final Action mExit;
	final List<Transition> mTransitions = new ArrayList<>();

	State(String name, Context parent, Action entry, Action doAction, Action exit) throws StatechartException {
		// The check runs before any field is set or the state is registered, so a rejected state
		// never joins its parent's child list.
		if (parent == null && !(this instanceof Statechart)) {
			throw new StatechartException("State " + name + " has no parent");
		}
		mName = name;
		mParent = parent;
		mEntry = entry;
		mDo = doAction;
		mExit = exit;
		if (parent != null) {
			parent.addChild(this);
		}
	}

	public String getName() {
		return mName;
	}

	public Context getParent() {
		return mParent;
	}

	Statechart getStatechart() {
		State s = this;
		while (s.mParent != null) {
			s = s.mParent;
		}
		// The cast holds because the constructor lets only a Statechart have a null parent.
		return (Statechart) s;
	}

	boolean isDescendantOf(State other) {
		// The walk starts at the parent, so a state is not its own descendant.
		for (State s = mParent; s != null; s = s.getParent()) {
			if (s == other) {
				return true;
			}
		}
		return false;
	}

	void enter(Metadata data, Parameter param) {
		// The token is taken before the actions run, so the timers scheduled below belong to this
		// activation only.
		int token = data.activate(this);
		if (mEntry != null) {
			mEntry.execute(data, param);
		}
		if (mDo != null) {
			mDo.execute(data, param);
		}
		for (Transition t : mTransitions) {
			if (t.getEvent() instanceof TimedEvent) {
				getStatechart().schedule(data, this, token, t);
			}
		}
	}

	void exit(Metadata data, Parameter param) {
		if (mExit != null) {
			mExit.execute(data, param);
		}
		data.deactivate(this);
	}

	@Override
	public String toString() {
		return mName;
	}
}
