/*
 * Maps each SIP registration error to a string resource and turns it into user text in getMessage,
 * which looks the resource up through the given Context.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.sip;

import android.content.Context;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelError;

/** SIP channel errors found before or beside the server's answer. */
public enum ESipRegistrationError implements IRegistrationChannelError {
	NoVpnV6Address(R.string.tThereIsNoVpnV6Address),
	NoVpnV4Address(R.string.tThereIsNoVpnV4Address),
	ServiceUnavailable(R.string.tSipServiceUnavailable),
	NoDataChannel(R.string.tThereIsNoDataChannel),
	CellDataNotEnabled(R.string.tCellDataConnectionIsNotEnabled),
	CellDataNotEnabledGenband(R.string.tCellDataConnectionIsNotEnabledGenband),
	NoDataNetworkAvailable(R.string.tNoDataNetworkAvailable);

	private final int mTextId;

	ESipRegistrationError(int textId) {
		mTextId = textId;
	}

	@Override
	public String getMessage(Context context, AccountData accountData) {
		// A null Context gives an empty string instead of a lookup, and the account data is not
		// read, so a constant's text is the same for every account.
		return context == null ? "" : context.getString(mTextId);
	}
}
