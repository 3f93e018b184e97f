package com.lanvino.common.controller.phone;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.util.phone.PhoneNumberUtils;

/**
 * The number (and name, if given) of a call intent whose data is a tel:, sip: or cpctel: URI,
 * e.g. "cpctel:1001?dial" or "sip:alice@example.com?name=Alice".
 */
public class CallIntentParseResult {

	private final String mCleanNumber;
	private final String mDisplayName;

	/** @throws IllegalArgumentException when the intent carries no number */
	public CallIntentParseResult(Intent intent) {
		Uri data = intent.getData();
		if (data == null || TextUtils.isEmpty(data.getSchemeSpecificPart())) {
			throw new IllegalArgumentException("No number in " + intent);
		}
		String number = data.getSchemeSpecificPart();
		int query = number.indexOf('?');
		if (query >= 0) {
			number = number.substring(0, query);
		}
		if (number.startsWith("sip:") || number.startsWith("tel:")) {
			number = number.substring(4);
		}
		mCleanNumber = number.contains("@") ? number.trim() : PhoneNumberUtils.formatNumberForSIP(number);
		if (TextUtils.isEmpty(mCleanNumber)) {
			throw new IllegalArgumentException("No number in " + intent);
		}
		String name = null;
		String raw = data.getSchemeSpecificPart();
		int q = raw.indexOf('?');
		if (q >= 0) {
			name = Uri.parse("x://x?" + raw.substring(q + 1)).getQueryParameter("name");
		}
		mDisplayName = name;
	}

	public String getCleanNumber() {
		return mCleanNumber;
	}

	/** The name given with the number, or null. */
	public String getDisplayName() {
		return mDisplayName;
	}
}
