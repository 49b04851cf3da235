/*
 * initView builds the header and hooks up both buttons, and initData fills in the account from the
 * default shared preferences. onClick either calls MainActivity.toggleStatus or logs out.
 */
package com.velleno.szw.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.util.DoubleClickAble;

/**
 * The account section: shows the logged-in account and logs it out. Logging out goes back to the
 * "local" account and starts MainActivity again, so every section reads the account anew.
 */
public class AccountManagerFragment extends BaseFragment implements View.OnClickListener {

	private TextView mAccount;
	private SharedPreferences session;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account, container, false);
		((TextView) view.findViewById(R.id.tv_top_title)).setText(R.string.menu_account);
		view.findViewById(R.id.iv_left_back).setBackgroundResource(R.drawable.top_menu_left_selector);
		view.findViewById(R.id.iv_left_back).setOnClickListener(this);
		view.findViewById(R.id.btn_logout).setOnClickListener(this);
		mAccount = (TextView) view.findViewById(R.id.tv_account);
		return view;
	}

	@Override
	protected void initData() {
		session = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// With no saved account the default "local" is shown, which is the same value logout
		// writes.
		mAccount.setText(session.getString("account", "local"));
	}

	@Override
	public void onClick(View v) {
		// A second tap in quick succession is ignored, so logout cannot start MainActivity twice.
		if (DoubleClickAble.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_left_back:
			((MainActivity) mActivity).toggleStatus();
			break;
		case R.id.btn_logout:
			// commit writes before MainActivity starts, so the new screen reads isLogin false.
			// finish then removes this old host from the back stack.
			session.edit().putBoolean("isLogin", false).putString("account", "local").commit();
			startActivity(new Intent(mActivity, MainActivity.class));
			mActivity.finish();
			break;
		}
	}
}
