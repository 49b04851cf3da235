package com.velleno.szw.util;

import android.util.Log;

public class LogManager
{
	public static void i(String tag, String msg)
	{
		// callers pass exception messages, which may be null
		Log.i(tag, String.valueOf(msg));
	}
}
