/*
 * Encrypts a text under a key derived from a seed; with ECB and no IV, the same seed and content
 * always give the same Base64 string.
 */
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SymmetricEncoder {

	/**
	 * AES-encrypts the UTF-8 bytes of content (AES/ECB/PKCS5Padding) with the
	 * 256-bit key SHA-256(seed) and returns them as Base64.
	 */
	public static String AESEncode(String seed, String content) {
		try {
			// SHA-256 always yields 32 bytes, so a seed of any length gives a valid AES-256 key.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			// Checked crypto errors are rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
