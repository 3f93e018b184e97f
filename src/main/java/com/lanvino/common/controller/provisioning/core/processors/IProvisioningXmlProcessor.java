package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;

/** One step that reads its part of a provisioning response into the request's settings. */
public interface IProvisioningXmlProcessor {

	void process(ProvisioningRequest aRequest);
}
