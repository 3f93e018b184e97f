package com.lanvino.common.controller.settings.branding;

/** TSCF media socket transport. Provisioned by ordinal: keep the order. */
public enum ETscfSocketTransportType {
	Auto, Udp, Tcp
}
