package com.lanvino.common.controller.license;

/** The licence type a build ships with. */
public enum EBaseLicenseType {
	eTrial,
	eFull
}
