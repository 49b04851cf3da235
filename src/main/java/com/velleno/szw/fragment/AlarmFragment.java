/*
 * Shows stored alarm records as one list row per device id, each with an unread-count badge.
 * getListViewData reads the account's alarm text file, parses each line into an AlarmInfo, and
 * fills both list and didList; MyAdapter draws its rows from didList. initMsgMap must run after
 * that read, because it seeds each badge count from the SharedPreferences key "alarm_msg" + did.
 * Deleting (by long click or the delete bar), pull-to-refresh and the update broadcast each reread
 * the file and then call notifyDataSetChanged. Tapping a row clears its count and opens
 * AlarmDidActivity for a result that can move the menu to another item.
 */
package com.velleno.szw.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.global.FList;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velleno.szw.R;
import com.velleno.szw.activity.AlarmDidActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.activity.SubDeviceActivity;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.util.FileOperation;
import com.velleno.szw.util.NetConnUtil;
import com.velleno.szw.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 报警管理
 */
public class AlarmFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, XListView.IXListViewListener {

	public static int year = 2017;
	public static int month = 9;
	public static int day = 1;
	public static int hour = 13;
	public static int minute = 50;
	public static int sec = 0;
	public static String did = "BZWYZN-023604-MLMPR";
	public static int channel = 0;
	public static boolean isPush = false;

	private SlidingMenu mSlidingMenu;
	private ImageView ivLeft, ivRight;
	private TextView tvTitle;
	private Button btnSub,btnSelectAll,btnDelete;
	private XListView mLv;
	private MyAdapter adapter;
	private List<AlarmInfo> list = new ArrayList<AlarmInfo>();
	/**
	 * Counts finished pull-to-refresh runs, so that every third run shows the fixed
	 * push_alarm_most text instead of a timestamp.
	 */
	private int showTip = 0;
	private LinearLayout layoutNoData,layoutLv,layoutDelete;
	/**
	 * isEdit true means the list is not in selection mode, and false means it is. isEditAll true
	 * means the next select-all press checks every index, and false means it unchecks them.
	 */
	private boolean isEdit = true,isEditAll=true;
	private SharedPreferences session;

