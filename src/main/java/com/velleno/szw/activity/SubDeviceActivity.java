/*
 * The list comes straight from FList, and each row's switch is drawn from the saved preference.
 * Turning a switch calls subscribe, which sends the request and notes the wanted state in
 * askedMap. When the MESSAGE reply for that device arrives, the receiver takes the note away,
 * saves it only on "ok", and redraws so every switch shows the saved state again.
 */
package com.velleno.szw.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.util.ToastUtil;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The alarm push subscription: each device with a switch that turns its alarm push on or off
 * (DevicesManage.message). The camera's reply comes back as MyApplication's MESSAGE broadcast and
 * is shown; the switch keeps the state the camera accepted ("push_sub" + did).
 */
public class SubDeviceActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The action MyApplication uses for the SDK's message callback.
	 */
	private static final String ACTION_MESSAGE = "com.welteren.gcd10000.MESSAGE";

	private SharedPreferences session;
	private ListView mLv;
	private MyAdapter adapter;
	/** The state asked of each device whose reply is awaited. */
	private Map<String, Boolean> askedMap = new HashMap<String, Boolean>();

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_sub_device);
	}

	@Override
	public void setUpView() {
		((TextView) findViewById(R.id.tv_top_title)).setText(R.string.push_subscribe);
		mLv = (ListView) findViewById(R.id.sub_device_lv);
	}

	@Override
	public void setUpListeners() {
		// Read here, before the adapter is set, because getView reads the saved states from it.
		session = PreferenceManager.getDefaultSharedPreferences(this);
		findViewById(R.id.iv_left_back).setBackgroundResource(R.drawable.top_back_left_selector);
		findViewById(R.id.iv_left_back).setOnClickListener(this);
		adapter = new MyAdapter(this);
		mLv.setAdapter(adapter);
		// Registered for the screen's whole life and removed in onDestroy.
		registerReceiver(receiver, new IntentFilter(ACTION_MESSAGE));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	/**
	 * Sends on as "1" and off as "0", together with the fixed arguments "all" and "all" and the
	 * current local time formatted as yyyyMMdd HHmmss.
	 */
	private void subscribe(String did, boolean on) {
		String time = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
		// A negative return means the request did not go out. Nothing is awaited, and the redraw
		// sets the switch back to its saved state.
		if (DevicesManage.getInstance().message(did, "all", "all", on ? "1" : "0", time) < 0) {
			ToastUtil.showToast(this, getString(R.string.deviceoffline));
			adapter.notifyDataSetChanged();
		} else {
			// A second toggle before the reply overwrites the wanted state, so the one reply is
			// taken as the answer to the latest request.
			askedMap.put(did, on);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String did = intent.getStringExtra("deviceId");
			// remove ends the wait for this device. A null result means this screen did not ask
			// for the reply, so it is ignored.
			Boolean asked = askedMap.remove(did);
			if (asked == null) {
				return;
			}
			String result = intent.getStringExtra("result");
			// Only an "ok" result stores the wanted state; any other reply leaves the old one in
			// place.
			if ("ok".equals(result)) {
				session.edit().putBoolean("push_sub" + did, asked).commit();
			}
			// The redraw resets each switch from the preferences, so a refused change flips back.
			adapter.notifyDataSetChanged();
			DeviceInfo dev = FList.getInstance().getDeviceInfoById(did);
			// The toast shows the device's nickname, or its DID when FList no longer has it,
			// together with the raw result.
			ToastUtil.showToast(SubDeviceActivity.this,
					getString(R.string.push_sub_reply, dev != null ? dev.getNickName() : did, result));
		}
	};

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return FList.getInstance().size();
		}

		@Override
		public Object getItem(int position) {
			return FList.getInstance().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_sub_device, parent, false);
			}
			final String did = FList.getInstance().get(position).getDid();
			((TextView) convertView.findViewById(R.id.item_sub_name)).setText(FList.getInstance().get(position).getNickName());
			((TextView) convertView.findViewById(R.id.item_sub_did)).setText(did);
			Switch sw = (Switch) convertView.findViewById(R.id.item_sub_switch);
			// The listener is cleared before setChecked because a recycled row still holds the
			// previous device's listener. Left in place, it would send a subscribe for that other
			// device.
			sw.setOnCheckedChangeListener(null);
			sw.setChecked(session.getBoolean("push_sub" + did, false));
			sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					subscribe(did, isChecked);
				}
			});
			return convertView;
		}
	}
}
