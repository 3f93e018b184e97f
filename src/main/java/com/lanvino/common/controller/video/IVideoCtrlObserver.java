package com.lanvino.common.controller.video;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the video controller. */
public interface IVideoCtrlObserver extends IRealCtrlObserver {
}
