/*
 * Main screen: a sliding side menu beside a content area whose fragments are swapped by a position
 * index into TAGS. setUpView builds the menu, loads preferences, registers the broadcast receiver,
 * starts two services and the update check on pool threads, and requests permissions. The update
 * response reaches showUpdateDialog on the main thread through the handler. When the country
 * setting is 1, setUpListeners walks the available IntentUtils entries as a chain of dialogs:
 * showDialog, then onActivityResult, then showConfirmDialog, counting receiverNum down and storing
 * one flag per index. The back key closes the menu, closes the device image view, returns to the
 * device page, or confirms exit, in that order.
 */
package com.velleno.szw.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velleno.szw.MyApplication;
import com.velleno.szw.R;
import com.velleno.szw.fragment.AccountManagerFragment;
import com.velleno.szw.fragment.AlarmFragment;
import com.velleno.szw.fragment.DemonstratFragment;
import com.velleno.szw.fragment.DeviceFragment;
import com.velleno.szw.fragment.FavoriteFragment;
import com.velleno.szw.fragment.FileManagerFragment;
import com.velleno.szw.fragment.LiveViewFragment;
import com.velleno.szw.fragment.MenuFragment;
import com.velleno.szw.fragment.PlayBackFragment;
import com.velleno.szw.fragment.SettingFragment;
import com.velleno.szw.util.IntentUtils;
import com.velleno.szw.util.LanguageTypeUtils;
import com.velleno.szw.view.CustomDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
{
	/**
	 * Requested as one batch by verifyStoragePermissions; REQUEST_EXTERNAL_STORAGE is the request
	 * code sent with it.
	 */
	private static String[] PERMISSIONS_STORAGE = { Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.CAMERA, Manifest.permission.FLASHLIGHT,Manifest.permission.VIBRATE,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_SETTINGS,Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.ACCESS_WIFI_STATE};
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String MENU_TAG = "MENU";
    public static final String SEND_UPDATE_ALARM_MSG = "SEND_UPDATE_ALARM_MSG";
    public static final String UPDATE_ALARM_MSG = "UPDATE_ALARM_MSG";
	public static final String SET_IMAGE_BY_DEVICE_TRUE = "FileManagerByDeviceFragment_SET_IMAGE_BY_DEVICE_TRUE";
    public static final String SET_IMAGE_BY_DEVICE_CLOSE = "MainActivity_SET_IMAGE_BY_DEVICE_CLOSE";
    /**
     * Indexed by menu position, matching the cases in switchItem; for example index 2 is the live
     * view and index 1 the device page added at startup.
     */
    public static final String[] TAGS = { "ACCOUNT", "DEVICE", "REALTIME", "REMOTE", "ALARM", "FILE", "FAVO", "SET", "DEMO" };

	/**
	 * Default shared preferences holding the login flag, per-device alarm counts, permission flags
	 * and update flags; it is null until setUpView runs.
	 */
	public SharedPreferences session;

	private SlidingMenu mSlidingMenu;

    private Fragment mLastFragment;

	/**
	 * Position of the content now shown, starting at 1 for the device page; the menu close
	 * listener and the back key both read it.
	 */
	public int mLastPosition = 1;

	private MenuFragment menuFragment;

	/**
	 * Guards unregisterReceiver in onDestroy so the receiver is unregistered only after regFilter
	 * has registered it.
	 */
	private boolean isRegFilter = false;

	public boolean allowMobNet = false;
	/**
	 * Set from the SET_IMAGE_BY_DEVICE_TRUE broadcast; while true, the back key closes the image
	 * view instead of navigating.
	 */
	private boolean isShowImageByDevice = false;

	private static final int SHOW_UPDATE_DIALOG = 100;

    /**
     * First counts the available intents, then serves as a descending index into intentUtilLists
     * and as the suffix of the "isSetPermission" keys. With three available entries it becomes 3,
     * and the first dialog uses index 2.
     */
    private int receiverNum = 0;
	private int countryCode;

	@Override
	public void setContentView(Bundle savedInstanceState)
	{
		this.setContentView(R.layout.activity_main);
	}

	@Override
	public void setUpView()
	{
		initSlidingMenu();

		session = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 1 when nothing is stored, which turns on the permission walk in
		// setUpListeners; setUpView must run before setUpListeners for this value and session to
		// be set.
		countryCode = session.getInt("country", 1);

		regFilter();

		// Both service start intents are limited to this app's own package and are sent from a
		// pool thread rather than the main thread.
		DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				final Intent mIntent = new Intent();
				mIntent.setAction("com.dps.ppcs.api.DPS_Service.START_SERVICE");
				mIntent.setPackage(MainActivity.this.getPackageName());
				startService(mIntent);
				final Intent m_Intent1 = new Intent();
				m_Intent1.setAction("com.dps.ppcs.api.Deamon_Service.START_SERVICE");
				m_Intent1.setPackage(MainActivity.this.getPackageName());
				startService(m_Intent1);
			}
		});
		// Only ACCESS_FINE_LOCATION is checked; if it is not granted, the whole
		// PERMISSIONS_STORAGE array is requested.
		verifyStoragePermissions(this);
		getAPKInfo();
	}

	@Override
	public void setUpListeners()
	{
		if(countryCode == 1) {
			boolean m_isSetAllPermission = session.getBoolean("isSetAllPermission",false);
			if(!m_isSetAllPermission) {
				// The list is rebuilt on every launch until "isSetAllPermission" is stored, so
				// receiverNum always matches the entries whose intent is available.
				intentUtilLists = new ArrayList<IntentUtils>();
				for (IntentUtils intentUtil : IntentUtils.IntentLists) {
					if (intentUtil.isIntentAvailable()) {
						receiverNum++;
						intentUtilLists.add(intentUtil);
					}
				}

				boolean isSetAllPermission = true;

				// Checks the flags for indexes 0 to receiverNum-1; the first missing or false flag
				// stops the loop and starts the dialog chain.
				for (int i = 0; i < receiverNum; i++) {
					boolean isSetPermission = session.getBoolean("isSetPermission" + i, false);
					if (!isSetPermission) {
						isSetAllPermission = false;
						break;
					}
				}

				// The chain starts at the last index. For example, receiverNum 3 drops to 2, and
				// the dialog shows entry 2.
				if (receiverNum > 0 && !isSetAllPermission) {
					receiverNum--;
					showDialog(intentUtilLists.get(receiverNum));
					return;
				}
				// Reached when no entry is available or every flag is true; once this is stored,
				// the walk is skipped on later launches.
				session.edit().putBoolean("isSetAllPermission",true).commit();
			}
		}
	}

	public void  verifyStoragePermissions(Activity activity) {
		int permission = ActivityCompat.checkSelfPermission(activity,Manifest.permission.ACCESS_FINE_LOCATION);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
		}
	}

	private void initSlidingMenu()
	{
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(0);
		mSlidingMenu.setTouchModeAbove(0);
		mSlidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setBehindScrollScale(1f);
		mSlidingMenu.setBehindOffsetRes(R.dimen.footer_height);
		mSlidingMenu.setFadeEnabled(true);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.attachToActivity(this, 0);
		mSlidingMenu.setMenu(R.layout.frame_left_menu);
		mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                // Portrait is forced while the menu is open.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
		mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				// live view (2) and playback (3) may rotate freely
				if (mLastPosition == 2 || mLastPosition == 3) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		});

		// The device fragment is added under TAGS[1], so a later switchItem(1) finds it by tag
		// instead of creating a second copy.
		mLastFragment = new DeviceFragment();
		menuFragment = new MenuFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fl_left_menu, menuFragment, MENU_TAG);
		fragmentTransaction.replace(R.id.content_frame_layout, mLastFragment, TAGS[1]);
		fragmentTransaction.commit();
	}

	public SlidingMenu getmSlidingMenu()
	{
		return mSlidingMenu;
	}

	/**
	 * Position must be 0 to 8, matching TAGS and the cases below. An existing fragment is shown
	 * and the previous one hidden; otherwise a new one is created and added. Position 0 without a
	 * stored login opens LoginActivity and returns before mLastFragment changes, although
	 * mLastPosition has already been updated.
	 */
	public void switchItem(int position)
	{
		mLastPosition = position;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment toFragment = fm.findFragmentByTag(TAGS[position]);
		if(toFragment == null) {
			switch (position) {
				case 0:
					toFragment = new AccountManagerFragment();
					break;
				case 1:
					toFragment = new DeviceFragment();
					break;
				case 2:
					toFragment = new LiveViewFragment();
					break;
				case 3:
					toFragment = new PlayBackFragment();
					break;
				case 4:
					toFragment = new AlarmFragment();
					break;
				case 5:
					toFragment = new FileManagerFragment();
					break;
				case 6:
					toFragment = new FavoriteFragment();
					break;
				case 7:
					toFragment = new SettingFragment();
					break;
				case 8:
					toFragment = new DemonstratFragment();
					break;
			}
			// A fragment created just above is not yet added, so this branch runs for every newly
			// created fragment.
			if(!toFragment.isAdded()) {
				if(position == 0) {
					boolean isLogin = session.getBoolean("isLogin",false);
					if(!isLogin) {
						Intent intent = new Intent(MainActivity.this,LoginActivity.class);
						intent.putExtra("logIn",true);
						intent.putExtra("logOut",true);
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
						mSlidingMenu.showContent();
						return;
					}
					// Hiding rather than removing keeps the previous fragment's state, so
					// switching back shows it unchanged.
					ft.hide(mLastFragment).add(R.id.content_frame_layout, toFragment, TAGS[position]).commit();
				} else {
					ft.hide(mLastFragment).add(R.id.content_frame_layout, toFragment, TAGS[position]).commit();
				}
			}
		}else{
			// A fragment found by tag is shown only if it is still attached; mLastFragment is
			// reassigned either way.
			if (toFragment.isAdded()) {
				ft.hide(mLastFragment).show(toFragment).commit();
			}
		}
		// Recorded so that the next switch knows which fragment to hide.
		mLastFragment = toFragment;
		mSlidingMenu.showContent();
	}

	public void toggleStatus()
	{
		if (null != mSlidingMenu)
		{
			mSlidingMenu.toggle();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Checks run in priority order: an open menu closes first, then an open device image,
			// then a page other than the device page, and only on the device page is exit offered.
			if(mSlidingMenu.isMenuShowing()) {
				mSlidingMenu.toggle();
			}else if(isShowImageByDevice){
				setImageClose();
			}else {
				if(mLastPosition != 1) {
					// Any page other than the device page goes back to the device page through the
					// menu fragment instead of exiting.
					if(menuFragment != null)
						menuFragment.jump2DeviceFragmentItem();
				}else {
					new AlertDialog.Builder(this).setTitle(R.string.app_name).setIcon(android.R.drawable.ic_lock_power_off).setMessage(getResources().getString(R.string.confirm_exit)).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (exitDialog == null) {
								exitDialog = new Dialog(MainActivity.this, R.style.CommonDialogStyle);
								exitDialog.setContentView(R.layout.dialog_layout);
								exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
								exitDialog.setCancelable(false);
							}
							exitDialog.show();
							// The 500 ms delay leaves the waiting dialog visible before the
							// activity finishes and the process is ended.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (exitDialog != null) {
										exitDialog.dismiss();
										MainActivity.this.finish();
										int pid = android.os.Process.myPid();// 获得自己进程的pid
										android.os.Process.killProcess(pid);// 杀死进程
										System.exit(0);// 关闭jvm
									}
								}
							}, 500);
						}
					}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
			}
			// Returning true consumes every back press, so the default finish behaviour never
			// runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Built during activity construction on the main thread, so messages posted from getAPKInfo's
	 * pool thread are handled on the main thread, where dialogs can be shown.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case SHOW_UPDATE_DIALOG:
					String apkInfo = (String) msg.obj;
					showUpdateDialog(apkInfo);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	private Dialog exitDialog;
	private List<IntentUtils> intentUtilLists;

	/**
	 * LOGIN_SUCCESS finishes this activity. An alarm update with a non-empty device id raises that
	 * device's stored count by one, for example from 2 to 3, and rebroadcasts
	 * SEND_UPDATE_ALARM_MSG with the same id so other screens can refresh. A null or empty id is
	 * ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("LOGIN_SUCCESS"))
			{
				MainActivity.this.finish();
			}else if(action.equals(MainActivity.SET_IMAGE_BY_DEVICE_TRUE)) {
				isShowImageByDevice = intent.getBooleanExtra("isImageTrue",false);
			} else if(action.equals(MainActivity.UPDATE_ALARM_MSG)) {
			    String did = intent.getStringExtra("alarm_did");
				if(did != null && did.length() > 0) {
				    int num = session.getInt("alarm_msg"+did,0);
				    session.edit().putInt("alarm_msg"+did,num+1).commit();

                    Intent redIntent = new Intent();
                    redIntent.setAction(SEND_UPDATE_ALARM_MSG);
                    redIntent.putExtra("alarm_did",did);
                    MyApplication.app.sendBroadcast(redIntent);
                }

            }
		}
	};
	
	/**
	 * Called once from setUpView; the flag is set so onDestroy unregisters the receiver exactly
	 * once.
	 */
	public void regFilter(){
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("LOGIN_SUCCESS");
		filter.addAction(SET_IMAGE_BY_DEVICE_TRUE);
		filter.addAction(UPDATE_ALARM_MSG);
		registerReceiver(receiver, filter);
	}
	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(isRegFilter) {
			isRegFilter = false;
			unregisterReceiver(receiver);
		}
	}

	/**
	 * Tells listeners to close the image view, then clears the flag so the next back press
	 * navigates normally.
	 */
	private void setImageClose(){
		Intent mIntent = new Intent();
		mIntent.setAction(SET_IMAGE_BY_DEVICE_CLOSE);
		MyApplication.app.sendBroadcast(mIntent);
		isShowImageByDevice = false;
	}

    /**
     * The dialog cannot be cancelled, so the button is the only way out; it hands control to the
     * entry's setPermission, and the chain resumes in onActivityResult.
     */
    public void showDialog(final IntentUtils intentUtil){
		String title = "";
		// size minus receiverNum minus 1 is the count of entries already shown. With 3 entries and
		// receiverNum 2 it is 0, so no number appears; with receiverNum 1 the title shows 1.
		if(intentUtilLists.size()-receiverNum-1 == 0){
			title = "("+getString(R.string.push_important)+")";
		}else {
			title = "("+getString(R.string.push_important)+" " + (intentUtilLists.size()-receiverNum-1) + ")";
		}

        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)+title).setIcon(android.R.drawable.ic_lock_power_off).setCancelable(false).setMessage(getResources().getString(R.string.set_push_permission)).setPositiveButton(R.string.push_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
				intentUtil.setPermission(MainActivity.this);
            }
        }).show();
    }

    /**
     * Stores the user's answer for the current index, true on confirm and false on cancel, then
     * moves to the next lower index. At index 0 the chain ends without storing
     * "isSetAllPermission", so the flags are counted again on the next launch.
     */
    public void showConfirmDialog(){

        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setIcon(android.R.drawable.ic_lock_power_off).setCancelable(false).setMessage(getResources().getString(R.string.confirm_push_permission)).setPositiveButton(R.string.push_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
				session.edit().putBoolean("isSetPermission"+receiverNum,true).commit();
				if(receiverNum>0) {
					receiverNum--;
					showDialog(intentUtilLists.get(receiverNum));
				}
            }
        }).setNegativeButton(R.string.push_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                session.edit().putBoolean("isSetPermission"+receiverNum,false).commit();
				if(receiverNum>0){
					receiverNum--;
					showDialog(intentUtilLists.get(receiverNum));
				}
            }
        }).show();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the permission request code reopens the confirm dialog; every other result is left
		// to the superclass.
		if(requestCode == IntentUtils.REQUEST_SET_PERMISSION){
			showConfirmDialog();
		}
	}

	/**
	 * The version code stays 0 if the package lookup fails. The language selects zh or en, and the
	 * default host in the URL is swapped for the "update_server" preference when one is stored.
	 * Only a 200 response is posted to the handler; other statuses and IOExceptions are dropped,
	 * and the connection manager is shut down in both cases.
	 */
	private void getAPKInfo(){
		DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				PackageManager packageManager = getPackageManager();
				int appVersionCode = 0;
				PackageInfo packInfo = null;
				try {
					packInfo = packageManager.getPackageInfo(getPackageName(), 0);
					appVersionCode = packInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String url;
				if(LanguageTypeUtils.initLanguageActivity(getApplicationContext()) == LanguageTypeUtils.LanguageType.SIMPLIFIED_CHINESE) {
					url = "https://update.vendor.example/api/mgr/userDevice/getAPPUpdateInfo?ApkPlatform=android&ApkId=p6sPro&ApkVersion="+appVersionCode+"&ApkLanguage=zh";
				}else{
					url = "https://update.vendor.example/api/mgr/userDevice/getAPPUpdateInfo?ApkPlatform=android&ApkId=p6sPro&ApkVersion="+appVersionCode+"&ApkLanguage=en";
				}
				url = url.replace("update.vendor.example", session.getString("update_server", "update.vendor.example"));
				HttpGet httpReq = new HttpGet(url);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpClient.execute(httpReq);
					if(httpResponse.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = httpResponse.getEntity();
						String apkInfo = EntityUtils.toString(entity, "UTF-8");
						Message message = Message.obtain();
						message.what = SHOW_UPDATE_DIALOG;
						message.obj = apkInfo;
						handler.sendMessage(message);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				httpClient.getConnectionManager().shutdown();
			}
		});
	}

	/**
	 * When "update_available" equals "1", the new-version flag and version name are stored even if
	 * the prompt is turned off. Otherwise both are cleared. Malformed JSON is caught and leaves
	 * the preferences unchanged.
	 */
	private void showUpdateDialog(String apkInfo) {
		StringBuilder feature = new StringBuilder();
		try {
			JSONObject jsonObject = new JSONObject(apkInfo);
			if(jsonObject.optString("update_available").equals("1")){
				String apk_version = jsonObject.optString("apk_version");
				final String download_url = jsonObject.optString("download_url");
				JSONArray jsonArray = jsonObject.optJSONArray("version_feature");
				// A missing feature array gives a length of 0, so the feature text stays empty.
				int length = jsonArray == null ? 0 : jsonArray.length();
				JSONObject object = null;
				for(int i=0;i<length;i++){
					object = jsonArray.optJSONObject(i);
					// Each feature ends with a newline; for example, features A and B produce
					// "A\nB\n".
					feature.append(object.optString("feature")).append("\n");
				}

				SharedPreferences.Editor editor = session.edit();
				editor.putBoolean("isNewVersion",true);
				editor.putString("versionName",apk_version);
				editor.commit();

				// 跳去升级版本
				boolean isNoPrompt = session.getBoolean("isNoPrompt",false);
				if(!isNoPrompt) {
					final CustomDialog dialog = new CustomDialog(this, R.style.CommonDialogStyle, R.layout.dialog_version_update);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(true);
					dialog.show();
					dialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Uri uri = Uri.parse(download_url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							// The download link opens in whatever app handles ACTION_VIEW for that
							// URI.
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
					cbNoPrompt.setChecked(session.getBoolean("isNoPrompt", false));
					// Tapping the row flips both the stored "isNoPrompt" value and the checkbox,
					// and the value is written at once, whichever button later closes the dialog.
					dialog.findViewById(R.id.ll_no_prompt).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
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
				}
			}else {
				SharedPreferences.Editor editor = session.edit();
				editor.putBoolean("isNewVersion",false);
				editor.putString("versionName","");
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
