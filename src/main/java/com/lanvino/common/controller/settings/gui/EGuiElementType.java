package com.lanvino.common.controller.settings.gui;

/** Kind of a GUI element whose visibility can be provisioned. */
public enum EGuiElementType {
	Screen, Group, Setting, Control, AccountSettingGroup, AccountSetting
}
