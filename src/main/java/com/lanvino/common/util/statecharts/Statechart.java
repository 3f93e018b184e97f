package com.lanvino.common.util.statecharts;

import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The top state of a chart and its run-time engine. Transitions are run one at a time per chart;
 * asynchronous dispatches and timed events run on one shared worker thread.
 */
public abstract class Statechart extends Context {
	private static final String TAG = "Statechart";

	private static final ScheduledExecutorService sWorker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Statechart");
		t.setDaemon(true);
		return t;
	});

	protected Statechart(String name) throws StatechartException {
		super(name, null, null, null, null);
	}

	/** Activates the chart and follows its start state. False if the run was already started. */
	public synchronized boolean start(Metadata data, Parameter param) {
		if (data.isActive(this)) {
			return false;
		}
		data.activate(this);
		enterDefault(data, this, param);
		return true;
	}

	/** Fires the first enabled transition for the event, innermost active state first. */
	public synchronized boolean dispatch(Metadata data, Event event, Parameter param) {
		if (event == null || !data.isActive(this)) {
			return false;
		}
		for (State state : data.getActiveChain(this)) {
			for (Transition t : new ArrayList<>(state.mTransitions)) {
				if (event.equals(t.getEvent()) && t.allowed(data, param)) {
					Log.d(TAG, getName() + ": " + event + " " + t.getSource() + " -> " + t.getTarget());
					fire(data, t, param);
					return true;
				}
			}
		}
		Log.d(TAG, getName() + ": " + event + " ignored in " + data.getCurrentStateName(this));
		return false;
	}

	/** Dispatches on the worker thread; the caller does not wait. */
	public void dispatchAsynchron(final Metadata data, final Event event, final Parameter param) {
		sWorker.execute(() -> {
			try {
				dispatch(data, event, param);
			} catch (RuntimeException e) {
				Log.e(TAG, "dispatch failed", e);
			}
		});
	}

	void schedule(final Metadata data, final State state, final int token, final Transition t) {
		long timeout = ((TimedEvent) t.getEvent()).getTimeout();
		sWorker.schedule(() -> {
			synchronized (Statechart.this) {
				Integer current = data.getToken(state);
				if (current != null && current == token && t.allowed(data, null)) {
					Log.d(TAG, getName() + ": timeout " + t.getSource() + " -> " + t.getTarget());
					fire(data, t, null);
				}
			}
		}, timeout, TimeUnit.MILLISECONDS);
	}

	private void fire(Metadata data, Transition t, Parameter param) {
		State source = t.getSource();
		State target = t.getTarget();
		Context lca = source.getParent();
		while (lca != null && !target.isDescendantOf(lca)) {
			lca = lca.getParent();
		}
		if (lca == null) {
			lca = this;
		}
		for (State active : data.getActiveChain(this)) {
			if (active.isDescendantOf(lca)) {
				active.exit(data, param);
			}
		}
		enterPath(data, lca, target, param);
	}

	/** Enters the states below {@code from} down to {@code target}, then the target itself. */
	private void enterPath(Metadata data, Context from, State target, Parameter param) {
		List<State> path = new ArrayList<>();
		for (State s = target.getParent(); s != null && s != from; s = s.getParent()) {
			path.add(0, s);
		}
		for (State s : path) {
			s.enter(data, param);
		}
		enterTarget(data, target, param);
	}

	private void enterTarget(Metadata data, State target, Parameter param) {
		if (target instanceof PseudoState) {
			Transition t = eventless(data, target, param);
			if (t != null) {
				enterPath(data, target.getParent(), t.getTarget(), param);
			}
			return;
		}
		target.enter(data, param);
		if (target instanceof FinalState && target.getParent() == this) {
			// the run ends: the chart and its final state are no longer active
			target.exit(data, param);
			data.deactivate(this);
		} else if (target instanceof Context) {
			enterDefault(data, (Context) target, param);
		} else if (target instanceof SimpleState) {
			Transition t = eventless(data, target, param);
			if (t != null) {
				fire(data, t, param);
			}
		}
	}

	private void enterDefault(Metadata data, Context context, Parameter param) {
		PseudoState start = context.getStartState();
		if (start != null) {
			enterTarget(data, start, param);
			return;
		}
		for (Transition t : context.mTransitions) {
			if (t.getEvent() == null && t.getTarget().isDescendantOf(context) && t.allowed(data, param)) {
				enterPath(data, context, t.getTarget(), param);
				return;
			}
		}
	}

	private static Transition eventless(Metadata data, State state, Parameter param) {
		for (Transition t : state.mTransitions) {
			if (t.getEvent() == null && t.allowed(data, param)) {
				return t;
			}
		}
		return null;
	}
}
