/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding under a key derived from a
 * fixed text. encrypt puts a fresh random IV before the cipher text and Base64-encodes both
 * without line breaks; decrypt splits them apart the same way. Both return null on null input or
 * any failure, logging instead of throwing.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.lanvino.common.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings kept at rest (secret settings, chat room passwords): AES/CBC with a random IV
 * that is stored in front of the cipher text, Base64-encoded.
 */
public final class SettingsStringEncoder_v1 {

	private static final String TAG = "SettingsStringEncoder_v1";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private SettingsStringEncoder_v1() {
	}

	/** Returns null when the string cannot be encrypted. */
	@Nullable
	public static String encrypt(@Nullable String clear) {
		if (clear == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new IV per call means the same text encrypts to different output each time, so
			// stored forms cannot be compared for equality.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
			// The layout is the 16 IV bytes then the cipher text; "abc" pads to one 16-byte block,
			// giving 32 bytes and 44 Base64 characters.
			byte[] out = new byte[IV_LENGTH + data.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(data, 0, out, IV_LENGTH, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TAG, "encrypt failed", e);
			return null;
		}
	}

	/** Returns null when the text is not something {@link #encrypt(String)} produced. */
	@Nullable
	public static String decrypt(@Nullable String encoded) {
		if (encoded == null) {
			return null;
		}
		try {
			byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
			// Sixteen bytes or fewer leave no cipher text after the IV, so such input cannot be
			// something encrypt produced.
			if (in.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.w(TAG, "decrypt failed: " + e.getMessage());
			return null;
		}
	}

	private static SecretKeySpec key() throws Exception {
		// The key is the first 16 bytes of the SHA-256 digest of a fixed text, an AES-128 key
		// rebuilt on every call; changing that text makes every stored value fail to decrypt.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.lanvino.settings.v1".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
