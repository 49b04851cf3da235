/*
 * Shows the alarm records saved for one device and lets the user view, select and delete them.
 * Records come from a per-account text file as lines of "&"-separated fields; getListViewData
 * keeps only those whose device id equals the static did, and MyAdapter renders them. In normal
 * mode, tapping a row's icon opens a dialog for live view or playback. In edit mode, icon taps
 * mark rows in the adapter's deleteMap, keyed by index in list. Both exits fill shared FList data
 * or this class's static fields, then finish with result code 101 or 102.
 */
package com.velleno.szw.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.global.FList;
import com.velleno.szw.R;
import com.velleno.szw.model.ChannelInfo;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.util.DimensionConvert;
import com.velleno.szw.util.FileOperation;
import com.velleno.szw.util.NetConnUtil;
import com.velleno.szw.util.ToastUtil;
import com.velleno.szw.view.CustomDialog;
import com.velleno.szw.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlarmDidActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener{
	/**
	 * switchBackView overwrites these static fields with the parsed alarm time before finishing
	 * with result 102.
	 */
	public static int year = 2017,month = 9,day = 1,hour = 13,minute = 50,sec = 0;
	/**
	 * setUpListeners replaces this with the "alarm_did" extra; switchBackView rewrites it with the
	 * chosen alarm's device.
	 */
	public static String did = "DEVICE-000000-XXXXX";
	public static int channel = 0;	
	public static boolean isPush = false;
	
	private List<AlarmInfo> list = new ArrayList<AlarmInfo>();
	private MyAdapter adapter;
	private LinearLayout layoutNoData,layoutLv,layoutDelete;
	private Button btnSub,btnSelectAll,btnDelete;
	private XListView mLv;
	private int showTip = 0;
	/**
	 * Inverted flag: true means normal mode and false means edit mode; AlarmInfo reads it so
	 * records rebuilt while editing start with checkboxes shown.
	 */
	private boolean isEdit = true;
	/**
	 * True when the next "select all" press should check every row; false when it should uncheck
	 * them.
	 */
	private boolean isEditAll = true;
	private ImageView ivLeft,ivRight;
	private TextView tvTitle;
	
	private final static int UPDATE_PULL_DOWN = 1004;
	
	private NetConnUtil netConn = null;
	
	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_alarm);
	}

	@Override
	public void setUpView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left_back);
		ivRight = (ImageView) findViewById(R.id.iv_right_back);
		tvTitle = (TextView) findViewById(R.id.tv_top_title);
		btnSub = (Button) findViewById(R.id.frag_alarm_sub);
		btnSub.setVisibility(View.GONE);	
		mLv = (XListView) findViewById(R.id.frag_push_xlv);
		layoutNoData = (LinearLayout) findViewById(R.id.frag_alarm_nodata_layout);
		layoutLv = (LinearLayout) findViewById(R.id.frag_alarm_lv_layout);
		layoutDelete = (LinearLayout) findViewById(R.id.frag_alarm_delete_layout);
		btnSelectAll = (Button) findViewById(R.id.frag_alarm_select_all);
		btnDelete = (Button) findViewById(R.id.frag_alarm_select_delete);
	}

	@Override
	public void setUpListeners() {
		// Must be set before getListViewData runs below, because that method filters records
		// against this id.
		did = getIntent().getStringExtra("alarm_did");
		netConn = new NetConnUtil(this);
		
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		btnSub.setOnClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		ivLeft.setBackgroundResource(R.drawable.top_back_left_selector);
		ivRight.setBackgroundResource(R.drawable.images_edit_selector);
		tvTitle.setText(getString(R.string.push_alarm));
		
		tvTitle.setOnClickListener(this);
		
		mLv.setPullRefreshEnable(true);
		mLv.setPullLoadEnable(false);
		mLv.setAutoLoadEnable(false);
		mLv.setXListViewListener(this);	
		// Seeds the pull header's timestamp; the handler updates it after each refresh.
		mLv.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
		
		// Fills list before the adapter is created, since the adapter reads list directly.
		getListViewData();
		
		adapter = new MyAdapter(this);
		mLv.setAdapter(adapter);
		mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long lid) {
				new AlertDialog.Builder(AlarmDidActivity.this).setMessage(getText(R.string.sure_to_delete))
						.setTitle(getText(R.string.tips_warning))
						.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The record's index in list is taken as position minus one. The
								// ID plus the "&" separator is passed for the same account file
								// getListViewData reads; the account comes from default
								// preferences, falling back to "local".
								FileOperation.delete2File2(AlarmDidActivity.this,FileOperation.AlarmFile+PreferenceManager.getDefaultSharedPreferences(AlarmDidActivity.this).getString("account", "local")+".txt",list.get(position-1).ID+"&");
								list.remove(position - 1);
								// Checks below the removed row move up with their rows.
								Map<Integer, Boolean> shifted = new HashMap<>();
								for (Integer i : adapter.deleteMap.keySet()) {
									if (i != position - 1) {
										shifted.put(i < position - 1 ? i : i - 1, adapter.deleteMap.get(i));
									}
								}
								adapter.deleteMap.clear();
								adapter.deleteMap.putAll(shifted);
								adapter.notifyDataSetChanged();
								dialog.dismiss();
							}
						}).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();

				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left_back:
			finish();
			break;
		case R.id.iv_right_back:			
			// Leaving edit mode hides checkboxes and clears every selection, so a later edit
			// session starts unchecked.
			if(!isEdit){
				for(int i = 0;i<list.size();i++){
					list.get(i).editMode = false;
				}
				adapter.notifyDataSetChanged();
				isEdit = true;	
				adapter.deleteMap.clear();
				isEditAll = true;
				ivRight.setBackgroundResource(R.drawable.images_edit_selector);
				layoutDelete.setVisibility(View.GONE);
			}else{			
				for(int i = 0;i<list.size();i++){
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
			startActivity(new Intent(AlarmDidActivity.this, SubDeviceActivity.class));		
			break;
		case R.id.frag_alarm_select_all:
			if(isEditAll){
				for(int i = 0;i<list.size();i++){
					// Marks indexes 0 to size-1; getView reads these entries to show each checkbox
					// as selected.
					adapter.deleteMap.put(i, true);
				}
				isEditAll = false;
			}else{
				for(int i = 0;i<list.size();i++){
					adapter.deleteMap.put(i, false);
				}
				isEditAll = true;
			}						
			adapter.notifyDataSetChanged();
			break;
		case R.id.frag_alarm_select_delete:
			new AlertDialog.Builder(this)
			.setMessage(getText(R.string.sure_to_delete))
			.setTitle(getText(R.string.tips_warning))
			.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Get is unboxed, so only rows whose entry is true are removed from the file;
					// the keys are indexes into list as it was before reloading.
					for(Integer i :adapter.deleteMap.keySet()){
						if(adapter.deleteMap.get(i)){
							String id = list.get(i).ID;
							FileOperation.delete2File2(AlarmDidActivity.this, FileOperation.AlarmFile+PreferenceManager.getDefaultSharedPreferences(AlarmDidActivity.this).getString("account", "local")+".txt",id+"&");						
						}	
					}
					// Reloads from the file instead of removing rows in memory, so indexes stay
					// aligned with the file after several deletions; the selection is then reset
					// to all false.
					getListViewData();
					adapter.deleteMap.clear();
					isEditAll = true;
					for(int i = 0;i<list.size();i++){
						adapter.deleteMap.put(i, false);
					}			
					adapter.notifyDataSetChanged();							
					dialog.dismiss();
				}
			}).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {						
					dialog.dismiss();
				}
			}).create().show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Selections are cleared first because reloading can shift rows and leave index keys
		// pointing at other records.
		adapter.deleteMap.clear();
		getListViewData();
		if(!isEdit){
			isEditAll = true;
		}			
		adapter.notifyDataSetChanged();
		// The pull header is dismissed 1200 ms later by the handler, not as soon as the reload
		// ends.
		handler.sendEmptyMessageDelayed(UPDATE_PULL_DOWN, 1200);
	}

	@Override
	public void onLoadMore() {
		
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_PULL_DOWN:
				mLv.stopRefresh();// 下拉获取更多的头部在做完刷新操作时将其隐藏
				mLv.stopLoadMore();// 加载更多的脚部在做完加载更多操作时将其隐藏
				// Every third completed refresh shows the push_alarm_most text instead of a
				// timestamp; after refreshes one and two the time shows, and on the third the text
				// shows and the counter resets to 0.
				showTip++;
				if(showTip%3 == 0){
					mLv.setRefreshTime(getString(R.string.push_alarm_most));
					showTip = 0;
				}else{
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
					mLv.setRefreshTime(format.format(new Date()));
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Row index in list mapped to checked state; a missing key counts as unchecked.
		 */
		private Map<Integer,Boolean> deleteMap = new HashMap<>();
		

	    public MyAdapter(Context context) {
	        mInflater = LayoutInflater.from(context);
	    }

	    @Override
	    public int getCount() {
	    	return list.size();
	    }

	    @Override
	    public Object getItem(int position) {
	    	return list.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        final AlarmInfo alarm = list.get(position);
			// Looks up the live device record, which may be null; its nickname is added as a
			// "[name]" prefix when found.
			final DeviceInfo device = FList.getInstance().getDeviceInfoById(alarm.did);
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.item_listview_alarm, null);
	            holder.tvTitle = (TextView) convertView.findViewById(R.id.item_alarm_title);
	            holder.tvTime = (TextView) convertView.findViewById(R.id.item_alarm_time);
	            holder.ivShow = (ImageView) convertView.findViewById(R.id.item_alarm_iv);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			if(device != null) {
				holder.tvTitle.setText("[" + device.getNickName() + "] " + alarm.show);
			}
			else {
				holder.tvTitle.setText(alarm.show);
			}
	        holder.tvTime.setText(alarm.time);
	        
	        // Views are recycled, so both branches set the icon background, click listener and
	        // selected state on every call rather than only when the view is created.
	        if(alarm.editMode){
		        holder.ivShow.setBackgroundResource(R.drawable.sub_selector);
	        	final ViewHolder holder2 =holder;
	        	holder.ivShow.setOnClickListener(new View.OnClickListener() {						
		        	@Override
		        	public void onClick(View v) {
		        		// A missing entry is treated as unchecked, so the first tap on a row
		        		// checks it.
		        		if(null!=deleteMap.get(position)&&deleteMap.get(position)){
		        			holder2.ivShow.setSelected(false);
							deleteMap.put(position,false);
						}else{
		        			holder2.ivShow.setSelected(true);
							deleteMap.put(position,true);
						}						
					}
				});	        	
	        	if(null!= deleteMap.get(position) && deleteMap.get(position)){
	        		 holder.ivShow.setSelected(true);
	        	}else{
	        		 holder.ivShow.setSelected(false);
	        	}
	        }else{     	
		        holder.ivShow.setBackgroundResource(R.drawable.item_alarm_iv);
				holder.ivShow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog opens only when the device's status equals 1; otherwise an
						// offline toast is shown.
						if(device != null && device.getStatus() == 1) {
							final CustomDialog dialog = new CustomDialog(AlarmDidActivity.this, R.style.CommonDialogStyle,
									R.layout.dialog_alarm);
							dialog.setCanceledOnTouchOutside(true);
							dialog.setCancelable(true);
							dialog.show();
							WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
							// The width is set in the window attributes after show() and written
							// back below, giving a 200 dp wide dialog.
							lp.width = DimensionConvert.dip2px(AlarmDidActivity.this, 200);
							TextView tv = (TextView) dialog.findViewById(R.id.dialog_alarm_content);
							tv.setText("[" + device.getNickName() + "] " + list.get(position).show);
							dialog.getWindow().setAttributes(lp);
							dialog.findViewById(R.id.dialog_alarm_cancel).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.findViewById(R.id.dialog_alarm_live).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The stored channel is 1-based and the target expects
									// 0-based, so channel "1" becomes 0.
									switchLiveView(alarm.did, Integer.parseInt(alarm.channel) - 1,"test");
									dialog.dismiss();
								}
							});
							dialog.findViewById(R.id.dialog_alarm_playback).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									switchBackView(alarm.did, Integer.parseInt(alarm.channel) - 1, alarm.time);
									dialog.dismiss();
								}
							});
						}
						else {
							ToastUtil.showToast(AlarmDidActivity.this, getString(R.string.deviceoffline));
						}

					}
				});
	        }	        
	        
	        return convertView;
	    }

	    class ViewHolder {
	        public TextView tvTitle;
	        public TextView tvTime;
	        public ImageView ivShow;	        	    
	    }
	}
	
	/**
	 * Parsed from one file line of exactly five "&"-separated fields: ID, display text, time,
	 * device id and channel. Any other field count leaves every field null, and getListViewData
	 * skips such lines.
	 */
	class AlarmInfo {
		public String ID,show,time,did,channel;
		public boolean editMode;
		public AlarmInfo(String str) {
			String[] arr = str.split("&");
			if(arr.length == 5) {
				this.ID = arr[0];
				this.show = arr[1];
				this.time = arr[2];
				this.did = arr[3];
				this.channel = arr[4];
			}	
			// Records built while edit mode is on show their checkbox right away, so a reload
			// during editing keeps the edit layout.
			if(!isEdit) {
				editMode = true;
			}
		}
	}
	
	
	private void getListViewData(){
		list.clear();
		// The file content is split into lines; each line becomes one candidate record.
		String[] vals = FileOperation.readFromFile(this, FileOperation.AlarmFile+PreferenceManager.getDefaultSharedPreferences(this).getString("account", "local")+".txt").split("\n");
		for(int i = 0;i<vals.length;i++){		
			AlarmInfo alarm = new AlarmInfo(vals[i]);
			if(alarm.ID == null|| alarm.time == null|| alarm.show == null|| alarm.did == null|| alarm.channel == null){
				continue;
			}
			// Only records for the current device are kept; a second AlarmInfo is built from the
			// same line for the list.
			if(did.equals(alarm.did)) {
				list.add(new AlarmInfo(vals[i]));
			}
		}
		if(list.size()>0){
			// Reverses the file order for display; an empty list is left as is.
			Collections.reverse(list);
		}
	}
	
	/**
	 * Replaces every live view in FList with this one channel, named by the channel string plus
	 * chl+1, and then returns result 101.
	 */
	private void switchLiveView(String id,int chl,String nickName) {
		FList.getInstance().clearLiveViews();
		String name = String.format("%s %d",getString(R.string.channel),chl+1);
		FList.getInstance().addLiveViewData(new ChannelInfo(id, chl, false, name,nickName,chl+1));
		FList.setDeviceMenegment(true);
		Intent intent  = new Intent();
		setResult(101,intent);
		finish();	
	}
	
	private void switchBackView(String did,int chl,String time){
		// Expects a time of the form "year-month-day hour:minute:second"; the date and clock parts
		// are split on the space, then on "-" and ":".
		try {
			year = Integer.parseInt(time.split(" ")[0].split("-")[0]);
			month = Integer.parseInt(time.split(" ")[0].split("-")[1]);
			day = Integer.parseInt(time.split(" ")[0].split("-")[2]);
			hour = Integer.parseInt(time.split(" ")[1].split(":")[0]);
			minute = Integer.parseInt(time.split(" ")[1].split(":")[1]);
			sec = Integer.parseInt(time.split(" ")[1].split(":")[2]);
		}catch(Exception e){
			// If any part is missing or not a number, playback falls back to today at midnight;
			// MONTH is zero-based in Calendar, hence the +1.
			Calendar calendar = Calendar.getInstance();		
			calendar.setTimeInMillis(System.currentTimeMillis());
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH)+1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = 0;
			minute = 0;
			sec = 0;	
		}
		// These statics keep the playback target after this activity finishes with result 102,
		// together with isPush set to true.
		AlarmDidActivity.did = did;
		AlarmDidActivity.channel = chl;
		isPush = true;
		Intent intent = new Intent();
		setResult(102,intent);
		finish();
	}
	
}
