/*
 * initData wires up the header, the list and one receiver for three actions, then starts a status
 * refresh. A refresh puts each device's DID in mPending and asks the SDK for its status. A status
 * reply marks the device; an online device also gets its login and an info request, so it leaves
 * mPending only when the info reply comes. Each answer, deletion or empty refresh goes through
 * answered, which redraws the list. Once mPending is empty and AddMoreChannelActivity has asked,
 * answered sends RET_UPDATE_ALLDEVICE_STATUS_SUCCESS. A device added from the dialog or from
 * DeviceLanSearchActivity joins the same pending scheme.
 */
package com.velleno.szw.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.AddMoreChannelActivity;
import com.velleno.szw.activity.DeviceLanSearchActivity;
import com.velleno.szw.activity.DeviceSDCardActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.util.DoubleClickAble;
import com.velleno.szw.util.ToastUtil;
import com.velleno.szw.view.CustomDialog;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The device list: name, DID and online state of each device in FList. Devices are added by DID,
 * name and the camera's login, or from the LAN search, and deleted; each one's SD card screen
 * opens from its row. The statuses are refreshed at start, for a new device and when
 * AddMoreChannelActivity asks; an online device is handed its login (a direct device's HTTP
 * requests use it) and its channel count comes from its info reply.
 */
