package com.lanvino.common.util.statecharts;

/** Entry, do or exit action of a state. */
public interface Action {
	void execute(Metadata data, Parameter param);
}
