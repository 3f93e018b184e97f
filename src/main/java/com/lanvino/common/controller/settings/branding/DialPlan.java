package com.lanvino.common.controller.settings.branding;

/** One dial-plan rule of an account: a number matching {@code match} loses {@code remove} and gets {@code add}. */
public class DialPlan {
	public String name;
	public String match;
	public String remove;
	public String add;
	public String test;
}
