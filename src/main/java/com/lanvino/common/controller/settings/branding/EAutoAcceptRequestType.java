package com.lanvino.common.controller.settings.branding;

/** Handling of incoming presence subscription requests. Provisioned by ordinal: keep the order. */
public enum EAutoAcceptRequestType {
	Ask, Accept, Reject
}
