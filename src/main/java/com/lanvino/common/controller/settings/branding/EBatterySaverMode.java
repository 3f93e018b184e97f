package com.lanvino.common.controller.settings.branding;

/** When the battery saver applies. */
public enum EBatterySaverMode {
	Never, MobileNetwork, Always
}
