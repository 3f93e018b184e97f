package com.lanvino.common.util.statecharts;

/** Condition a transition must pass to fire. */
public interface Guard {
	boolean check(Metadata data, Parameter param);
}
