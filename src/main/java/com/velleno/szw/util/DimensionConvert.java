/*
 * Converts dip to whole pixels at the screen's density, rounding to nearest.
 */
package com.velleno.szw.util;

import android.content.Context;

public class DimensionConvert
{
	public static int dip2px(Context context, float dipValue)
	{
		return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
