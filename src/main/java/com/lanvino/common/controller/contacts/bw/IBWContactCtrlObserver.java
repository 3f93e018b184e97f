package com.lanvino.common.controller.contacts.bw;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Hears the BroadWorks directory list change (loaded or filtered). */
public interface IBWContactCtrlObserver extends IRealCtrlObserver {

	void onContactListUpdated();
}
