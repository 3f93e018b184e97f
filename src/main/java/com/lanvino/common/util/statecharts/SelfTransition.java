package com.lanvino.common.util.statecharts;

/** A transition from a state back to itself: the state is left and entered again. */
public class SelfTransition extends Transition {
	public SelfTransition(State state, Event event, Guard guard) throws StatechartException {
		super(state, state, event, guard);
	}
}
