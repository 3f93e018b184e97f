package com.lanvino.common.controller.settings.branding;

/** TSCF tunnel transport. Provisioned by ordinal: keep the order.plus one, so None is never provisioned. */
public enum ETsmTransportType {
	None, Tcp, Udp, Tls, Dtls
}
