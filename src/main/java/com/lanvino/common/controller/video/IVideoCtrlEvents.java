package com.lanvino.common.controller.video;

/** Events of the video controller. */
public interface IVideoCtrlEvents {
	/** Re-reads the video settings. */
	void reInit();

	/** Tells the controller whether the device screen is interactive (on) or not. */
	void setDeviceInteractiveState(boolean isInteractive);
}
