package com.lanvino.common.controller.settings.branding;

/** TLS version of an account. Provisioned by ordinal: keep the order. */
public enum ESslTransportType {
	Auto, TLSv1_0, TLSv1_1, TLSv1_2
}
