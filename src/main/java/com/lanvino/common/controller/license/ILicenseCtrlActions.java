package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.features.EFeature;

/** Actions of the licence controller. */
public interface ILicenseCtrlActions {
	boolean isLicensed();

	boolean checkFeature(EFeature feature);
}
