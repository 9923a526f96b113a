// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/** AES with a key derived from the keyword; the text is kept as Base64. */
public final class Encrypt {
	private Encrypt() {}

	public static String encryptText(String text, String keyword) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE, keyword).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(out);
	}

	public static String decryptText(String encrypted, String keyword) throws Exception {
		byte[] out = cipher(Cipher.DECRYPT_MODE, keyword).doFinal(Base64.getDecoder().decode(encrypted));
		return new String(out, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String keyword) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(keyword.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}
}
