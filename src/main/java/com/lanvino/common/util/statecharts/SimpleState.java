/*
 * A leaf state: it passes its name, parent and three actions straight to State.
 */
package com.lanvino.common.util.statecharts;

/** A leaf state. */
public class SimpleState extends State {
	public SimpleState(android.content.Context c, String name, Context parent, Action entry, Action doAction, Action exit)
			throws StatechartException {
		super(name, parent, entry, doAction, exit);
	}
}
