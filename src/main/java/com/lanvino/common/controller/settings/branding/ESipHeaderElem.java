package com.lanvino.common.controller.settings.branding;

/** Fields of a provisioned custom SIP header. */
public enum ESipHeaderElem {
	Headers, Action, Methods, Name, Value
}
