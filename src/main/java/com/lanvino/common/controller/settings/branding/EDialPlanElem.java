package com.lanvino.common.controller.settings.branding;

/** Fields of a provisioned dial-plan rule. */
public enum EDialPlanElem {
	Match, Remove, Add, NumberToTest
}
