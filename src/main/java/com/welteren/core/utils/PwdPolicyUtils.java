package com.welteren.core.utils;

import java.security.MessageDigest;

/**
 * Digest of the credentials sent for device authentication.
 */
public class PwdPolicyUtils {

	/** MD5 of the text's UTF-8 bytes as lower-case hex, "" if no digest can be made. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
