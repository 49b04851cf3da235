/*
 * Reads the entry intent in setUpView and either forwards at once or shows the form. On a valid
 * entry it stores the account in the default shared preferences, broadcasts LOGIN_SUCCESS and
 * opens MainActivity.
 */
package com.velleno.szw.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.util.ToastUtil;

/**
 * The log-in screen, opened by the account section (extra logIn) and by an alarm notification (no
 * extras). There is no account server: a non-empty account and password are taken as they are.
 * Without logIn it goes straight on to MainActivity.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText mAccount;
	private EditText mPassword;
	private SharedPreferences session;

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
	}

	@Override
	public void setUpView() {
		session = PreferenceManager.getDefaultSharedPreferences(this);
		if (!getIntent().getBooleanExtra("logIn", false)) {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes
			// the screens above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
		((TextView) findViewById(R.id.tv_top_title)).setText(R.string.login);
		mAccount = (EditText) findViewById(R.id.et_account);
		mPassword = (EditText) findViewById(R.id.et_password);
	}

	@Override
	public void setUpListeners() {
		ImageView back = (ImageView) findViewById(R.id.iv_left_back);
		back.setBackgroundResource(R.drawable.top_back_left_selector);
		back.setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left_back:
			finish();
			break;
		case R.id.btn_login:
			// The account is trimmed but the password is not, so a password made only of spaces
			// counts as non-empty.
			String account = mAccount.getText().toString().trim();
			String password = mPassword.getText().toString();
			if (account.length() == 0 || password.length() == 0) {
				ToastUtil.showToast(this, getString(R.string.login_empty));
				break;
			}
			// commit writes synchronously, so MainActivity and AccountManagerFragment see the new
			// account and isLogin true as soon as they start.
			session.edit().putString("account", account).putBoolean("isLogin", true).commit();
			sendBroadcast(new Intent("LOGIN_SUCCESS"));
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		}
	}
}
