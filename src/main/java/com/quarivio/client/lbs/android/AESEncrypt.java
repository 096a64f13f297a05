/*
 * Encrypts bytes with AES and renders bytes as lower-case hex text.
 */
package com.quarivio.client.lbs.android;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key's bytes, ECB, no padding: the caller pads the data to a multiple of 16 bytes
 * and passes a 16-character key.
 */
class AESEncrypt {

	public static byte[] encrypt(byte[] data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
			// Data that is not a multiple of 16 bytes makes doFinal throw; that and every other
			// cipher failure come out as IllegalStateException.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Two lower-case hex digits a byte.
	 */
	public static String byte2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// The mask undoes sign extension: byte 0xA5 is -91, which shifts to -6 and masks to
			// 10, giving 'a'.
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
