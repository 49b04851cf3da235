/*
 * Reports the active network as a number read from the system's ConnectivityManager.
 */
package com.velleno.szw.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The phone's connection: 0 none, 1 Wi-Fi or another unmetered network, 2 mobile data.
 */
public class NetConnUtil
{
	private Context mContext;

	public NetConnUtil(Context context)
	{
		mContext = context;
	}

	public int checkConn()
	{
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as 0.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Only TYPE_MOBILE yields 2, and every other connected type yields 1.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
	}
}
