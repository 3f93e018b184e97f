package com.lanvino.common.controller.im;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.im.refactoring.IChatApi;
import com.lanvino.common.controller.im.refactoring.IImData;

/** Events/actions of the IM controller: the IM data hub of the current owner and the chat API. */
public interface IImCtrlEvents {

	IImData getImData();

	IChatApi getChatApi();

	/** An IM address split at its last '@' into user name and domain (a "sip:"/"xmpp:" scheme is dropped). */
	final class SplittedAddress {
		public final String Username;
		public final String Domain;

		public SplittedAddress(@NonNull String address) {
			String plain = address;
			int colon = plain.indexOf(':');
			if (colon >= 0 && (plain.indexOf('@') < 0 || colon < plain.indexOf('@'))) {
				plain = plain.substring(colon + 1);
			}
			int at = plain.lastIndexOf('@');
			Username = at < 0 ? plain : plain.substring(0, at);
			Domain = at < 0 ? "" : plain.substring(at + 1);
		}

		public boolean hasDomain() {
			return !TextUtils.isEmpty(Domain);
		}
	}
}
