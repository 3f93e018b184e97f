package com.lanvino.common.controller.settings.branding;

/** How DTMF digits are sent. Provisioned by ordinal: keep the order. */
public enum EDtmfType {
	RFC, SIP, INBAND
}
