package com.lanvino.common.controller.settings.branding;

/** Network interface an account prefers. */
public enum ENetworkInterfaceType {
	Any, Vpn
}