	/**
	 * Sent to handler 1200 ms after a refresh starts, to end the pull-down animation.
	 */
	private static final int UPDATE_PULL_DOWN = 1004;
	/**
	 * Request code for AlarmDidActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_ALARM_VIEW = 1005;

	private NetConnUtil netConn = null;
	
	/**
	 * Distinct device ids in the order they first appear in the file; each entry is one adapter
	 * row.
	 */
	private List<String> didList = new ArrayList<String>();
	
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_alarm, container, false);
		ivLeft = (ImageView) v.findViewById(R.id.iv_left_back);
		ivRight = (ImageView) v.findViewById(R.id.iv_right_back);
		ivRight.setVisibility(View.GONE);
		tvTitle = (TextView) v.findViewById(R.id.tv_top_title);

		btnSub = (Button) v.findViewById(R.id.frag_alarm_sub);
		mLv = (XListView) v.findViewById(R.id.frag_push_xlv);

		layoutNoData = (LinearLayout) v.findViewById(R.id.frag_alarm_nodata_layout);
		layoutLv = (LinearLayout) v.findViewById(R.id.frag_alarm_lv_layout);
		layoutDelete = (LinearLayout) v.findViewById(R.id.frag_alarm_delete_layout);
		btnSelectAll = (Button) v.findViewById(R.id.frag_alarm_select_all);
		btnDelete = (Button) v.findViewById(R.id.frag_alarm_select_delete);

		return v;
	}

	@Override
	protected void initData() {
		// The receiver is registered before the adapter exists, which is why onReceive checks
		// adapter for null; onDestroy unregisters it.
		regFilter();
		session = PreferenceManager.getDefaultSharedPreferences(mActivity);
		netConn = new NetConnUtil(getActivity());
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		btnSub.setOnClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnDelete.setOnClickListener(this);

		ivLeft.setBackgroundResource(R.drawable.top_menu_left_selector);
		ivRight.setBackgroundResource(R.drawable.images_edit_selector);
		tvTitle.setText(getString(R.string.push_alarm));
		tvTitle.setOnClickListener(this);

		// The host activity must be a MainActivity, or this cast throws.
		mSlidingMenu = ((MainActivity) mActivity).getmSlidingMenu();

		mLv.setPullRefreshEnable(true);
		mLv.setPullLoadEnable(false);
		mLv.setAutoLoadEnable(false);
		mLv.setXListViewListener(this);
		mLv.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));

		// Order matters: didList must be filled before initMsgMap iterates it, and adapter must
		// exist because initMsgMap writes into adapter.didMsgMap.
		getListViewData();
		adapter = new MyAdapter(getActivity());
		initMsgMap();
		mLv.setAdapter(adapter);

		mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(getActivity())
						.setMessage(getText(R.string.sure_to_delete))
						.setTitle(getText(R.string.tips_warning))
						.setPositiveButton(getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// The alarm file is per account: AlarmFile + the stored "account"
								// value + ".txt". A record's ID followed by "&" is the key handed
								// to delete2File2. The row is a device: all of its records go.
								// The clicked position is one past the row's index in didList.
								for (AlarmInfo alarm : list) {
									if (alarm.did.equals(didList.get(position - 1))) {
										FileOperation.delete2File2(
												getActivity(),
												FileOperation.AlarmFile
														+ PreferenceManager
														.getDefaultSharedPreferences(mActivity)
														.getString(
																"account",
																"local")
														+ ".txt", alarm.ID + "&");
									}
								}
								getListViewData();
								adapter.notifyDataSetChanged();
								dialog.dismiss();
							}
						})
						.setNegativeButton(
								getText(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create().show();
				// Returning false leaves the long press unconsumed by this listener.
				return false;
			}

		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left_back:
			// menu
			if (mSlidingMenu.isSecondaryMenuShowing()) {
				mSlidingMenu.showContent();
			} else {
				mSlidingMenu.showSecondaryMenu();
			}
			break;
		case R.id.iv_right_back:
			// Leaving selection mode: clear each record's editMode flag, drop all checked indices,
			// and restore the edit icon and the subscribe button.
			if(!isEdit){
				for(int i=0;i<list.size();i++){
					list.get(i).editMode = false;
				}
				adapter.notifyDataSetChanged();
				isEdit = true;
				adapter.deleteMap.clear();
				ivRight.setBackgroundResource(R.drawable.images_edit_selector);
				layoutDelete.setVisibility(View.GONE);
				btnSub.setVisibility(View.VISIBLE);
			}else{
				// Entering selection mode: flag every record, then show the delete bar in place of
				// the subscribe button.
				for(int i=0;i<list.size();i++){
					list.get(i).editMode = true;
				}
				adapter.notifyDataSetChanged();
				isEdit = false;
				ivRight.setBackgroundResource(R.drawable.image_cancel);
				layoutDelete.setVisibility(View.VISIBLE);
				btnSub.setVisibility(View.GONE);
			}
			break;
		case R.id.frag_alarm_sub:
			startActivity(new Intent(getActivity(),SubDeviceActivity.class));
			break;
		case R.id.frag_alarm_select_all:
			// Toggles all checks at once. With 3 records, the first press stores keys 0, 1 and 2
			// as true; the next press stores them as false.
			if(isEditAll){
				for(int i=0;i<list.size();i++){
					adapter.deleteMap.put(i, true);
				}
				isEditAll = false;
			}else{
				for(int i=0;i<list.size();i++){
					adapter.deleteMap.put(i, false);
				}
				isEditAll = true;
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.frag_alarm_select_delete:
			new AlertDialog.Builder(getActivity())
					.setMessage(getText(R.string.sure_to_delete))
					.setTitle(getText(R.string.tips_warning))
					.setPositiveButton(getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Only keys whose value is true are deleted. Each one is
									// looked up as an index into list and removed from the account
									// file by its ID followed by "&".
									Iterator<Integer> iter=adapter.deleteMap.keySet().iterator();
									while(iter.hasNext()){
										Integer i=iter.next();
										if(adapter.deleteMap.get(i)){
											String id=list.get(i).ID;
											FileOperation.delete2File2(
													getActivity(),
													FileOperation.AlarmFile
															+ PreferenceManager
															.getDefaultSharedPreferences(mActivity)
															.getString(
																	"account",
																	"local")
															+ ".txt", id
															+ "&");
										}
									}
									// After rereading, the map is rebuilt with one false entry per
									// new list index, so no stale index stays checked.
									getListViewData();
									adapter.deleteMap.clear();
									for(int i=0;i<list.size();i++){
										adapter.deleteMap.put(i, false);
									}
									adapter.notifyDataSetChanged();
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							getText(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ALARM_VIEW:
			// Both branches act only when a fragment tagged "MENU" exists. Code 101 asks it for
			// the play item and stores "NONE" under favo_name; code 102 asks for the playback
			// item.
			if(resultCode == 101){
				MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
				if(menuFragment!=null){
					menuFragment.jump2PlayItem();
					session.edit().putString("favo_name", "NONE").commit();
				}
			}else if(resultCode == 102){
				MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
				if(menuFragment!=null){
					menuFragment.jump2PlayBackItem();
				}
			}
			break;
		}
	}

	/**
	 * One line of the alarm file, made of five "&"-separated fields: ID, display time,
	 * request-format time, did and channel.
	 */
	class AlarmInfo {
		public String ID;// 记录id
		public String show;// 显示时间
		public String time;// 接口格式需要的时间
		public String did;
		public String channel;
		public boolean editMode;

		public AlarmInfo(String s) {
			String[] arr = s.split("&");
			// Any other field count leaves every field null. For example, "a&b&c&d&" splits into 4
			// parts because trailing empty strings are dropped, so that line is rejected later.
			if (arr.length == 5) {
				ID = arr[0];
				show = arr[1];
				time = arr[2];
				did = arr[3];
				channel = arr[4];
			}
			// Records built while selection mode is on start flagged, matching the records already
			// in the list.
			if(!isEdit){
				editMode = true;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			mActivity.unregisterReceiver(receiver);
	}

	@Override
	public void onRefresh() {
		// Checked indices are dropped before the reread, because indices from the old list would
		// point at different records.
		adapter.deleteMap.clear();
		getListViewData();
		if(!isEdit){
			isEditAll = true;
		}
		adapter.notifyDataSetChanged();
		// The refresh itself is synchronous; the delay only keeps the pull-down header visible for
		// 1200 ms before the handler closes it.
		handler.sendEmptyMessageDelayed(UPDATE_PULL_DOWN, 1200);
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Rebuilds the record list and didList with each distinct did, in file order. Only lines that
	 * parsed into all five fields count, and a did appearing on several lines is listed once.
	 */
	private void getListViewData() {
		list.clear();
		didList.clear();
		String line = FileOperation.readFromFile(
				getActivity(),
				FileOperation.AlarmFile
						+ PreferenceManager
								.getDefaultSharedPreferences(mActivity)
								.getString("account", "local") + ".txt");
		// An empty file text splits into a single empty line, which fails the five-field check, so
		// both lists stay empty.
		String[] array = line.split("\n");
		for (int i = 0; i < array.length; i++) {
			AlarmInfo alarm=new AlarmInfo(array[i]);
			if (alarm.ID != null && alarm.time != null && alarm.show != null
					&& alarm.did != null && alarm.channel != null) {
				list.add(alarm);
				// Keeps the first-seen order, so a device's row position follows its earliest
				// record in the file.
				if(!didList.contains(alarm.did)){
					didList.add(alarm.did);
				}
			}

		}
	}

	/**
	 * Rows are device ids, not records. deleteMap holds checked states keyed by record index, and
	 * didMsgMap holds badge counts keyed by did.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Map<Integer,Boolean> deleteMap = new HashMap<Integer,Boolean>();
		private Map<String,Integer> didMsgMap = new HashMap<String,Integer>();

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return didList.size();
		}

		@Override
		public Object getItem(int position) {
			return didList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			String did=didList.get(position);
			// The nickname is set only when FList knows the device; otherwise tvDev is left
			// unchanged.
			final DeviceInfo dev = FList.getInstance().getDeviceInfoById(did);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_listview_alarm_dev, null);
				holder.tvDev = (TextView) convertView.findViewById(R.id.item_alarm_dev);
				holder.tvDid = (TextView) convertView.findViewById(R.id.item_alarm_dev_did);
				holder.tvMsg = (TextView) convertView.findViewById(R.id.item_alarm_msg);
				holder.layoutDid = (LinearLayout) convertView.findViewById(R.id.item_alarm_did_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvDid.setText(did);
			if(dev!=null){
				holder.tvDev.setText(dev.getNickName());
			}
			// A new listener is set on every bind so that it captures this row's did, even when
			// the view is recycled.
			holder.layoutDid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stored count and the in-memory count are both cleared before leaving, so
					// the badge is hidden when the user comes back.
					session.edit().remove("alarm_msg" + did).commit();
					adapter.didMsgMap.put(did,0);
					adapter.notifyDataSetChanged();
					Intent intent=new Intent(mActivity, AlarmDidActivity.class);
					intent.putExtra("alarm_did",did);
					startActivityForResult(intent, REQUEST_ALARM_VIEW);
				}
			});

			if(didMsgMap.get(did)!=null){
				int count=didMsgMap.get(did).intValue();
				// Badge rules: a count above 99 shows "99+" (150 gives "99+"), 1 to 99 shows the
				// number (7 gives "7"), and zero, a negative count or a missing entry hides the
				// badge.
				if(count>99){
					holder.tvMsg.setVisibility(View.VISIBLE);
					holder.tvMsg.setText("99+");
				}else if(count>0){
					holder.tvMsg.setVisibility(View.VISIBLE);
					holder.tvMsg.setText(""+count);
				}else if(count<=0){
					holder.tvMsg.setVisibility(View.GONE);
				}
			}else{
				holder.tvMsg.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			TextView tvDev,tvDid,tvMsg;
			LinearLayout layoutDid;
		}

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
	}

	/**
	 * Runs on the main thread. On UPDATE_PULL_DOWN it closes the refresh and load-more headers.
	 * showTip goes 1, 2, 3; at 3 the header shows push_alarm_most and the counter resets to 0.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_PULL_DOWN:
				mLv.stopRefresh();
				mLv.stopLoadMore();
				showTip += 1;
				if (showTip % 3 == 0) {
					mLv.setRefreshTime(getString(R.string.push_alarm_most));
					showTip = 0;
				} else {
					mLv.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
				}
				break;
			default:
				break;
			}

		}
	};

	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainActivity.SEND_UPDATE_ALARM_MSG);
		mActivity.registerReceiver(receiver, filter);
	}

	/**
	 * On SEND_UPDATE_ALARM_MSG with a non-empty alarm_did, it reads that device's stored count and
	 * rereads the file, since the device may be new. It then records the count so that device's
	 * badge updates.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MainActivity.SEND_UPDATE_ALARM_MSG)) {
				String did= intent.getStringExtra("alarm_did");
				if (did!=null&&did.length()>0) {
					int count = session.getInt("alarm_msg" +did, 0);
					if (adapter != null) {
						getListViewData();
						adapter.didMsgMap.put(did,count);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Loads the persisted unread count of each device in didList, defaulting to 0 when none is
	 * stored.
	 */
	private void initMsgMap(){
		for(int i=0;i<didList.size();i++){
			int count=session.getInt("alarm_msg"+didList.get(i),0);
			adapter.didMsgMap.put(didList.get(i),count);
		}
	}
}
