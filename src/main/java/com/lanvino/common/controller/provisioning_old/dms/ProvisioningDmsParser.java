/*
 * Reads a provisioning response made of key=value lines into the shared ProvisioningData. The
 * Success line sets the login result. Keys starting with xsi are looked up as general settings and
 * keys starting with proxies as account settings. Each known value becomes a setting object of
 * that setting's type and is stored in the app data under its key. Account values also go to one
 * account entry, which stays in currentAccount for later lines and later parse calls on the same
 * parser.
 */
package com.lanvino.common.controller.provisioning_old.dms;

import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingEncryptedString;
import com.lanvino.common.util.Log;

public class ProvisioningDmsParser {
	
	private static final String LOG_TAG = "ProvisioningDmsParser";
	
	private ProvisioningMap provisioningMap = null;
	private ProvisioningData provisioningData = null;	
	private ISettingsCtrlActions settingsCtrl;
	
	/**
	 * Null until the first recognised proxies key; after that it holds the single account entry
	 * that every account value is added to.
	 */
	private ProvisioningData.AccountData currentAccount = null;
	
	public ProvisioningDmsParser(ProvisioningMap provMap, ProvisioningData data, ISettingsCtrlActions setCtrl) {
		provisioningMap = provMap;
		provisioningData = data;
		settingsCtrl = setCtrl;
	}
	
	public void parse(String content){
		// Splits on both LF and CRLF, so a trailing carriage return does not end up inside a
		// value.
		String[] lines = content.split("\\r?\\n");
		for (String line : lines) {
			String[] tmp = line.split("=", 2);
			// Lines without '=' are skipped; the value is everything after the first '='.
			// "key=" has an empty value and is also skipped.
			if(tmp.length == 2 && !tmp[1].isEmpty()){
				String key = tmp[0];
				// Every double quote is dropped, inner ones too, so "ab"c" becomes abc.
				String value = removeQuotationMarks(tmp[1]);
				if(key.equals("Success")){
					// Only an exact 1 after quote removal counts as success; 0 or true both give
					// false.
					provisioningData.getLoginResponse().success = value.equals("1");
				}
				else if(key.startsWith("xsi")){
					// When the map gives no setting for the key, the line is ignored.
					ESetting set = provisioningMap.getSetting(tmp[0]);
					if(set != null)
					{
						try
						{
							AbstractSettingValue tmpSettingValue = set.getType().getInstance();
							// Encrypted strings take the text as it is through assign; every other
							// type parses it with deserialize.
							if(tmpSettingValue instanceof SettingEncryptedString)
							{
								tmpSettingValue.assign(value);
							}
							else
							{
								tmpSettingValue.deserialize(value);
							}
							provisioningData.getAppData().put(key, provisioningData.new Data(key, tmpSettingValue));
							Log.d(LOG_TAG, "Parsing DMS setting provisioning: " + key + " = "
									+ (tmpSettingValue instanceof SettingEncryptedString ? "***" : value));
						}
						catch(Exception e){
							Log.e(LOG_TAG, "Invalid value \"" + value + "\" for setting \"" + set.getName() + "\".");
						}
					}
				}
				else if(key.startsWith("proxies")){
					EAccountSetting set = provisioningMap.getAccSetting(tmp[0]);
					if(set != null){
						if (currentAccount == null)
						{
							// This is created before the value is converted, so an invalid first
							// account value still leaves an empty entry in the list.
							currentAccount = provisioningData.new AccountData();
							provisioningData.getAccounts().add(currentAccount);
						}
						try
						{
							AbstractSettingValue tmpSettingValue = set.getType().getInstance();
							if(tmpSettingValue instanceof SettingEncryptedString)
							{
								tmpSettingValue.assign(value);
							}
							else
							{
								tmpSettingValue.deserialize(value);
							}
							provisioningData.getAppData().put(key, provisioningData.new Data(key, tmpSettingValue));
							// The account entry gets its own Data wrapper around the same setting
							// object that was put in the app data.
							currentAccount.data.add( provisioningData.new Data(key, tmpSettingValue));
							Log.d(LOG_TAG, "Parsing DMS account setting provisioning: " + key + " = "
									+ (tmpSettingValue instanceof SettingEncryptedString ? "***" : value));
						}
						catch(Exception e){
							Log.e(LOG_TAG, "Invalid value \"" + value + "\" for account setting \"" + set.getName() + "\".");
						}
					}
				}
				
			}
		}
		
	}
	
	private String removeQuotationMarks(String value){
		return value.replaceAll("\"", "");
	}

}
