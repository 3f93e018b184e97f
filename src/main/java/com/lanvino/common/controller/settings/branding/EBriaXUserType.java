package com.lanvino.common.controller.settings.branding;

/** Provisioned user profile type. */
public enum EBriaXUserType {
	Solo, Managed
}
