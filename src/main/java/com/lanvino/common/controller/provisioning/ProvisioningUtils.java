/*
 * Builds the XML login request sent for provisioning, and masks password values in XML text before
 * it is logged. The request builder reads the service provider id from settings, the device form
 * factor, the locale and build details, and writes them as attributes of a single login element.
 * The masking helper works on any XML string and does not depend on the builder.
 */
package com.lanvino.common.controller.provisioning;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Utils;

import java.util.Locale;

public class ProvisioningUtils
{
	public static String generateProvRequestXml(@NonNull Context ctx, IController ctrl, String aUser, String aPass)
	{
		// The settings controller's events object is cast to ISettingsCtrlActions to read the SPID
		// string, so ctrl and its settings controller must not be null.
		String spid = ((ISettingsCtrlActions) ctrl.getSettingsCtrl().getEvents()).getStr(ESetting.ProvisioningSPID);
		String type = Utils.Build.isTabletBuild(ctx) ? "android.tablet" : "android.phone";
		Locale curLocale = AndroidUtils.getCurrentLocale(ctx);
		String lang = curLocale.getLanguage();
		// For an English US locale, lang is "en" and locale is "en_US"; these two values are
		// appended without HTML encoding.
		String locale = curLocale.toString();
		
		// The capacity is only a starting size, and StringBuffer grows when the attribute values
		// are longer.
		StringBuffer buff = new StringBuffer(200); //200 - approximate content size
		
		buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buff.append("<cpc_mobile version=\"1.0\">\n");
		buff.append(" <login\n");
		// htmlEncode escapes quotes, ampersands and angle brackets, so a value containing a quote
		// cannot close the attribute early.
		buff.append("   user=\"").append(TextUtils.htmlEncode(aUser)).append("\"\n");
		buff.append("   password=\"").append(TextUtils.htmlEncode(aPass)).append("\"\n");
		buff.append("   uuid=\"").append(TextUtils.htmlEncode(Utils.System.getHashedDeviceId(ctx))).append("\"\n");
		buff.append("   man=\"Android").append("\"\n");
		buff.append("   device=\"").append(TextUtils.htmlEncode(Build.MODEL)).append("\"\n");
		buff.append("   os=\"").append(TextUtils.htmlEncode(Utils.getDevice(ctx).getFirmwareVersion())).append("\"\n");
		buff.append("   loc=\"").append(locale).append("\"\n");
		buff.append("   lang=\"").append(lang).append("\"\n");
		buff.append("   spid=\"").append(TextUtils.htmlEncode(spid)).append("\"\n");
		buff.append("   build=\"").append(TextUtils.htmlEncode(Utils.Build.getFullVersion(ctx))).append("\"\n");
		buff.append("   type=\"").append(TextUtils.htmlEncode(type)).append("\"\n");
		buff.append(" ").append("/>\n");
		buff.append("</cpc_mobile>\n");
		
		return buff.toString();
	}

	public static String hidePasswordsForLogs(String xml)
	{
		final String name_password = "name=\"password";//xml element name="password" value="..."
		final String Password = "Password\"";//portalPassword, smtpPassword etc
		final String _password = "_password\"";//xxx_password 
		final String webUrl = "data name=\"webUrl\"";//<data name="webUrl" ... value="...password=..." />
		String out = xml;
		int start;
		int end;
		// Any of the three markers triggers masking of the first value="..." in the whole string.
		// For example, <data name="password" value="abc"/> becomes value="*****". Only one
		// occurrence is replaced, and a null xml throws NullPointerException here.
		if(xml.contains(name_password) || xml.contains(Password) || xml.contains(_password))
		{
			start = xml.indexOf("value=\"");
			if(start != -1) 
			{
				start += "value=\"".length();
				end = xml.indexOf("\"", start);
				// If no closing quote follows, out keeps the original xml unchanged.
				if(end != -1) out = xml.substring(0, start) + "*****" + xml.substring(end);				
			}	
		}
		else if(xml.contains(webUrl)) // mask the password parameter inside the webUrl value
		{
			start = xml.indexOf("password=");
			if(start != -1) 
			{
				start += "password=".length();
				end = xml.indexOf("\"/", start);
				if(end != -1) out = xml.substring(0, start) + "*****" + xml.substring(end);				
			}			
		}
		return out;
	}
}
