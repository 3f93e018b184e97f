package com.lanvino.common.controller.settings.branding;

/**
 * IP version an account uses. Provisioned numbers 0 and 1 map to the first two constants swapped
 * (0 = IPv4, 1 = IPv6), higher numbers by ordinal: keep the order.
 */
public enum EIpVersionType {
	IPv6, IPv4, AutoPreferV4, AutoPreferV6
}
