package com.velleno.szw.util;

import android.os.SystemClock;

/**
 * Tells a second tap that comes within the double-click window of the last accepted one.
 */
public class DoubleClickAble
{
	private static final long DOUBLE_CLICK_WINDOW = 500;
	private static long lastClickTime = -DOUBLE_CLICK_WINDOW;

	public static synchronized boolean isFastDoubleClick()
	{
		long time = SystemClock.elapsedRealtime();
		long delta = time - lastClickTime;
		if (0 < delta && delta < DOUBLE_CLICK_WINDOW) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
