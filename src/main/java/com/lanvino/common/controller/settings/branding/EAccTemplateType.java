package com.lanvino.common.controller.settings.branding;

/** Where an account template comes from. */
public enum EAccTemplateType {
	Generic, Branded, Provisioned
}
