package com.lanvino.common.controller.callhead;

/** Actions of the call-head controller. */
public interface ICallHeadCtrlActions {

	/** Shows a floating head for every current call. */
	void showCallHeads();

	/** Removes every floating head. */
	void hideCallHeads();
}
