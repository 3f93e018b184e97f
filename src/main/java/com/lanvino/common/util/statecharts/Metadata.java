package com.lanvino.common.util.statecharts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The run-time data of one statechart run: which states are active. Each activation gets a new
 * token so a timer started for an earlier activation of a state does not fire.
 */
public class Metadata {
	private final Map<State, Integer> mActive = new HashMap<>();
	private int mNextToken;

	public synchronized boolean isActive(State state) {
		return mActive.containsKey(state);
	}

	synchronized int activate(State state) {
		int token = ++mNextToken;
		mActive.put(state, token);
		return token;
	}

	synchronized void deactivate(State state) {
		mActive.remove(state);
	}

	synchronized Integer getToken(State state) {
		return mActive.get(state);
	}

	/** The active states, innermost first. */
	synchronized List<State> getActiveChain(Statechart chart) {
		List<State> chain = new ArrayList<>();
		Context ctx = chart;
		while (ctx != null) {
			State next = null;
			for (State child : ctx.getChildren()) {
				if (isActive(child)) {
					next = child;
					break;
				}
			}
			if (next == null) {
				break;
			}
			chain.add(0, next);
			ctx = next instanceof Context ? (Context) next : null;
		}
		return chain;
	}

	/** Name of the innermost active state, or null before start. */
	public synchronized String getCurrentStateName(Statechart chart) {
		List<State> chain = getActiveChain(chart);
		return chain.isEmpty() ? null : chain.get(0).getName();
	}
}
