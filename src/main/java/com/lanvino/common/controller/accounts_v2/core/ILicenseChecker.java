/*
 * Reports whether the licence allows accounts to be enabled.
 */
package com.lanvino.common.controller.accounts_v2.core;

public interface ILicenseChecker {
	boolean isLicensed();
}
