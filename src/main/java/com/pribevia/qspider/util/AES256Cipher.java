/*
 * Encrypts text to Base64 and decrypts it back with AES/CBC. Both directions build a fresh Cipher
 * from the same key text, so decoding only succeeds with the key used to encode. Encode goes from
 * UTF-8 bytes to cipher bytes to Base64, and decode reverses each step in the opposite order.
 */
package com.pribevia.qspider.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode with PKCS5 padding. The 32-byte key is the key text's UTF-8 bytes and its
 * first 16 bytes are the IV. The cipher text travels as Base64 text without line breaks.
 */
public class AES256Cipher {

	/**
	 * Its 32 ASCII characters give the 32 key bytes that AES-256 needs.
	 */
	public static final String SECURITY_KEYCODE = "pribevia-qspider-aes256-seckey!!";

	public static String AES_Encode(String str, String key) throws Exception {
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(str.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String AES_Decode(String str, String key) throws Exception {
		// Base64.DEFAULT also accepts input with line breaks, and a wrong key or altered text can
		// fail the padding check and throw.
		byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(str, Base64.DEFAULT));
		return new String(decrypted, "UTF-8");
	}

	private static Cipher getCipher(int mode, String key) throws Exception {
		// A key shorter than 16 UTF-8 bytes breaks the IV spec, and init refuses one that is not
		// 16, 24 or 32 bytes long.
		byte[] keyData = key.getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyData, "AES"), new IvParameterSpec(keyData, 0, 16));
		return cipher;
	}
}
