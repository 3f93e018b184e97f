package com.lanvino.common.controller.power;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the power controller. */
public interface IPowerCtrlObserver extends IRealCtrlObserver {
}
