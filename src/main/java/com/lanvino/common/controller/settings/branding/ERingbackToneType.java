package com.lanvino.common.controller.settings.branding;

/** Ringback played while an outgoing call rings. Provisioned by ordinal: keep the order. */
public enum ERingbackToneType {
	Local, Remote, None
}
