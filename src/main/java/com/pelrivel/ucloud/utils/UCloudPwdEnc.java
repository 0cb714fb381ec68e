/*
 * Turns a password into the hex SHA-256 digest that is sent in its place. A null password fails
 * inside the try and comes out wrapped in a RuntimeException.
 */
package com.pelrivel.ucloud.utils;

import java.security.MessageDigest;

/**
 * 密码加密: the server only ever sees the password as this digest.
 */
public class UCloudPwdEnc {

	/**
	 * Lower-case hex SHA-256 of the password's UTF-8 bytes (64 characters).
	 */
	public static String enc(String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(password.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xFF maps each of the 32 bytes to 0..255, so each adds exactly two digits,
				// 64 in all.
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			// SHA-256 and UTF-8 are always there
			throw new RuntimeException(e);
		}
	}
}
