package com.lanvino.common.controller.broadworks;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.util.broadworks.BroadWorksException;

/** Actions of the BroadWorks controller. */
public interface IBroadworksCtrlActions {
	boolean isBroadworksEnabled();

	/** The SIP account that carries the BroadWorks (XSI) credentials. */
	Account getBroadWorksAccount() throws BroadWorksException;
}
