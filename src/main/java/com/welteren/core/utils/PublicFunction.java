package com.welteren.core.utils;

/**
 * Reads little-endian numbers out of received bytes.
 */
public class PublicFunction {

	/** The bytes from index start to end (both included) as a little-endian number. */
	public static int getLong(byte[] data, int start, int end) {
		int value = 0;
		for (int i = end; i >= start; i--) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	/** The 4 bytes from offset as a little-endian int. */
	public static int byteToInt(byte[] data, int offset) {
		return getLong(data, offset, offset + 3);
	}
}
