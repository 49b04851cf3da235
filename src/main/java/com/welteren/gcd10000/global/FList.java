package com.welteren.gcd10000.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velleno.szw.MyApplication;
import com.velleno.szw.model.ChannelInfo;
import com.velleno.szw.model.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's device list, kept in the app's private preferences so that it survives a restart
 * (key "devices": a JSON array of {"did", "name", "channels", "user", "password"}), and the
 * channels queued for live view.
 */
public class FList {

	private static final String TAG = "FList";
	private static final String PREFS = "FList";
	private static final String KEY_DEVICES = "devices";

	private static FList instance;
	private static boolean deviceMenegment = false;

	private List<DeviceInfo> mDevices = new ArrayList<DeviceInfo>();
	private List<ChannelInfo> mLiveViews = new ArrayList<ChannelInfo>();

	public static synchronized FList getInstance() {
		if (instance == null) {
			instance = new FList();
			instance.load();
		}
		return instance;
	}

	/** True while the live view should show the channels just queued here. */
	public static void setDeviceMenegment(boolean isDeviceMenegment) {
		deviceMenegment = isDeviceMenegment;
	}

	public List<DeviceInfo> list() {
		return mDevices;
	}

	public int size() {
		return mDevices.size();
	}

	public DeviceInfo get(int position) {
		return mDevices.get(position);
	}

	public DeviceInfo getDeviceInfoById(String did) {
		for (DeviceInfo info : mDevices) {
			if (info.getDid().equals(did)) {
				return info;
			}
		}
		return null;
	}

	/** The device with this DID, or null when it is not in the list. */
	public DeviceInfo isDeviceInfo(String did) {
		return getDeviceInfoById(did);
	}

	public boolean isLocalDevice(String did) {
		return getDeviceInfoById(did) != null;
	}

	public void add(DeviceInfo info) {
		mDevices.add(info);
		save();
	}

	public void remove(String did) {
		DeviceInfo info = getDeviceInfoById(did);
		if (info != null) {
			mDevices.remove(info);
			save();
		}
	}

	public void clearLiveViews() {
		mLiveViews.clear();
	}

	public void addLiveViewData(ChannelInfo info) {
		mLiveViews.add(info);
	}

	public List<ChannelInfo> getLiveViews() {
		return mLiveViews;
	}

	/** Writes the device list; call it after changing a device's saved values. */
	public void save() {
		JSONArray array = new JSONArray();
		try {
			for (DeviceInfo info : mDevices) {
				JSONObject json = new JSONObject();
				json.put("did", info.getDid());
				json.put("name", info.getNickName());
				json.put("channels", info.getChannelSize());
				json.put("user", info.getUserName());
				json.put("password", info.getPassword());
				array.put(json);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		getPreferences().edit().putString(KEY_DEVICES, array.toString()).commit();
	}

	private void load() {
		try {
			JSONArray array = new JSONArray(getPreferences().getString(KEY_DEVICES, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				mDevices.add(new DeviceInfo(json.getString("did"), json.optString("name"),
						json.optInt("channels"), json.optString("user"), json.optString("password")));
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	private SharedPreferences getPreferences() {
		return MyApplication.app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
