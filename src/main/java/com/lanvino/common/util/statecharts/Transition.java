package com.lanvino.common.util.statecharts;

/**
 * A transition between two states of one chart. Without an event it is taken when its source is
 * a pseudo-state or a just-entered simple state, or when its source composite is entered without a
 * start state.
 */
public class Transition {
	private final State mSource;
	private final State mTarget;
	private final Event mEvent;
	private final Guard mGuard;

	public Transition(State source, State target) throws StatechartException {
		this(source, target, null, null);
	}

	public Transition(State source, State target, Event event) throws StatechartException {
		this(source, target, event, null);
	}

	public Transition(State source, State target, Event event, Guard guard) throws StatechartException {
		if (source == null || target == null || source.getStatechart() != target.getStatechart()) {
			throw new StatechartException("Transition needs a source and a target of one chart");
		}
		mSource = source;
		mTarget = target;
		mEvent = event;
		mGuard = guard;
		source.mTransitions.add(this);
	}

	public State getSource() {
		return mSource;
	}

	public State getTarget() {
		return mTarget;
	}

	public Event getEvent() {
		return mEvent;
	}

	boolean allowed(Metadata data, Parameter param) {
		return mGuard == null || mGuard.check(data, param);
	}
}
