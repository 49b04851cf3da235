package com.velleno.szw.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog in the given theme that shows the given layout.
 */
public class CustomDialog extends Dialog
{
	public CustomDialog(Context context, int theme, int layout)
	{
		super(context, theme);
		setContentView(layout);
	}
}
