package com.velleno.szw.util;

import android.os.SystemClock;

import com.velleno.szw.MyApplication;

/**
 * Tells a second tap that comes within the double-click window of the last accepted one.
 */
public class DoubleClickAble
{
	private static final long DOUBLE_CLICK_WINDOW = 500;
	private static long lastClickTime = -DOUBLE_CLICK_WINDOW;
	// the run of the app whose taps are timed: a new one (Robolectric makes one per test, and
	// resets the clock) starts with no tap
	private static MyApplication sApp;

	public static synchronized boolean isFastDoubleClick()
	{
		if (sApp != MyApplication.app) {
			sApp = MyApplication.app;
			lastClickTime = -DOUBLE_CLICK_WINDOW;
		}
		long time = SystemClock.elapsedRealtime();
		long delta = time - lastClickTime;
		if (0 < delta && delta < DOUBLE_CLICK_WINDOW) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
