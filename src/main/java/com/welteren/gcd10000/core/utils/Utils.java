package com.welteren.gcd10000.core.utils;

import android.util.Log;

/**
 * Byte order and logging helpers of the SDK.
 */
public class Utils {

	/** The int as 4 bytes, least significant first. */
	public static byte[] intToByteArrayLittle(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16),
				(byte) (value >>> 24) };
	}

	public static void showLog(int level, String tag, String msg) {
		Log.println(level, tag, msg);
	}

	public static void showLog(int level, String tag, String msg, Throwable tr) {
		Log.println(level, tag, msg + '\n' + Log.getStackTraceString(tr));
	}
}
