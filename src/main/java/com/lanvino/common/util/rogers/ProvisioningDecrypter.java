package com.lanvino.common.util.rogers;

import com.lanvino.common.util.Log;

/**
 * Carrier decryption of the provisioning reply, run only with FeatureProvisioningDecryption. The
 * carrier's cipher is not part of this code base, so no decoding is done here: the reply goes on
 * as received, and an encrypted one then fails to parse (ErrorParsingProvResponse).
 */
public final class ProvisioningDecrypter {

	private static final String TAG = "ProvisioningDecrypter";

	private ProvisioningDecrypter() {
	}

	public static String decrypt(String body, String username) {
		Log.w(TAG, "decrypt: no carrier cipher available, reply left as received");
		return body;
	}
}
