package com.lanvino.common.controller.settings.branding;

/** NAT traversal strategy of a SIP account. */
public enum ENatTravStrategy {
	None, Stun, Ice
}
