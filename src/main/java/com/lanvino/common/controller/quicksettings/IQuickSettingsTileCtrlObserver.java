package com.lanvino.common.controller.quicksettings;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the quick-settings tile controller. */
public interface IQuickSettingsTileCtrlObserver extends IRealCtrlObserver {
}
