package com.lanvino.common.controller.settings.core.storage;

/** Who wrote a setting's value; stored beside the value. */
public enum ESettingDataOrigin {
	User, Provisioning
}
