package com.lanvino.common.controller.bw;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the BroadWorks service-management controller. */
public interface IBWServiceMgtCtrlObserver extends IRealCtrlObserver {
}
