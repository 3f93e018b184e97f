package com.lanvino.common.util.statecharts;

/** Thrown when a statechart is built wrongly (a state without parent, a transition across charts). */
public class StatechartException extends Exception {
	public StatechartException(String message) {
		super(message);
	}
}
