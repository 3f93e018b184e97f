package com.lanvino.common.controller.broadworks;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the BroadWorks controller. */
public interface IBroadworksCtrlObserver extends IRealCtrlObserver {
}
