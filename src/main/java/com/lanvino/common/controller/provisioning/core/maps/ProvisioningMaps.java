/*
 * Derives lookup maps for the newer provisioning core from the CCS provisioning maps: a core-data
 * map of setting names, built once and shared, and the GUI visibilities of the managed or solo
 * user profile.
 */
package com.lanvino.common.controller.provisioning.core.maps;

import com.lanvino.common.controller.provisioning.EUserType;
import com.lanvino.common.controller.provisioning_old.ccs.ProvisioningCcsMap;
import com.lanvino.common.controller.provisioning_old.ccsui.ProvisioningUiCcsMap;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Maps of the new provisioning core, taken from the CCS maps: core data keys without the "CoreData/" prefix. */
public final class ProvisioningMaps {

	private static final String CORE_PREFIX = "CoreData/";
	/**
	 * Null until the first getCoreDataMap call; that call builds it under the class lock and every
	 * later call returns the same instance.
	 */
	private static Map<String, Object> sCoreDataMap;

	private ProvisioningMaps() {
	}

	public static synchronized Map<String, Object> getCoreDataMap() {
		if (sCoreDataMap == null) {
			Map<String, Object> map = new HashMap<>();
			// The CCS map is built with an empty GUI-visibility map because only its
			// name-to-setting entries are used; "CoreData/maxAccounts" is kept as "maxAccounts",
			// while "AppData/..." or "Account/..." entries are dropped.
			for (Map.Entry<String, Object> e : new ProvisioningCcsMap(Collections.<String, EGuiElement>emptyMap()).getEntries().entrySet()) {
				if (e.getKey().startsWith(CORE_PREFIX))
					map.put(e.getKey().substring(CORE_PREFIX.length()), e.getValue());
			}
			sCoreDataMap = map;
		}
		return sCoreDataMap;
	}

	public static Map<EGuiElement, EGuiVisibility> getBriaXUserTypeVisibilities(EBriaXUserType userType) {
		// Any user type other than Managed is looked up as the solo profile.
		EUserType type = userType == EBriaXUserType.Managed ? EUserType.MANAGED : EUserType.SOLO;
		Map<EGuiElement, EGuiVisibility> vis = new ProvisioningUiCcsMap().getUserProfileVisibilities().get(type.getXmlValue());
		// A profile missing from the UI map yields a new empty map, so callers never get null.
		return vis != null ? vis : new HashMap<EGuiElement, EGuiVisibility>();
	}
}
