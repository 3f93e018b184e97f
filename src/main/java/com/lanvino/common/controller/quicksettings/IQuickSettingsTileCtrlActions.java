package com.lanvino.common.controller.quicksettings;

/** Actions of the quick-settings tile controller. */
public interface IQuickSettingsTileCtrlActions {
}
