/*
 * Keeps a fixed list of settings screens, each an explicit component intent. A caller checks which
 * of them the phone has installed with isIntentAvailable, then opens that one with setPermission
 * and gets the result back under REQUEST_SET_PERMISSION.
 */
package com.velleno.szw.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velleno.szw.MyApplication;

import java.util.Arrays;
import java.util.List;

/**
 * A phone maker's settings screen where the user lets this app start in the background and show
 * its notifications, so that alarm pushes reach it.
 */
public class IntentUtils
{
	/**
	 * The caller's onActivityResult uses this request code to tell the return from one of these
	 * screens.
	 */
	public static final int REQUEST_SET_PERMISSION = 0x1111;

	/**
	 * Each entry names one package and one activity, and two entries share a package with
	 * different activities.
	 */
	public static final List<IntentUtils> IntentLists = Arrays.asList(
			new IntentUtils("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
			new IntentUtils("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
			new IntentUtils("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
			new IntentUtils("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
			new IntentUtils("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
			new IntentUtils("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
			new IntentUtils("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));

	private final Intent mIntent;

	private IntentUtils(String packageName, String className)
	{
		mIntent = new Intent().setComponent(new ComponentName(packageName, className));
	}

	public boolean isIntentAvailable()
	{
		// Any activity that resolves this explicit intent means the screen exists on this phone.
		// An empty result means it is absent.
		return !MyApplication.app.getPackageManager().queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public void setPermission(Activity activity)
	{
		// Starting an intent that resolves to nothing throws ActivityNotFoundException, so check
		// isIntentAvailable first.
		activity.startActivityForResult(mIntent, REQUEST_SET_PERMISSION);
	}
}
