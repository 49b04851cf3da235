/*
 * Shows the channels saved under one favorite group for one user, read from
 * FileOperation.FavoriteFile. The user can delete an entry by long press or add channels through
 * AddMoreChannelActivity. Each saved line has the form username&favoName&did$channel. After every
 * change, getListViewData rebuilds the sorted didChannelList from the file, and the adapter reads
 * that list directly. favoName and username come from the starting intent and form the prefix that
 * picks out this group's lines.
 */
package com.velleno.szw.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.global.FList;
import com.velleno.szw.R;
import com.velleno.szw.fragment.FavoriteFragment;
import com.velleno.szw.model.ChannelInfo;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.model.FavoDidChannel;
import com.velleno.szw.util.FileOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteDetailActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_favorite);
    }

    private TextView tvTitle;
    private ImageView mLeftBtn;
    private ImageView mRightBtn;
    private ListView mLv;
    private FavoInfoAdapter mAdapter;
    /**
     * Rebuilt and sorted after each file change; list view positions index into it.
     */
    private List<FavoDidChannel> didChannelList = new ArrayList<>();
    private String mName;
    private String username;

    /**
     * Request code that lets onActivityResult recognize the return from AddMoreChannelActivity.
     */
    private static final int FAVO_EDIT_ADD = 1001;

    @Override
    public void setUpView() {
        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        tvTitle = (TextView) findViewById(R.id.tv_top_title);
        mLv = (ListView) findViewById(R.id.frag_favorite_lv);
        // Both extras go into every file key; a missing one is concatenated as the text "null".
        mName = getIntent().getStringExtra("favoName");
        username = getIntent().getStringExtra("username");
        getListViewData();
        mAdapter = new FavoInfoAdapter(this);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured for the dialog callback, so it refers to the list as it was at the long
                // press.
                final int index = position;
                new AlertDialog.Builder(FavoriteDetailActivity.this)
                        .setTitle(getString(R.string.sure_to_delete))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Builds the key the same way getListViewData parses it, e.g. user
                                // "u", group "Home", did "D1", channel "2" gives "u&Home&D1$2".
                                FileOperation.delete2File2(
                                        FavoriteDetailActivity.this,
                                        FileOperation.FavoriteFile,
                                        username + "&" + mName + "&" + didChannelList.get(index).did + "$" + didChannelList.get(index).channel);
                                // With more than one entry the list is rebuilt from the file.
                                // Deleting the last entry clears the list and closes the screen.
                                if (didChannelList.size() > 1) {
                                    getListViewData();
                                } else {
                                    didChannelList.clear();
                                    FavoriteDetailActivity.this.finish();
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    @Override
    public void setUpListeners() {
        // mName is read in setUpView, so setUpView must run before this.
        tvTitle.setText(mName);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mRightBtn.setBackgroundResource(R.drawable.top_select_right_selector);
    }


    /**
     * Rebuilds the list from the file. Only lines starting with "username&name&" are used. Lines
     * with fewer than three "&" fields, or without "$", are skipped.
     */
    private void getListViewData() {
        didChannelList.clear();
        String fileText = FileOperation.readFromFile(FavoriteDetailActivity.this, FileOperation.FavoriteFile);
        String[] lines = fileText.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The trailing "&" keeps group "Home" from matching lines of group "Home2".
            if (line.startsWith(username + "&" + mName + "&")) {
                if (line.split("&").length > 2) {
                    String favoInfo = line.split("&")[2];
                    if (favoInfo.contains("$")) {
                        // "[$]" matches a literal dollar sign, since "$" alone is a regex end
                        // anchor. For example, "D1$2" splits into did "D1" and channel "2".
                        if (favoInfo.split("[$]").length > 1) {
                            didChannelList.add(new FavoDidChannel(favoInfo.split("[$]")[0], favoInfo.split("[$]")[1]));
                        }
                    }
                }
            }
        }
        if (didChannelList.size() > 0) {
            // Uses FavoDidChannel's own ordering.
            Collections.sort(didChannelList);
        }
    }

    class FavoInfoAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FavoInfoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return didChannelList.size();
        }

        @Override
        public Object getItem(int position) {
            return didChannelList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            public TextView tvChannel;
            public TextView tvDevice;
            public ImageView channelIv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            FavoDidChannel favoDidChannel = didChannelList.get(position);
            // null when the device is no longer in FList. The device name is then left empty.
            DeviceInfo info = FList.getInstance().getDeviceInfoById(favoDidChannel.did);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_favo_detail, null);
                holder.tvChannel = (TextView) convertView.findViewById(R.id.item_favo_detail_tv);
                holder.tvDevice = (TextView) convertView.findViewById(R.id.item_favo_detail_dev_tv);
                holder.channelIv = (ImageView) convertView.findViewById(R.id.iv_dev_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Shows the channel text as saved, which onActivityResult writes one-based.
            holder.tvChannel.setText(favoDidChannel.channel);
            if (info != null) {
                holder.tvDevice.setText(info.getNickName());
            } else {
                holder.tvDevice.setText("");
            }
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.iv_right_back:
                Intent intent = new Intent(this, AddMoreChannelActivity.class);
                // Passes the current number of entries under "favo_account".
                intent.putExtra("favo_account", didChannelList.size());
                startActivityForResult(intent, FAVO_EDIT_ADD);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FAVO_EDIT_ADD:
                // data is null when AddMoreChannelActivity closes without a result intent.
                // resultCode is not checked.
                if (data != null) {
                    List<ChannelInfo> list = (List<ChannelInfo>) data.getSerializableExtra("channelInfos");
                    for (int i = 0; i < list.size(); i++) {
                        ChannelInfo channelInfo = list.get(i);
                        // Channels are stored one-based, e.g. channel 0 is saved as "1". Pairs
                        // already in didChannelList, by FavoDidChannel equality, are not written
                        // again.
                        if (!didChannelList.contains(new FavoDidChannel(channelInfo.getDid(), channelInfo.getChannel() + 1 + ""))) {
                            FileOperation.writeToFile(FavoriteDetailActivity.this,
                                    FileOperation.FavoriteFile,
                                    FavoriteFragment.getFavoInfo(username, mName, channelInfo.getDid(), channelInfo.getChannel() + 1 + ""));
                        }
                    }

                    // Rebuilds from the file so the newly written lines appear sorted.
                    getListViewData();
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
