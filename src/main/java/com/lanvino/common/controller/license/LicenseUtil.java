package com.lanvino.common.controller.license;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.R;

/** Licence helpers that need no controller. */
public final class LicenseUtil {

	private LicenseUtil() {
	}

	/** The build's base licence type, from the brand resource {@code app_base_license_type}. */
	@NonNull
	public static EBaseLicenseType getAppBaseLicenseType(@NonNull Context context) {
		String type = context.getString(R.string.app_base_license_type);
		return "full".equalsIgnoreCase(type) ? EBaseLicenseType.eFull : EBaseLicenseType.eTrial;
	}
}
