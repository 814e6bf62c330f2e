/*
 * Decrypts hex-encoded text with AES in CBC mode without padding, using a key and IV held as
 * strings. The constructor fills static key, IV and cipher fields, so it must run before decrypt,
 * and the last instance built sets them for every instance. decrypt turns the hex into bytes with
 * hexToBytes and re-initialises the cipher on each call.
 */
package com.sybetra.development.calendarsnooze;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HexDecoder {

	private String iv = "fedcba9276544210";
	private String SecretKey = "REPLACE_WITH_KEY";
	
	private static IvParameterSpec ivspec;
	private static SecretKeySpec keyspec;
	private static Cipher cipher;

	
	public HexDecoder() {
		
		ivspec = new IvParameterSpec(iv.getBytes());
		keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	public byte[] decrypt(String code) throws Exception {
		if (code == null || code.length() == 0)
			throw new Exception("Empty string");
		
		byte[] decrypted = null;

		try {
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			// Without padding, the byte length must be a multiple of 16. Otherwise doFinal throws,
			// and the error is rethrown with a [decrypt] prefix.
			decrypted = cipher.doFinal(hexToBytes(code));			
		} catch (Exception e) {
			throw new Exception("[decrypt] " + e.getMessage());
		}

		return decrypted;
	}

	/**
	 * Reads two characters per byte and drops a trailing odd character, so 0aF gives one byte of
	 * value 10. Input shorter than two characters returns null, and non-hex pairs throw
	 * NumberFormatException.
	 */
	public static byte[] hexToBytes(String str) {
		byte[] bytes = null;
		if (str != null && str.length() >= 2) {
			int len = str.length() / 2;
			bytes = new byte[len];
			for (int i = 0; i < len; i++) {
				bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
			}
		}
		return bytes;
	}
}
