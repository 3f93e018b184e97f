package com.lanvino.common.util.statecharts;

/**
 * A composite state. Entered as a target it goes on through its start pseudo-state or, without
 * one, through its own transition that has no event.
 */
public class HierarchicalState extends Context {
	public HierarchicalState(android.content.Context c, String name, Context parent, Action entry, Action doAction, Action exit)
			throws StatechartException {
		super(name, parent, entry, doAction, exit);
	}
}
