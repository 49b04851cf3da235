/*
 * Subclasses build their views in initView, called from onCreateView, and fill them in initData,
 * called from onActivityCreated. Because of this order, the views exist before data is set.
 */
package com.velleno.szw.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's sections: initView makes the view, initData fills it once the host activity
 * is created.
 */
public abstract class BaseFragment extends Fragment
{
	protected Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cached in onCreate, so it is null in any code that runs before that.
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return initView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after super, once the host activity's onCreate has finished.
		initData();
	}

	protected abstract View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	protected abstract void initData();
}
