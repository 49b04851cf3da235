/*
 * Sets up the title bar when the view is built and opens LanguageActivity or AboutActivity for the
 * matching entry; the left button goes to MainActivity.toggleStatus().
 */
package com.velleno.szw.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.AboutActivity;
import com.velleno.szw.activity.LanguageActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.util.DoubleClickAble;

/**
 * The settings section: the entries that open the language list and the About screen.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title bar is set up here; initData() has nothing to do.
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		((TextView) view.findViewById(R.id.tv_top_title)).setText(R.string.menu_setting);
		view.findViewById(R.id.iv_left_back).setBackgroundResource(R.drawable.top_menu_left_selector);
		view.findViewById(R.id.iv_left_back).setOnClickListener(this);
		view.findViewById(R.id.tv_set_language).setOnClickListener(this);
		view.findViewById(R.id.tv_set_about).setOnClickListener(this);
		return view;
	}

	@Override
	protected void initData() {
	}

	@Override
	public void onClick(View v) {
		// A tap that DoubleClickAble reports as a fast repeat is dropped, so an entry can't open
		// its screen twice from one double tap.
		if (DoubleClickAble.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		// Same left-button behaviour as the other sections.
		case R.id.iv_left_back:
			((MainActivity) mActivity).toggleStatus();
			break;
		case R.id.tv_set_language:
			startActivity(new Intent(mActivity, LanguageActivity.class));
			break;
		case R.id.tv_set_about:
			startActivity(new Intent(mActivity, AboutActivity.class));
			break;
		}
	}
}
