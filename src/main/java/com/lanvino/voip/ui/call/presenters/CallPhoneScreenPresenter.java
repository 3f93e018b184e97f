package com.lanvino.voip.ui.call.presenters;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/** The phone call screen's presenter: the rules of its call controls. */
public class CallPhoneScreenPresenter extends AbstractPresenter {

	/** Transfer is off when the GUI hides its control, or when there is no active call that can be transferred. */
	public boolean isTransferDisabled() {
		return isTransferDisabled(mControllers);
	}

	static boolean isTransferDisabled(Controllers controllers) {
		if (ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden) {
			return true;
		}
		CallData call = controllers.phone.getActiveCall();
		return call == null || !call.isTransferPossible();
	}
}
