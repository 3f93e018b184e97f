/*
 * Supplies the DMS provisioning key table: initMap fills the inherited mProvMap so that each key
 * under proxies:proxy0: names one EAccountSetting, and the constructor passes the GUI macro map
 * straight to ProvisioningMap.
 */
package com.lanvino.common.controller.provisioning_old.dms;

import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.Map;

public class ProvisioningDmsMap extends ProvisioningMap{

	public ProvisioningDmsMap(Map<String, EGuiElement> guiMacros) {
		super(guiMacros);
	}

	@Override
	protected void initMap() {
		// Every key here starts with proxies, the prefix that ProvisioningDmsParser sends to
		// getAccSetting, so all of these resolve as settings of one account.
		mProvMap.put("proxies:proxy0:account_name", EAccountSetting.AccountName);
		mProvMap.put("proxies:proxy0:display_name", EAccountSetting.DisplayName);
		mProvMap.put("proxies:proxy0:username", EAccountSetting.UserName);
		mProvMap.put("proxies:proxy0:password", EAccountSetting.Password);
		mProvMap.put("proxies:proxy0:domain", EAccountSetting.Domain);
		mProvMap.put("proxies:proxy0:proxy", EAccountSetting.OutProxy);
		mProvMap.put("proxies:proxy0:authorization_username", EAccountSetting.AuthName);
		mProvMap.put("proxies:proxy0:voicemail_url", EAccountSetting.VMNumber);
		mProvMap.put("proxies:proxy0:subscribe_to_message_waiting", EAccountSetting.MwiSubscription);
		

	}

}
