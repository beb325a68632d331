package com.alrilix.pigeon.util;

import com.alrilix.codemanage.Matching;
import com.alrilix.pigeon.ApplicationHelper;

/**
 * Decodes activation keys. The decoding is ApplicationHelper.Decrypter's: the lower-case hex key
 * is AES-decrypted with the key stored in the class-path resource seedFileName (resolved next to
 * Application) and read back as a serialized Matching.
 */
public class DESUtil {

	/**
	 * Returns null when the key is not valid, including when the seed resource is missing.
	 */
	public static Matching decodeKey(String key, String seedFileName) {
		// the hex decoder reads characters in pairs, so an odd length is no key
		if (key == null || key.trim().length() % 2 != 0) {
			// A null key returns null as well, so callers see only one failure value.
			return null;
		}
		// The trimmed key is passed, matching the length check, so " ab12 " reaches the decoder as
		// "ab12".
		return new ApplicationHelper.Decrypter().decode(key.trim(), seedFileName);
	}
}
