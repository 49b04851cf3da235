package com.velleno.szw.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens: onCreate sets the content, then finds the views, then joins the
 * listeners.
 */
public abstract class BaseActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(savedInstanceState);
		setUpView();
		setUpListeners();
	}

	public abstract void setContentView(Bundle savedInstanceState);

	public abstract void setUpView();

	public abstract void setUpListeners();
}
