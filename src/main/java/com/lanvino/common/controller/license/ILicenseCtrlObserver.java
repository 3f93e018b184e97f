package com.lanvino.common.controller.license;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the licence controller. */
public interface ILicenseCtrlObserver extends IRealCtrlObserver {
	/** The licence server refused the licence. */
	void onLicenseNotAllowed();

	void onSdkLicenseValidateFailure(String key, String pass);
}
