package com.lanvino.common.controller.provisioning_old.ccs;

import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.Map;

/**
 * Map of CCS provisioning names ("Section/name") to settings. A setting is provisioned under its own
 * name with a lower-case first letter ("CoreData/maxAccounts", "Account/accountName"); Feature
 * settings are GUI behaviours without the "Feature" prefix ("GuiBehaviour/hideAddAccountButton").
 * The names the CCS code and its GUI map use for account fields are added as aliases.
 */
public class ProvisioningCcsMap extends ProvisioningMap {

	public ProvisioningCcsMap(Map<String, EGuiElement> aGuiVisibilities) {
		super(aGuiVisibilities);
	}

	@Override
	protected void initMap() {
		for (ESetting s : ESetting.values()) {
			if (s.name().matches("Account\\d+"))
				continue;
			String name = lowerFirst(s.name());
			mProvMap.put("CoreData/" + name, s);
			mProvMap.put("AppData/" + name, s);
			mProvMap.put("GuiData/" + name, s);
			mProvMap.put("LdapData/" + name, s);
			if (s.name().startsWith("Feature"))
				mProvMap.put("GuiBehaviour/" + lowerFirst(s.name().substring("Feature".length())), s);
		}
		for (EAccountSetting s : EAccountSetting.values())
			mProvMap.put("Account/" + lowerFirst(s.name()), s);

		// applied inverted: the server sends "ignore"
		mProvMap.remove("CoreData/verifyHttpsCert");
		mProvMap.put("CoreData/ignoreTlsCertVerify", ESetting.VerifyHttpsCert);
		mProvMap.remove("Account/verifyTlsCert");
		mProvMap.put("Account/ignoreTlsCertVerify", EAccountSetting.VerifyTlsCert);

		for (ECodecType c : ECodecType.values()) {
			mProvMap.put("CoreData/CodecWifi/" + c.name(), c.getWifiSetting());
			mProvMap.put("CoreData/CodecCell/" + c.name(), c.getCellSetting());
		}

		mProvMap.put("Account/username", EAccountSetting.UserName);
		mProvMap.put("Account/display", EAccountSetting.DisplayName);
		mProvMap.put("Account/vm", EAccountSetting.VMNumber);
		mProvMap.put("Account/proxy", EAccountSetting.OutProxy);
		mProvMap.put("Account/dtmf", EAccountSetting.DtmfType);
		mProvMap.put("Account/transport", EAccountSetting.SipTransport);
		mProvMap.put("Account/encrypt", EAccountSetting.EncryptAudio);
		mProvMap.put("Account/incoming", EAccountSetting.AllowIncomingCalls);
		mProvMap.put("Account/refresh", EAccountSetting.RegInterval);
		mProvMap.put("Account/refresh3G", EAccountSetting.RegIntervalMobile);
		mProvMap.put("Account/capabilities", EAccountSetting.CapabilityList);

		// Genband SOPI client ext, inside an account or in the app ext list
		String[][] sopi = {{"mobileDN", "GenbandMobileDn"}, {"mobileDataCallingMode", "GenbandMobileDataCallingMode"},
				{"presenceMode", "GenbandPresenceMode"}, {"presenceListUri", "GenbandPresenceListUri"},
				{"imMessageMode", "GenbandIMMessageMode"}, {"imMessageKey", "GenbandImMessageKey"}};
		for (String[] e : sopi) {
			mProvMap.put("Account/SopiClient_" + e[0], EAccountSetting.valueOf(e[1]));
			mProvMap.put("AppData/SopiClient_" + e[0], EAccountSetting.valueOf(e[1]));
		}
	}

	/** Every provisioning name with its setting (for the maps of the new provisioning core). */
	public Map<String, Object> getEntries() {
		return mProvMap;
	}

	private static String lowerFirst(String s) {
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}
}
