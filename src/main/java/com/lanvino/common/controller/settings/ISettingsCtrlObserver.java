package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.settings.core.ISettingsObserver;

/** Observer of the settings controller: setting and owner changes. */
public interface ISettingsCtrlObserver extends ISettingsObserver, IRealCtrlObserver {
}
