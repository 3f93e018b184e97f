/*
 * A composite state keeps its sub-states in insertion order. State's constructor adds each child
 * through addChild, and getStartState scans that list for a start pseudo-state.
 */
package com.lanvino.common.util.statecharts;

import java.util.ArrayList;
import java.util.List;

/** A state that holds sub-states. */
public abstract class Context extends State {
	private final List<State> mChildren = new ArrayList<>();

	Context(String name, Context parent, Action entry, Action doAction, Action exit) throws StatechartException {
		super(name, parent, entry, doAction, exit);
	}

	void addChild(State child) {
		mChildren.add(child);
	}

	List<State> getChildren() {
		// Returns the live list, not a copy, so callers see later additions.
		return mChildren;
	}

	/** The start pseudo-state, or null. */
	PseudoState getStartState() {
		for (State child : mChildren) {
			if (child instanceof PseudoState && ((PseudoState) child).getKind() == PseudoState.pseudostate_start) {
				return (PseudoState) child;
			}
		}
		return null;
	}
}
