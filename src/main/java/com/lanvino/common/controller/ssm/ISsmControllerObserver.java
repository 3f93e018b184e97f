package com.lanvino.common.controller.ssm;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the SSM controller. */
public interface ISsmControllerObserver extends IRealCtrlObserver {
	void onSsmUpdate(SsmUpdate update);
}
