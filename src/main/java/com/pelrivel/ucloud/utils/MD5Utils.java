/*
 * Hashes a string into a 16-character hex key: MD5 over its UTF-8 bytes, written as lower-case
 * hex, then trimmed to the middle.
 */
package com.pelrivel.ucloud.utils;

import java.security.MessageDigest;

public class MD5Utils {

	/**
	 * The middle 16 characters (8 to 24) of the lower-case MD5 hex digest of str's UTF-8 bytes.
	 * UCloudUtils uses their bytes as the AES-128 key, so the length is always 16.
	 */
	public static String Md5WithSixtyByte(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xFF maps the signed byte to 0..255, so each byte gives exactly two hex
				// digits.
				sb.append(String.format("%02x", b & 0xFF));
			}
			// MD5 gives 16 bytes, which is 32 hex characters; substring(8, 24) keeps characters 8
			// to 23.
			return sb.substring(8, 24);
		} catch (Exception e) {
			// MD5 and UTF-8 are always there
			throw new RuntimeException(e);
		}
	}
}
