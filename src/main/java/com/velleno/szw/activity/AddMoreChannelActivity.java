/*
 * Shows the user's favorites and devices as an expandable list of channels, lets the user check
 * channels, and returns the checked ones to the calling screen. setUpListeners reads the account
 * and the favo_name extra, then initDevData fills the parallel lists groupInfos and childInfos.
 * Every check change calls updateChannelNum, which rebuilds selectedInfos and posts the count to
 * mHandler for the start button's label. The refresh button shows a loading dialog, broadcasts a
 * status request and waits up to five seconds for the reply broadcast, which rebuilds both lists.
 * The start button returns selectedInfos with result code 200 when 1 to 32 channels from one
 * favorite are chosen.
 */
package com.velleno.szw.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.gcd10000.global.FList;
import com.velleno.szw.MyApplication;
import com.velleno.szw.R;
import com.velleno.szw.model.ChannelInfo;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.model.FavoDidChannel;
import com.velleno.szw.util.DoubleClickAble;
import com.velleno.szw.util.FileOperation;
import com.velleno.szw.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddMoreChannelActivity extends BaseActivity implements View.OnClickListener{

	private ImageView mLeftBtn;
	private ImageView mRightBtn;
	private LinearLayout mRightBtn_ll;
	private Button mStartLiveView;
	private TextView mTitle;
	private ExpandableListView expandableListView;
	/**
	 * groupInfos and childInfos are parallel: childInfos.get(i) holds the children of
	 * groupInfos.get(i), and the adapter and click handlers index both by the same position, so
	 * every group must get exactly one child list.
	 */
	private List<ChannelInfo> groupInfos = new ArrayList<ChannelInfo>();
	private List<List<ChannelInfo>> childInfos = new ArrayList<List<ChannelInfo>>();
	private ChannelAdapter channelAdapter;
    private Dialog exitDialog;
    public static final String UPDATE_ALLDEVICE_STATUS_SUCCESS = "AddSingleChannelActivity_UPDATE_ALLDEVICE_STATUS_SUCCESS";
    public static final String RET_UPDATE_ALLDEVICE_STATUS_SUCCESS = "DeviceFragment_RET_UPDATE_ALLDEVICE_STATUS_SUCCESS";
    private String curFavoName;  //当前收藏夹名称
    private SharedPreferences session;
	private String username;
    /**
     * Rebuilt by updateChannelNum from every checked child in every group; this list is what the
     * start button returns.
     */
    private List<ChannelInfo> selectedInfos = new ArrayList<ChannelInfo>();

    /**
     * SEARCH_PREPARE and SEARCH_FINISHED go to handler, which drives the loading dialog;
     * UPDATE_START_LIVEVIEW_TEXT goes to mHandler.
     */
    private final static int  SEARCH_PREPARE = 100;
    private final static int SEARCH_FINISHED = 120;
    private static final int UPDATE_START_LIVEVIEW_TEXT = 1;
    
    /**
     * Relabels the start button with the count in arg1, e.g. arg1 3 gives the label followed by
     * "(3)", while 0 leaves the plain label.
     */
    private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case UPDATE_START_LIVEVIEW_TEXT:
					
					int num = msg.arg1;
					if(num > 0){
						mStartLiveView.setText(getString(R.string.begin_live_view) + "(" + num + ")");
					}else{
						mStartLiveView.setText(getString(R.string.begin_live_view));
						
					}

					break;
	
				default:
					break;
			}
		}
    	
    };
    
    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_channel);
    }
    @Override
    public void setUpView() {        
        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mStartLiveView = (Button) findViewById(R.id.bt_next_play);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        expandableListView = (ExpandableListView) findViewById(R.id.ex_listview_channels);
        // The default arrow is removed because each group row draws its own open or closed arrow
        // in mLeftIv.
        expandableListView.setGroupIndicator(null);
		mRightBtn_ll = (LinearLayout) findViewById(R.id.ll_right_back);
    }

    @Override
    public void setUpListeners() {
    	mLeftBtn.setOnClickListener(this);
    	mStartLiveView.setOnClickListener(this);
    	mRightBtn.setOnClickListener(this);
		mRightBtn_ll.setOnClickListener(this);
		mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mTitle.setText(getString(R.string.channel_list));
        mRightBtn.setBackgroundResource(R.drawable.title_refresh_selector);
        // username and curFavoName must be set before initDevData: the favorites file is filtered
        // by username, and curFavoName decides which favorite and its children get true as the
        // third constructor argument.
        session = PreferenceManager.getDefaultSharedPreferences(this);
		username = session.getString("account", "local");
        curFavoName = getIntent().getStringExtra("favo_name");
        initDevData();
        updateChannelNum();
        channelAdapter = new ChannelAdapter(AddMoreChannelActivity.this);
        expandableListView.setAdapter(channelAdapter);
        // Returning false lets the list expand and collapse groups as usual.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final ChannelInfo channelInfo = (ChannelInfo) channelAdapter.getChild(groupPosition,childPosition);
                // Children of favorites (isCollect) ignore row clicks; device children toggle
                // their check.
                if(!channelInfo.isCollect){
                    boolean flag = false;
                    if(!channelInfo.isCheck()){
                        flag = true;
                    }
                    channelInfo.setIsCheck(flag);
                    // The group's full check follows its children, e.g. 4 of 4 checked sets it, 2
                    // of 4 clears it.
                    boolean allCheckTag = true;
                    List<ChannelInfo> channelInfos = childInfos.get(groupPosition);
                    for(ChannelInfo channelInfo1:channelInfos){
                        if(!channelInfo1.isCheck()){
                            allCheckTag = false;
                            break;
                        }
                    }
                    // As with the check box: some but not all children checked gives the half mark.
                    boolean anyCheck = false;
                    for(ChannelInfo channelInfo1:channelInfos){
                        anyCheck |= channelInfo1.isCheck();
                    }
                    groupInfos.get(groupPosition).isHalf = anyCheck && !allCheckTag;
                    if(allCheckTag){
                        groupInfos.get(groupPosition).setIsCheck(true);
                    }else{
                        groupInfos.get(groupPosition).setIsCheck(false);
                    }
                    updateChannelNum();
                    channelAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        
        // Listens for the reply to the refresh broadcast sent from onClick.
        regFilter();
    }
    /**
     * 获取所有通道信息
     */
    private void initDevData(){
    	/**************************** 搜藏 ********************************/
    	/*把有搜藏的camera的名字写进去*/
    	List<String> favoList = getListViewData();
    	// Favorite groups come first, in file order, each with channel -1 and its name in the did
    	// slot.
    	for(int i=0; i<favoList.size(); i++){
    		String favoName = favoList.get(i);  //当前要显示的favname
    		if(curFavoName != null && curFavoName.equals(favoName)){   //在本页面中 从某个收藏夹添加通道时,只有本收藏夹可以点击修改
    			groupInfos.add(new ChannelInfo(favoName, -1, true, favoName, true, favoName));
    		}else{
    			groupInfos.add(new ChannelInfo(favoName, -1, false, favoName, true, favoName));				
			}

    		// Each favorite's entries come from the file with a 1-based channel text, turned
    		// 0-based for the ChannelInfo, e.g. "3" gives index 2 named "channel 3"; parseInt
    		// throws on non-numeric text, and entries whose did is not in FList are skipped.
    		List<FavoDidChannel> didChannelList = getListDataByFavo(favoName);
    		List<ChannelInfo> tempInfos = new ArrayList<ChannelInfo>();
    		for(int j=0; j<didChannelList.size(); j++){
    			FavoDidChannel favoInfo = didChannelList.get(j);
    			String childName = String.format("%s %d", getString(R.string.channel),
						Integer.parseInt(favoInfo.channel));
    			DeviceInfo dev = FList.getInstance().getDeviceInfoById(favoInfo.did);
    			if(dev != null){
    				ChannelInfo tempInfo;
					if (curFavoName != null && curFavoName.equals(favoName)) {   //如果是当前页面中所点击的收藏夹,那么里面的通道可以改变状态
						tempInfo = new ChannelInfo(favoInfo.did, Integer.parseInt(favoInfo.channel)-1, true,
								childName, dev.getNickName(), dev.getChannelSize(), true, favoName);
					}else{
						tempInfo = new ChannelInfo(favoInfo.did, Integer.parseInt(favoInfo.channel)-1, false,
								childName, dev.getNickName(), dev.getChannelSize(), true, favoName);
					}
					
    				tempInfos.add(tempInfo);
    			}
    		}
    		// Added even when empty, so the favorite keeps its own child list.
    		childInfos.add(tempInfos);
    	}    	
    	
    	/****************************************************************/    	
        /***************************** 所有设备 ***************************/
        List<DeviceInfo> lists = FList.getInstance().list();
        String m_channel = getString(R.string.channel);
        for (DeviceInfo camera : lists) {
        	// The two special dids are not listed as devices.
        	if(!camera.getDid().equals("cloudDevice") && !camera.getDid().equals("localDevice")){
        		boolean t_flag = false;
            	// A device is skipped when its did is empty or when groupInfos already contains an
            	// entry equal to one built from that did.
            	if(groupInfos.contains(new ChannelInfo(camera.getDid(), -1, false, camera.getDid())) || camera.getDid().equals("")){
            		t_flag = true;
            	}
            	if(!t_flag){
            		boolean flag = true;
            		boolean halfFlag = false;
            		if (camera.bIsValid){
            			List<ChannelInfo> tempInfos = new ArrayList<ChannelInfo>();
            			int size = 0;
            			// Channels are listed only when status is 1; otherwise size stays 0 and
            			// the group gets an empty child list.
            			if (camera.getStatus() == 1) {
            				size = camera.getChannelSize();
            			}
            			for (int channel = 0; channel < size; channel++) {
            				String childName = String.format("%s %d", m_channel,
            						channel + 1);
            				ChannelInfo tempInfo = new ChannelInfo(camera.getDid(), channel, false, childName, camera.getNickName(), camera.getChannelSize());
            				// A channel already in use starts checked only when no favorite name
            				// was passed in.
            				if(camera.isChannelUsed(channel)){  /**已经被使用的通道*/
            					if(curFavoName == null){
            						tempInfo.setIsCheck(true);
            					}
            				}
            				tempInfos.add(tempInfo);
            			}
            			childInfos.add(tempInfos);
            			// flag, the group's check, is true only when there are children and all
            			// are checked; halfFlag is true as soon as any one is, e.g. 2 of 2 checked
            			// gives both true, 1 of 2 gives false and true.
            			if(tempInfos == null || tempInfos.size() < 1){
            				flag = false;
            				}else{
            				for(ChannelInfo channelInfo:tempInfos){
            					if(!channelInfo.isCheck()){
            						flag = false;
            					}else{
            						halfFlag = true;
            					}
            				}
            			}
            		}else{
            			flag = false;
            			// Every group needs its child list, or the groups after it take the wrong one.
            			childInfos.add(new ArrayList<ChannelInfo>());
            		}
            		// Added once per device, after its child list, so both lists stay the same
            		// length.
            		groupInfos.add(new ChannelInfo(camera.getDid(), -1, flag, camera.getDid(), halfFlag));
            	}
        	}
        }
    }
    /**
     *更新通道数量 
     */
    private void updateChannelNum(){ 
    	// Cleared first so each call counts from scratch; favorite children that start checked are
    	// counted too.
    	selectedInfos.clear();
    	for(List<ChannelInfo> m_channelInfos:childInfos){
    		for(ChannelInfo channelInfo:m_channelInfos){
    			if(channelInfo.isCheck()){
    				selectedInfos.add(channelInfo);
    			}
    		}
    	}
    	int num = 0;
    	if(selectedInfos != null && selectedInfos.size() > 0){
    		num = selectedInfos.size();
    	}
    	// The label changes when mHandler processes the message on the main thread, not during
    	// this call.
    	Message msg = Message.obtain();
    	msg.what = UPDATE_START_LIVEVIEW_TEXT;
    	msg.arg1 = num;
    	mHandler.sendMessage(msg);
    }
    
    /**
     * Reads and writes the activity's lists directly; getChildrenCount relies on every group
     * having a child list.
     */
    private class ChannelAdapter extends BaseExpandableListAdapter{
        private LayoutInflater inflater;

        public ChannelAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getGroupCount() {
            return groupInfos == null?0:groupInfos.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childInfos.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupInfos.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childInfos.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses convertView and its holder when the list recycles a row, so every visual property
         * is set below on every call.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final GroupViewHolder groupViewHolder;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_group_channel,null);
                groupViewHolder = new GroupViewHolder();
                groupViewHolder.mGroupText = (TextView) convertView.findViewById(R.id.tv_group_title);
                groupViewHolder.mGroupIv = (ImageView) convertView.findViewById(R.id.cb_group_check);
                groupViewHolder.mLeftIv = (ImageView) convertView.findViewById(R.id.ib_left);
                groupViewHolder.mGroupIvDev = (ImageView) convertView.findViewById(R.id.iv_equipment);
                convertView.setTag(groupViewHolder);
            }else{
                groupViewHolder = (GroupViewHolder) convertView.getTag();
            }
            final ChannelInfo channelInfo = groupInfos.get(groupPosition);
            // A favorite shows its stored name; a device group shows the nickname looked up in
            // FList by did.
            if(channelInfo.isCollect){
            	groupViewHolder.mGroupText.setText(channelInfo.getDid());
            	groupViewHolder.mGroupIvDev.setBackgroundResource(R.drawable.favor);
            }else{
            	groupViewHolder.mGroupText.setText(FList.getInstance().getDeviceInfoById(channelInfo.getDid()).getNickName());
            	groupViewHolder.mGroupIvDev.setBackgroundResource(R.drawable.list_equipment);
            }
            // Groups without children get grey text.
            if(childInfos.get(groupPosition)!= null && childInfos.get(groupPosition).size() > 0){            
                groupViewHolder.mGroupText.setTextColor(Color.parseColor("#000000"));
            }else{
                groupViewHolder.mGroupText.setTextColor(Color.parseColor("#ff888888"));
            }
            // Cleared first because a recycled row may still carry another group's checkbox image.
            groupViewHolder.mGroupIv.setBackgroundResource(0);
            if(isExpanded){
                groupViewHolder.mLeftIv.setBackgroundResource(R.drawable.list_put_open);
            }else{
                groupViewHolder.mLeftIv.setBackgroundResource(R.drawable.list_put_away);
            }
            // A full check wins over the half mark, so a group with halfFlag and all children
            // checked shows as checked.
            if(channelInfo.isCheck()){
                groupViewHolder.mGroupIv.setBackgroundResource(R.drawable.list_checkbox_btn_sel);
            }else if(channelInfo.isHalf){
            	groupViewHolder.mGroupIv.setBackgroundResource(R.drawable.list_checkbox_btn_half_sel);
            }else{
                groupViewHolder.mGroupIv.setBackgroundResource(R.drawable.list_checkbox_btn);
            }
            
            // Sets every child to the group's new state; unlike child clicks there is no isCollect
            // test, so favorite children follow too. Unchecking also clears isHalf.
            groupViewHolder.mGroupIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean flag = false;
                    if(!channelInfo.isCheck()){
                        flag = true;
                    }else{
                    	channelInfo.isHalf = false;
                    }
                    channelInfo.setIsCheck(flag);
                    List<ChannelInfo> m_channelInfos =  childInfos.get(groupPosition);
                    for(ChannelInfo childInfo:m_channelInfos){
                        childInfo.setIsCheck(flag);
                    }
                    updateChannelNum();
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final ChildViewHolder childViewHolder;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_child_channel,null);
                childViewHolder = new ChildViewHolder();
                childViewHolder.mChildText = (TextView) convertView.findViewById(R.id.tv_child_title);
                childViewHolder.mChildIv = (ImageView) convertView.findViewById(R.id.cb_child_check);
                convertView.setTag(childViewHolder);
            }else{
                childViewHolder = (ChildViewHolder) convertView.getTag();
            }
            final ChannelInfo channelInfo = childInfos.get(groupPosition).get(childPosition);
            // Favorite children show the device nickname and the 1-based channel, e.g. index 2
            // shows channel 3, and their checkbox is hidden and disabled.
            if(channelInfo.isCollect){
            	DeviceInfo dev = FList.getInstance().getDeviceInfoById(channelInfo.getDid());
            	childViewHolder.mChildText.setText(dev.getNickName() + "  " + getString(R.string.channel) + (channelInfo.getChannel()+1));
            	childViewHolder.mChildIv.setVisibility(View.GONE);
            	childViewHolder.mChildIv.setEnabled(false);
            }else{
            	childViewHolder.mChildText.setText(channelInfo.getName());
            	childViewHolder.mChildIv.setVisibility(View.VISIBLE);
            	childViewHolder.mChildIv.setEnabled(true);
            }
            // Reset for the same recycling reason as in getGroupView.
            childViewHolder.mChildIv.setBackgroundResource(0);
            if(channelInfo.isCheck()){
                childViewHolder.mChildIv.setBackgroundResource(R.drawable.list_checkbox_btn_sel);
                childViewHolder.mChildText.setTextColor(getResources().getColor(R.color.colorPrimary));
            }else{
                childViewHolder.mChildIv.setBackgroundResource(R.drawable.list_checkbox_btn);
                childViewHolder.mChildText.setTextColor(Color.BLACK);
            }
            childViewHolder.mChildIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean flag = false;
                    if(!channelInfo.isCheck()){
                        flag = true;
                    }
                    channelInfo.setIsCheck(flag);
                    // Counts checked children to set the half mark, e.g. 1 of 3 gives isHalf true
                    // and the group unchecked, 3 of 3 gives isHalf false and the group checked.
                    boolean allCheckTag = true;
                    int count = 0;
                    List<ChannelInfo> m_channelInfos = childInfos.get(groupPosition);
                    for(ChannelInfo channelInfo1:m_channelInfos){
                        if(!channelInfo1.isCheck()){
                            allCheckTag = false;
                        }else{
                        	count++;
                        }
                    }
                    if(count>0&&count<m_channelInfos.size()){
                    	groupInfos.get(groupPosition).isHalf = true;
                    }else{
                    	groupInfos.get(groupPosition).isHalf = false;
                    }
                    if(allCheckTag){
                        groupInfos.get(groupPosition).setIsCheck(true);
                    }else{
                        groupInfos.get(groupPosition).setIsCheck(false);
                    }
                    updateChannelNum();
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private final class GroupViewHolder{
            TextView mGroupText;
            ImageView mGroupIv;
            ImageView mLeftIv;
            ImageView mGroupIvDev;
        }
        private final class ChildViewHolder{
            TextView mChildText;
            ImageView mChildIv;
        }
    }
    @Override
    public void onClick(View view) {
    	// Clicks that DoubleClickAble reports as a fast double click are ignored.
    	if(!DoubleClickAble.isFastDoubleClick()) {
	       switch (view.getId()) {
	       		case R.id.iv_left_back:
	       			finish();
	       			break;
	       		case R.id.ll_right_back://刷新设备状态
	       		case R.id.iv_right_back:
	       			// With devices present, the loading dialog and its five-second timeout start
	       			// before the status request is broadcast.
	       			if(FList.getInstance().size()==0){
	       				Toast.makeText(this, R.string.channel_list_null, Toast.LENGTH_LONG).show();
	       			}else{
	       				handler.sendEmptyMessage(SEARCH_PREPARE);  //显示loading
	       				refreshDeviceStatus(true);
	       			}	 
	       	    	break;
	       		case R.id.bt_next_play:
	       			// The result needs 1 to 32 checked channels, all with the same favoName as
	       			// checked by checkValue; it is sent with result code 200 under the
	       			// "channelInfos" extra.
	       			if(selectedInfos == null || selectedInfos.size() < 1){
	       				ToastUtil.showToast(this, getString(R.string.ple_add_channel_at_least));
	       			}else{
	       				if(selectedInfos.size() > 32){
	       					ToastUtil.showToast(this, getString(R.string.channels_32));
	       					return;
	       				}
	       				if(!checkValue(selectedInfos)){
	       					ToastUtil.showToast(this, getString(R.string.favo_one_tip));
	       					return;
	       				}
	       				Intent result = new Intent();
	       				result.putExtra("channelInfos", (Serializable)selectedInfos);
	       				setResult(200, result);  //向上一页面传值
	       				finish();
	       			}
	    	    	break;	    	    	
	       		default:
	       			break;
	       	}
    	}

    }

    /**
     * Registered in setUpListeners and unregistered in onDestroy.
     */
    private void regFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(RET_UPDATE_ALLDEVICE_STATUS_SUCCESS);
		registerReceiver(receiver, filter);
	}
		
	private BroadcastReceiver receiver =new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A reply dismisses the loading dialog and cancels the pending timeout, then rebuilds
			// both lists from scratch.
			if (intent.getAction().equals(RET_UPDATE_ALLDEVICE_STATUS_SUCCESS)) {
				if (exitDialog.isShowing()) {
					exitDialog.dismiss();
					handler.removeCallbacks(runnable);	
				}
				// Both lists are cleared together so initDevData rebuilds them in step; checks
				// then come from the constructors and the in-use rule, not from the earlier
				// clicks.
				groupInfos.clear();
				childInfos.clear();
				initDevData();
				// The selection and the button's count follow the rebuilt lists.
				updateChannelNum();
				channelAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Broadcasts the same action with isSendStatus false, then cancels the timeout and closes
		// the dialog.
		refreshDeviceStatus(false);
		handler.removeCallbacks(runnable);
		if (exitDialog != null) {
			exitDialog.dismiss();
		}
	}
	
	/**
	 * Sent through the application object with action UPDATE_ALLDEVICE_STATUS_SUCCESS and a
	 * boolean extra: true when refreshing, false on destroy.
	 */
	private void refreshDeviceStatus(boolean isSendStatus) {
		Intent mIntent = new Intent();
		mIntent.putExtra("isSendStatus", isSendStatus);
		mIntent.setAction(UPDATE_ALLDEVICE_STATUS_SUCCESS);
		MyApplication.app.sendBroadcast(mIntent);
	}
	/**
	 * 获取收藏夹数据
	 */
    private List<String> getListViewData() {
    	List<String> favoList = new ArrayList<String>();
    	String sourcestr = FileOperation.readFromFile(this,FileOperation.FavoriteFile);
    	String[] strarray = sourcestr.split("\n");
    	for(int i=0; i<strarray.length; i++){
    		String infoStr = strarray[i];
    		if(infoStr.split("&").length > 2){
    			if(username.equals(infoStr.split("&")[0])){
    				String favoName = infoStr.split("&")[1];
    				if(!favoList.contains(favoName)){
    					favoList.add(favoName);
    				}
    			}
    		}

    	} 	
    	return favoList;
    }
    /**
     * 获取某收藏夹中存储的设备 加通道
     */
    private List<FavoDidChannel> getListDataByFavo(String favoName) {
    	List<FavoDidChannel> favoDevList = new ArrayList<FavoDidChannel>();
    	String sourcestr = FileOperation.readFromFile(this, FileOperation.FavoriteFile);
        String[] strarray = sourcestr.split("\n");
        for(int i=0; i<strarray.length; i++){
        	String infoStr = strarray[i];
        	if(infoStr.startsWith(username+"&"+favoName+"&")){
        		if(infoStr.split("&").length>2){
        			String favoInfo = infoStr.split("&")[2];
        			if(favoInfo.contains("$") && favoInfo.split("[$]").length > 1){
        				favoDevList.add(new FavoDidChannel(favoInfo.split("[$]")[0], favoInfo.split("[$]")[1]));        				
        			}
        		}
        	}

        }
        if(favoDevList.size()>0){
        	 // Sorted by FavoDidChannel's own ordering, which sets the child order under the
        	 // favorite.
        	 Collections.sort(favoDevList); //排序
        }
        return favoDevList;
    }
    
    /**
     * 当用户从收藏夹中添加通道时,判断所选通道是否是同一收藏夹
     */
    private boolean checkValue(List<ChannelInfo> list){
    	String favoName = "";
    	for(int i=0; i<list.size(); i++){
    		ChannelInfo channelInfo = list.get(i);
    		if(i == 0){
    			favoName = channelInfo.favoName;
    		}
    		if(!favoName.equals(channelInfo.favoName)){
    			return false;
    		}
    	}
    	return true;
    }
	
	/**
	 * Drives the loading dialog for a refresh: SEARCH_PREPARE shows it and schedules runnable, and
	 * SEARCH_FINISHED reports the timeout.
	 */
	private Handler handler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        switch (msg.what) {
	            case SEARCH_PREPARE: {  
	                // The dialog is built once on first use and cannot be cancelled by the user,
	                // so only a reply or the timeout closes it.
	                if (exitDialog == null) {
	                    exitDialog = new Dialog(AddMoreChannelActivity.this, R.style.CommonDialogStyle);
	                    exitDialog.setContentView(R.layout.dialog_layout);
	                    exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
	                    exitDialog.setCancelable(false);
	                }
	                exitDialog.show(); //显示loading
	                // Starts the five-second wait that runnable ends.
	                handler.postDelayed(runnable, 5000);

	            }
	            break;
	            case SEARCH_FINISHED:
	                if (exitDialog.isShowing()) {
	                    Toast.makeText(AddMoreChannelActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
	                    exitDialog.dismiss();
	                }
	                break;
	            default:
	                break;
	        }
	    }

	};

	/**
	 * Runs five seconds after the dialog is shown; a reply would already have removed it, so if
	 * the dialog is still up no reply came and SEARCH_FINISHED shows the timeout.
	 */
	Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
	        if (exitDialog.isShowing()) { //retry timeout
	            handler.sendEmptyMessage(SEARCH_FINISHED);
	        }
	    }
	};


}
