package com.lanvino.common.controller.settings.branding;

/** SIP transport of an account. Provisioned by ordinal: keep the order. */
public enum ESipTransportType {
	UDP, TCP, TLS, AUTO;

	/** The SDK's transport number (0 auto, 1 UDP, 2 TCP, 3 TLS); anything else is AUTO. */
	public static ESipTransportType mapFromSdkValue(int sdkValue) {
		switch (sdkValue) {
			case 1: return UDP;
			case 2: return TCP;
			case 3: return TLS;
			default: return AUTO;
		}
	}
}
