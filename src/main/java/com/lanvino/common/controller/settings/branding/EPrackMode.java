package com.lanvino.common.controller.settings.branding;

/** Reliable provisional responses (PRACK). Provisioned by ordinal: keep the order. */
public enum EPrackMode {
	Disabled, Supported, Required
}
