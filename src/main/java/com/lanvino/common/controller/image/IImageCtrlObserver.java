package com.lanvino.common.controller.image;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the image controller. */
public interface IImageCtrlObserver extends IRealCtrlObserver {
}
