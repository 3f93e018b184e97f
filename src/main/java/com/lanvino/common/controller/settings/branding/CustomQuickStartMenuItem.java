package com.lanvino.common.controller.settings.branding;

/** A provisioned quick-start item: a number to call, shown with a text and icon. */
public class CustomQuickStartMenuItem {
	public String displayText;
	public String code;
	public boolean showDtmf;
	public String icon;
}
