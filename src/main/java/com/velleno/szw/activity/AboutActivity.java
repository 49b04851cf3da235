/*
 * Shows the About screen with the app version and lets the user check a server for an update.
 * Tapping the update row when the stored isNewVersion flag is set shows a blocking wait dialog
 * with a 10-second timeout. It then runs an HTTP GET on a pooled background thread, and results
 * return to the UI thread as handler messages. showUpdateDialog reads the JSON reply, stores the
 * update state in the default SharedPreferences, and offers a download link and a do-not-prompt
 * toggle. The response, network-error and timeout paths each close exitDialog and clear the
 * pending UPDATE_FINISHED message.
 */
package com.velleno.szw.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.velleno.szw.R;
import com.velleno.szw.util.DoubleClickAble;
import com.velleno.szw.util.LanguageTypeUtils;
import com.velleno.szw.util.ToastUtil;
import com.velleno.szw.view.CustomDialog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Handler message codes. UPDATE_PREPARE opens the wait dialog, UPDATE_FINISHED is its timeout,
	 * and the other two carry the request's outcome.
	 */
	private static final int SHOW_UPDATE_DIALOG = 100;
	private static final int UPDATE_PREPARE = 110;
	private static final int UPDATE_FINISHED = 120;
	private static final int SHOW_CHECK_NETWORK = 130;
	private TextView mVersion;
	private ImageView mLeftBtn;
	private TextView mTitle;
	/**
	 * Loaded from preferences in setUpListeners; decides whether a tap on the update row queries
	 * the server or only shows a toast.
	 */
	private boolean isNewVersion = false;
	private SharedPreferences session;
	/**
	 * Wait dialog, created on the first UPDATE_PREPARE and reused afterwards.
	 */
	private Dialog exitDialog;
	private RelativeLayout rlVersionUpdate;
	private TextView tvVersion;

	/**
	 * Built with the no-argument constructor while the activity is constructed, so handleMessage
	 * runs on the main thread and the worker thread only posts messages to it.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			case SHOW_UPDATE_DIALOG:
				String apkInfo = (String) msg.obj;

				// 弹出
				showUpdateDialog(apkInfo);
				break;
			case SHOW_CHECK_NETWORK:
				// Also removes the pending timeout, so a timeout toast does not follow the
				// network-error toast.
				if (exitDialog.isShowing()) {
					exitDialog.dismiss();
				}
				handler.removeMessages(UPDATE_FINISHED);
				ToastUtil.showToast(AboutActivity.this, getString(R.string.check_network));
				break;
			case UPDATE_PREPARE:

				if (exitDialog == null) {
					exitDialog = new Dialog(AboutActivity.this, R.style.CommonDialogStyle);
					exitDialog.setContentView(R.layout.dialog_layout);
					exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
					// Not cancelable, so Back cannot close the dialog while the request is
					// pending.
					exitDialog.setCancelable(false);
				}
				exitDialog.show();
				// If the dialog is still open after 10000 ms, UPDATE_FINISHED closes it with a
				// timeout toast.
				handler.sendEmptyMessageDelayed(UPDATE_FINISHED, 10000);
				break;
			case UPDATE_FINISHED:
				// Toasts only while the dialog is still showing, so a late timeout after the
				// dialog was closed does nothing.
				if (exitDialog.isShowing()) {
					exitDialog.dismiss();
					ToastUtil.showToast(AboutActivity.this, getString(R.string.channel_request_timeout));
				}
				break;

			}

			super.handleMessage(msg);
		};
	};

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_about);

	}

	@Override
	public void setUpView() {
		mVersion = (TextView) findViewById(R.id.tv_version);
		mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
		mTitle = (TextView) findViewById(R.id.tv_top_title);
		rlVersionUpdate = (RelativeLayout) findViewById(R.id.rl_version_update);
		tvVersion = (TextView) findViewById(R.id.tv_vesion);
	}

	@Override
	public void setUpListeners() {

		mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
		mLeftBtn.setOnClickListener(this);
		mTitle.setText(getString(R.string.about));
		// The version label is fixed text appended to the resource string, not read from the
		// installed package.
		mVersion.setText(getResources().getText(R.string.version) + " V1.0.2.190422");
		rlVersionUpdate.setOnClickListener(this);
		session = PreferenceManager.getDefaultSharedPreferences(this);
		isNewVersion = session.getBoolean("isNewVersion", false);
		if (isNewVersion) {
			// Shows the version name stored by showUpdateDialog when an update is flagged.
			String newVersionName = session.getString("versionName", null);
			tvVersion.setText(newVersionName);
		} else {
			tvVersion
					.setText(getText(R.string.new_version).toString());
		}
	}

	@Override
	public void onClick(View v) {
		// Fast repeat taps are ignored, so one tap cannot start two requests.
		if (!DoubleClickAble.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.rl_version_update:

				if (isNewVersion) {
					// The wait dialog is queued before the request starts, so it shows while the
					// worker thread runs.
					handler.sendEmptyMessage(UPDATE_PREPARE);// 准备弹出对话框

					getAPKInfo();
				} else {
					ToastUtil.showToast(this, getText(R.string.new_version).toString());

				}

				break;
			case R.id.iv_left_back:
				finish();
				break;
			}
		}

	}

	/**
	 * 连接服务器请求版本号
	 **/
	private void getAPKInfo() {
		// Runs on DevicesManage's cached thread pool, because Android forbids network access on
		// the main thread.
		DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				PackageManager manager = getPackageManager();
				// Stays 0 if the package lookup fails, and the request then sends ApkVersion=0.
				int versionCode = 0;
				try {
					PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
					versionCode = info.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String url;
				// Asks for "zh" release notes only under simplified Chinese and "en" otherwise.
				if (LanguageTypeUtils.initLanguageActivity(getApplicationContext()) == LanguageTypeUtils.LanguageType.SIMPLIFIED_CHINESE) {
					url = "https://test.updates.example/api/mgr/userDevice/getAPPUpdateInfo?ApkPlatform=android&ApkId=p6sPro&ApkVersion="
							+ versionCode + "&ApkLanguage=zh";
				} else {
					url = "https://test.updates.example/api/mgr/userDevice/getAPPUpdateInfo?ApkPlatform=android&ApkId=p6sPro&ApkVersion="
							+ versionCode + "&ApkLanguage=en";
				}
				// Replaces the host with the "update_server" preference. The default is the same
				// host, so the URL is unchanged when the preference is unset.
				url = url.replace("test.updates.example", session.getString("update_server", "test.updates.example"));
				HttpGet httpReq = new HttpGet(url);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				Log.e("getAPKUrl", "url= " + url);
				try {
					HttpResponse response = httpClient.execute(httpReq);
					int code = response.getStatusLine().getStatusCode();
					// Any HTTP response, including a non-200 one, closes the wait dialog and
					// cancels the timeout. Only 200 goes on to the update dialog, and other codes
					// end without a message.
					if (exitDialog.isShowing()) {
						exitDialog.dismiss();
					}
					handler.removeMessages(UPDATE_FINISHED);
					if (code == 200) {
						// The body is decoded as UTF-8 and handed to the UI thread as msg.obj.
						String apkInfo = EntityUtils.toString(response.getEntity(), "UTF-8");
						Log.e("getAPKUrl", "uri= " + apkInfo);
						Message msg = Message.obtain();
						msg.what = SHOW_UPDATE_DIALOG;
						msg.obj = apkInfo;
						handler.sendMessage(msg);
					}
				} catch (IOException e) {
					// Connection failures report through SHOW_CHECK_NETWORK, which also clears the
					// dialog and the timeout.
					handler.sendEmptyMessage(SHOW_CHECK_NETWORK);
				}
				// Runs after both the response and the IOException path to release the client's
				// connections.
				httpClient.getConnectionManager().shutdown();
			}
		});
	}

	/**
	 * Expects JSON such as
	 * {"update_available":"1","apk_version":...,"download_url":...,"version_feature":[{"feature":...}]},
	 * runs on the UI thread, and updates the stored flag that setUpListeners reads next time.
	 */
	private void showUpdateDialog(String apkInfo) {

		StringBuilder feature = new StringBuilder();
		try {
			JSONObject jsonObject = new JSONObject(apkInfo);
			// optString returns "" for a missing key, so a missing or other value takes the else
			// branch and clears the stored update state.
			if (jsonObject.optString("update_available").equals("1")) {
				final String apk_version = jsonObject.optString("apk_version");
				final String download_url = jsonObject.optString("download_url");
				JSONArray jsonArray = jsonObject.optJSONArray("version_feature");
				// A missing version_feature array counts as zero features, leaving the feature
				// text empty.
				final int length = jsonArray == null ? 0 : jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject object = jsonArray.optJSONObject(i);
					// Features [{"feature":"A"},{"feature":"B"}] become "A\nB\n".
					feature.append(object.optString("feature")).append("\n");
				}

				SharedPreferences.Editor editor = session.edit();
				editor.putBoolean("isNewVersion", true);
				editor.putString("versionName", apk_version);
				// commit writes synchronously, so the flag and name are saved before the dialog
				// appears.
				editor.commit();
				// The stored do-not-prompt choice is read here only to set the checkbox's starting
				// state.
				boolean isNoPrompt = session.getBoolean("isNoPrompt", false);
				final CustomDialog dialog = new CustomDialog(this, R.style.CommonDialogStyle,
						R.layout.dialog_version_update);
				// A touch outside does not close the dialog, but Back does.
				dialog.setCanceledOnTouchOutside(false); // 点击外部不取消
				dialog.setCancelable(true);
				dialog.show();
				dialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Opens download_url with ACTION_VIEW, leaving the download to whichever
						// app handles that URI.
						Uri uri = Uri.parse(download_url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);

					}
				});

				dialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				final CheckBox cbNoPrompt = (CheckBox) dialog.findViewById(R.id.cb_no_prompt);

				cbNoPrompt.setChecked(isNoPrompt);

				dialog.findViewById(R.id.ll_no_prompt).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The whole row is the click target, and it flips the preference and the
						// checkbox together so they stay in step.
						if (cbNoPrompt.isChecked()) {
							session.edit().putBoolean("isNoPrompt", false).commit();
							cbNoPrompt.setChecked(false);
						} else {
							session.edit().putBoolean("isNoPrompt", true).commit();
							cbNoPrompt.setChecked(true);
						}
					}
				});

				TextView tvVersionFeature = (TextView) dialog.findViewById(R.id.tv_version_feature);
				tvVersionFeature.setText(feature.toString());

			} else {
				// Clearing the flag makes later taps on the row show only the new_version toast.
				SharedPreferences.Editor editor = session.edit();
				editor.putBoolean("isNewVersion", false);
				editor.putString("versionName", "");
				editor.commit();
			}

		} catch (JSONException e) {
			// Malformed JSON shows nothing and leaves the stored preferences unchanged.
			e.printStackTrace();
		}

	}

}
