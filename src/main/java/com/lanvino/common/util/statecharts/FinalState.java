package com.lanvino.common.util.statecharts;

/** The end of its parent; reaching the chart's final state ends the run. */
public class FinalState extends State {
	public FinalState(android.content.Context c, String name, Context parent) throws StatechartException {
		super(name, parent, null, null, null);
	}
}
