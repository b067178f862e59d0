/*
 * Encrypts text with AES-128 in CBC mode with PKCS5 padding, using a new random IV each time. The
 * stored form is hex of the IV followed by the ciphertext, so decrypt can read the IV back from
 * the first 16 bytes. Both directions get the key the same way, from the same key string.
 */
package com.dorrara.swatvszombies;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the settings file: the key comes from the key string, and the result is hex (the IV
 * first), so the file holds plain ASCII. A wrong key or damaged text throws.
 */
class SimpleCrypto {
	private static final String HEX = "0123456789abcdef";

	public String encrypt(String key, String cleartext) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key, iv);
		byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));
		// copyOf widens the IV array to the full length, so the ciphertext is copied in right
		// after the 16 IV bytes.
		byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return toHex(result);
	}

	public String decrypt(String key, String encrypted) throws Exception {
		byte[] data = toByte(encrypted);
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16));
		// Only the bytes after the IV are decrypted.
		return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
	}

	private static Cipher getCipher(int mode, String key, byte[] iv) throws Exception {
		// The key is the first 16 bytes of the key string's SHA-256 digest, which makes it an
		// AES-128 key.
		byte[] raw = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (byte b : buf) {
			// The mask drops sign extension: byte 0xA3 is -93 as a Java byte, -93 >> 4 is -6, and
			// masking that with 0x0f gives 10, so "a3" is written.
			result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return result.toString();
	}

	private static byte[] toByte(String hexString) {
		// The shortest valid text is 16 IV bytes plus one 16-byte padded block, which is 64 hex
		// characters; an odd length cannot be split into pairs.
		if (hexString.length() % 2 != 0 || hexString.length() < 64) {
			throw new IllegalArgumentException("not an encrypted text");
		}
		byte[] result = new byte[hexString.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