public class DeviceFragment extends BaseFragment implements OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Must equal the actions MyApplication builds for the status and device info callbacks, or no
	 * reply reaches the receiver.
	 */
	private static final String STATUS = "com.welteren.gcd10000.V_RET_GET_DEVICE_STATUS";
	private static final String DEVICE_INFO = "com.welteren.gcd10000.RET_DEVICE_INFO";
	/**
	 * Request code that marks the LAN search result in onActivityResult.
	 */
	private static final int REQUEST_LAN_SEARCH = 12;

	private ImageView mLeftBtn, mRightBtn;
	private TextView mTitle;
	private ListView mLv;
	private DeviceAdapter mAdapter;
	/** DIDs whose status, or when online whose info, has not come back since the last refresh. */
	private Set<String> mPending = new HashSet<String>();
	/** True while AddMoreChannelActivity waits for the refresh to end. */
	private boolean mSendStatus = false;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device, container, false);
		mLeftBtn = (ImageView) view.findViewById(R.id.iv_left_back);
		mRightBtn = (ImageView) view.findViewById(R.id.iv_right_back);
		mTitle = (TextView) view.findViewById(R.id.tv_top_title);
		mLv = (ListView) view.findViewById(R.id.frag_device_lv);
		return view;
	}

	@Override
	protected void initData() {
		mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
		mRightBtn.setBackgroundResource(R.drawable.device_add_selector);
		mTitle.setText(getString(R.string.menu_device));
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mAdapter = new DeviceAdapter();
		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(this);

		IntentFilter filter = new IntentFilter();
		// AddMoreChannelActivity's request to refresh arrives on the same receiver as the SDK
		// replies.
		filter.addAction(AddMoreChannelActivity.UPDATE_ALLDEVICE_STATUS_SUCCESS);
		filter.addAction(STATUS);
		filter.addAction(DEVICE_INFO);
		mActivity.registerReceiver(receiver, filter);
		// false: no one awaits this first refresh, so its end sends nothing unless a waiting
		// request joins it.
		refreshStatus(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered in onDestroy, matching the registration in initData.
		mActivity.unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		if (DoubleClickAble.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_left_back:
			((MainActivity) mActivity).toggleStatus();
			break;
		case R.id.iv_right_back:
			showAddDialog();
			break;
		}
	}

	private void showAddDialog() {
		final CustomDialog addDialog = new CustomDialog(mActivity, R.style.CommonDialogStyle, R.layout.dialog_device_add);
		addDialog.setCanceledOnTouchOutside(true);
		addDialog.show();
		final EditText etDid = (EditText) addDialog.findViewById(R.id.dialog_device_add_did);
		final EditText etName = (EditText) addDialog.findViewById(R.id.dialog_device_add_name);
		final EditText etUser = (EditText) addDialog.findViewById(R.id.dialog_device_add_user);
		final EditText etPassword = (EditText) addDialog.findViewById(R.id.dialog_device_add_password);
		addDialog.findViewById(R.id.dialog_device_add_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addDialog.dismiss();
			}
		});
		addDialog.findViewById(R.id.dialog_device_add_lan).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addDialog.dismiss();
				startActivityForResult(new Intent(mActivity, DeviceLanSearchActivity.class), REQUEST_LAN_SEARCH);
			}
		});
		addDialog.findViewById(R.id.dialog_device_add_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The DID and the name are trimmed; the password is not.
				String did = etDid.getText().toString().trim();
				// an empty DID closes nothing, as an empty favourite name does
				if (did.length() != 0 && addDevice(did, etName.getText().toString().trim(),
						etUser.getText().toString().trim(), etPassword.getText().toString())) {
					addDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed search with data adds a device; a cancelled one does nothing.
		if (requestCode == REQUEST_LAN_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
			// The search gives no name or login, so the device is named by its DID and gets an
			// empty login.
			addDevice(data.getStringExtra(DeviceLanSearchActivity.DID), "", "", "");
		}
	}

	/** Adds the device, named by its DID when no name is given, and checks its status. */
	private boolean addDevice(String did, String name, String user, String password) {
		// A DID already in FList is refused and returns false, which keeps the add dialog open.
		if (FList.getInstance().isLocalDevice(did)) {
			ToastUtil.showToast(mActivity, getString(R.string.dev_has_been_exist));
			return false;
		}
		FList.getInstance().add(new DeviceInfo(did, name.length() == 0 ? did : name, 0, user, password));
		mAdapter.notifyDataSetChanged();
		// Added to mPending before the request, so the done broadcast of a running refresh also
		// waits for this device.
		mPending.add(did);
		DevicesManage.getInstance().checkStatus(did);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final DeviceInfo dev = FList.getInstance().get(position);
		new AlertDialog.Builder(mActivity).setTitle(dev.getNickName())
				.setItems(new String[] { getString(R.string.sdcard), getString(R.string.delete) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the item index: 0 opens the SD card screen and 1 asks
								// to delete.
								if (which == 1) {
									confirmDelete(dev);
								} else {
									// The position is captured from the tapped row;
									// DeviceSDCardActivity uses it to pick the device from FList.
									startActivity(new Intent(mActivity, DeviceSDCardActivity.class)
											.putExtra(DeviceSDCardActivity.POSITION, position));
								}
							}
						}).show();
	}

	private void confirmDelete(final DeviceInfo dev) {
		new AlertDialog.Builder(mActivity).setTitle(getString(R.string.sure_to_delete))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The session is closed before the device leaves FList. answered then
						// drops it from mPending, so a refresh does not wait for a device that is
						// gone.
						DevicesManage.getInstance().disconnectDevice(dev.getDid());
						FList.getInstance().remove(dev.getDid());
						answered(dev.getDid());
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/** Asks every device for its status; isSendStatus: AddMoreChannelActivity waits for the end. */
	private void refreshStatus(boolean isSendStatus) {
		// OR-ing keeps an earlier waiting request: a later refresh with false does not cancel the
		// done broadcast that AddMoreChannelActivity still expects.
		mSendStatus |= isSendStatus;
		for (DeviceInfo dev : FList.getInstance().list()) {
			mPending.add(dev.getDid());
			DevicesManage.getInstance().checkStatus(dev.getDid());
		}
		// answered(null) removes nothing but redraws and checks for the end. With an empty FList
		// and isSendStatus true, the done broadcast is sent at once.
		answered(null);
	}

	private void answered(String did) {
		mPending.remove(did);
		mAdapter.notifyDataSetChanged();
		// Worked case: a refresh starts with devices A and B. B replies offline and leaves
		// mPending; A replies online and stays until its info reply. mPending is then empty, so
		// the broadcast goes out once and mSendStatus is reset.
		if (mPending.isEmpty() && mSendStatus) {
			mSendStatus = false;
			mActivity.sendBroadcast(new Intent(AddMoreChannelActivity.RET_UPDATE_ALLDEVICE_STATUS_SUCCESS));
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AddMoreChannelActivity.UPDATE_ALLDEVICE_STATUS_SUCCESS.equals(intent.getAction())) {
				refreshStatus(intent.getBooleanExtra("isSendStatus", false));
				return;
			}
			String did = intent.getStringExtra("deviceId");
			DeviceInfo dev = FList.getInstance().getDeviceInfoById(did);
			// Replies for a DID no longer in FList, such as a deleted device, are dropped without
			// touching mPending.
			if (dev == null) {
				return;
			}
			if (STATUS.equals(intent.getAction())) {
				// 0: the session to the device is up
				boolean online = intent.getIntExtra("result", -1) == 0;
				// A missing result reads as -1 and counts as offline; status 1 is what the list
				// shows as online.
				dev.setStatus(online ? 1 : 0);
				if (online) {
					// The login goes to the device first, then its info is requested. The early
					// return keeps the DID pending until that info reply arrives.
					DevicesManage.getInstance().verification(did, dev.getUserName(), dev.getPassword());
					DevicesManage.getInstance().getDeviceInfo(did);
					mAdapter.notifyDataSetChanged();
					return;
				}
			} else {
				try {
					dev.setChannelSize(new JSONObject(intent.getStringExtra("result")).getInt("channel_count"));
					// Saved only when the count was parsed.
					FList.getInstance().save();
				} catch (JSONException e) {
					// no channel count in the reply: the old one stays
				}
			}
			// Reached for an offline status and for every info reply, parsed or not, so each of
			// these ends the device's wait.
			answered(did);
		}
	};

	private class DeviceAdapter extends BaseAdapter {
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
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_listview_device, parent, false);
			}
			DeviceInfo dev = FList.getInstance().get(position);
			((TextView) convertView.findViewById(R.id.item_device_name)).setText(dev.getNickName());
			((TextView) convertView.findViewById(R.id.item_device_did)).setText(dev.getDid());
			TextView tvStatus = (TextView) convertView.findViewById(R.id.item_device_status);
			tvStatus.setText(getString(dev.getStatus() == 1 ? R.string.dev_status_online : R.string.dev_status_offline));
			tvStatus.setTextColor(dev.getStatus() == 1 ? 0xFF43A047 : 0xFF9E9E9E);
			return convertView;
		}
	}
}
