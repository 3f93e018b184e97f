/*
 * Reads the shared-call-appearance section of a provisioning response into global settings. Each
 * data element under the section is looked up in the core data map with an SCA/ prefix, parsed and
 * set. Unknown names and values that fail to parse are skipped. The monitored lines of the remote
 * line list then replace ScaMonitoredLines as one list.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScaDataProcessor implements IProvisioningXmlProcessor {

	private static final String	TAG	= "ScaDataProcessor";

	@Override
	public void process(ProvisioningRequest aRequest) {
		final Document doc = aRequest.getResponseDoc();
		// Only the first shared_call_appearance element anywhere in the document is used. Without
		// one, no setting is touched.
		NodeList nodeList = doc.getElementsByTagName("shared_call_appearance");
		final Element scaDataEl = (Element)nodeList.item(0);
		if (scaDataEl == null) {
			Log.d(TAG, "process() - Sca data not found");
			return;
		}

		// getElementsByTagName searches all descendants, so data elements nested deeper inside the
		// section are read too.
		nodeList = scaDataEl.getElementsByTagName("data");
		for (int i = 0; i < nodeList.getLength(); i++) {
			final Element dataEl = (Element)nodeList.item(i);
			final String name = dataEl.getAttribute("name");
			// Under DOM, a missing attribute yields an empty string rather than null.
			final String value = dataEl.getAttribute("value");
			// A data element named X is looked up under the key SCA/X.
			final ESetting eSetting = (ESetting) ProvisioningMaps.getCoreDataMap().get("SCA/" + name);
			if (eSetting == null) {
				Log.w(TAG, "process() - Unknown data element: " + name);
				continue;
			}

			final AbstractSettingValue settingValue = ProcessorUtils.parse(eSetting, value);
			// A null result from parse leaves the setting at its current value.
			if(settingValue != null) {
				aRequest.getSettings().set(eSetting, settingValue);
			}
		}

		final List<String> scaLines = new ArrayList<>();
		final Element remoteLineListEl = (Element)scaDataEl.getElementsByTagName("remote_line_list").item(0);
		// ScaMonitoredLines is written only when the list element exists. An existing list with no
		// monitored_line children stores an empty list.
		if (remoteLineListEl != null) {
			NodeList monitoredLinesNl = remoteLineListEl.getElementsByTagName("monitored_line");
			for (int i = 0; i < monitoredLinesNl.getLength(); i++) {
				Element monitoredLineEl = (Element)monitoredLinesNl.item(i);
				scaLines.add(monitoredLineEl.getAttribute("value"));
			}
			aRequest.getSettings().set(ESetting.ScaMonitoredLines, scaLines);
		}
	}

}
