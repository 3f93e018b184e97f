/*
 * Pairs a parsed provisioning response document with the settings store that provisioning
 * processors write into; both are fixed at construction and returned unchanged by the getters.
 */
package com.lanvino.common.controller.provisioning.core;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;

import org.w3c.dom.Document;

/** A parsed provisioning response and the settings its processors write to. */
public class ProvisioningRequest {

	private final Document mResponseDoc;
	private final ISettings<ESetting> mSettings;

	public ProvisioningRequest(Document responseDoc, ISettings<ESetting> settings) {
		mResponseDoc = responseDoc;
		mSettings = settings;
	}

	public Document getResponseDoc() {
		return mResponseDoc;
	}

	public ISettings<ESetting> getSettings() {
		return mSettings;
	}
}
