/*
 * Runs a LAN device search through the ShakeManager singleton, lists each device it reports, and
 * returns the picked DID and IP to the caller. setUpView gives ShakeManager this activity's
 * handler and starts a 15-second search. The handler then switches the screen between a progress
 * bar, the result list and an empty-result mask. It also filters each found-device message before
 * adding it to list and resultMap. The adapter reads list directly, so each change is followed by
 * notifyDataSetChanged. If the caller passes a "list" extra of channels, their DIDs become
 * selectDid, which changes the filter rules and the item-click check.
 */
package com.velleno.szw.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.global.FList;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velleno.szw.R;
import com.velleno.szw.util.DoubleClickAble;
import com.velleno.szw.util.LogManager;
import com.velleno.szw.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeviceLanSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "DeviceLanSearchActivity";

    public static final String IP = "ip";
    public static final String DID = "DID";

    public static final String PORT = "6060";

    /**
     * Key of the optional field in a found-device message. While selectDid is set, only an empty
     * value or a number up to 1 lets the device through.
     */
    public static final String CHUM = "chum";

    public static final String IP_CONNECT = ":";

    private TextView tvCount;
    /**
     * Format string from resources with one integer placeholder, filled with list.size() whenever
     * the result count changes.
     */
    private String count;

    private RelativeLayout scanResultMask;
    /**
     * A null selectDid means no "list" extra was passed. The handler and onItemClick test for null
     * to choose their rules.
     */
    public List<ChannalInfo> selectList;
    public List<String> selectDid;

    /**
     * Results in the order found; the adapter reads this list directly.
     */
    private List<SearchResult> list = new ArrayList<SearchResult>();
    /**
     * Keyed by IP, so each IP is added to list at most once per activity instance.
     */
    private Map<String, String> resultMap = new HashMap<String, String>();
    private SearchResultListAdapter resultListAdapter;

    private ListView listView;
    private ProgressBar progressBar;

    private static final int SEARCH_PREPARE = 100;
    private static final int SEARCH_FINISHED = 120;

    /**
     * Built in onCreate, connected and given the index action in onStart, then ended and
     * disconnected in onStop.
     */
    private GoogleApiClient client;

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_lan_search);
    }

    @Override
    public void setUpView() {
        listView = (ListView) findViewById(R.id.lan_search_listview);
        scanResultMask = (RelativeLayout) findViewById(R.id.rl_scan_result_mask);
        progressBar = (ProgressBar) findViewById(R.id.window_progressbar);
        resultListAdapter = new SearchResultListAdapter(this);
        listView.setAdapter(resultListAdapter);

        Intent intent = getIntent();
        if (intent != null) {
            // Unchecked cast; a missing extra leaves both selectList and selectDid null.
            selectList = (List<ChannalInfo>) intent
                    .getSerializableExtra("list");
            if (selectList != null) {
                selectDid = new ArrayList<String>();
                for (ChannalInfo channalInfo : selectList) {
                    String did = channalInfo.getUID();
                    selectDid.add(did);
                }
            }
        }

        count = getResources().getString(R.string.acti_lan_search_count);

        // The handler is registered before startShaking so that found-device messages are
        // delivered to this activity.
        ShakeManager.getInstance().setHandler(handler);
        // Fifteen seconds, the same span as the SEARCH_FINISHED delay posted when SEARCH_PREPARE
        // is handled.
        ShakeManager.getInstance().setSearchTime(15 * 1000);
        startShaking();
    }

    private void startShaking(){
        // SEARCH_PREPARE is queued rather than handled inline, so the view reset and the finish
        // timer run on the handler's looper.
        handler.sendEmptyMessage(SEARCH_PREPARE);
        ShakeManager.getInstance().shaking();
    }

    @Override
    public void setUpListeners() {
        findViewById(R.id.iv_left_back).setOnClickListener(this);
        findViewById(R.id.iv_right_back).setOnClickListener(this);
        tvCount = (TextView) findViewById(R.id.acti_lan_search_count);

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.iv_right_back:
                // Only the count text is cleared. list and resultMap keep earlier results, so a
                // repeat search adds only IPs not seen before.
                tvCount.setText("");
                startShaking();
                break;
            default:
                break;
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCH_PREPARE:
                    // Drops any pending finish from an earlier search, so a restarted search gets
                    // a full 15-second timer.
                    handler.removeMessages(SEARCH_FINISHED);

                    if (scanResultMask.getVisibility() == View.VISIBLE) {
                        scanResultMask.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    handler.sendEmptyMessageDelayed(SEARCH_FINISHED, 15000);
                    break;
                case SEARCH_FINISHED:
                    // list is never null, since it is initialized at declaration, so this branch
                    // is taken exactly when nothing was found.
                    if (list != null && list.size() == 0) {
                        if (scanResultMask.getVisibility() == View.GONE) {
                            scanResultMask.setVisibility(View.VISIBLE);
                        }
                        progressBar.setVisibility(View.GONE);
                    } else {
                        // A visible progress bar means results are not on screen yet. If a found
                        // device already showed the list, only the count and the adapter are
                        // refreshed.
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }

                        tvCount.setText(String.format(count, list.size()));
                        resultListAdapter.notifyDataSetChanged();
                    }
                    break;
                // A found device carries a JSON string with "ip" and "DID" and an optional "chum".
                case ShakeManager.MSG_DEVICE_FOUND:
                    String JsonStr = msg.obj.toString();
                    if (!TextUtils.isEmpty(JsonStr)) {
                        try {
                            JSONObject jsonObject = new JSONObject(JsonStr);
                            // getString throws when the key is absent, which sends the message to
                            // the catch. optString returns "" for a missing "chum".
                            String ip = jsonObject.getString(IP);
                            String did = jsonObject.getString(DID);
                            String chum = jsonObject.optString(CHUM);
                            if (!TextUtils.isEmpty(did) && !TextUtils.isEmpty(ip)) {
                                // A DID passes if it is 20 characters long or if characters 1 to 4
                                // match either prefix, e.g. "AZWYZ0001" gives substring "ZWYZ". A
                                // DID shorter than five characters makes substring throw, and the
                                // catch logs it.
                                if ("ZWYZ".equals(did.substring(1, 5)) || did.length() == 20 ||
                                        "GLSP".equals(did.substring(1, 5))) {
                                    // Without a selection list, a device is dropped if it has a
                                    // 20-character DID or if FList already knows it by DID or by
                                    // its IP:port key.
                                    if (selectDid == null) {
                                        if (FList.getInstance().isLocalDevice(did) || did.length() == 20) {
                                            break;
                                        }
                                        if (FList.getInstance().isLocalDevice("p6s---" + ip + IP_CONNECT + PORT)) {
                                            Log.e("test_ip", did + " " + ip);
                                            break;
                                        }
                                    }
                                    if (!resultMap.containsKey(ip) && ip.length() <= 15) {
                                        // && binds tighter than ||, so with no selection list
                                        // every device passes here. With one, the DID must not be
                                        // selected and chum must be empty or at most 1, e.g. "2"
                                        // is rejected. A non-numeric chum throws and is caught.
                                        if (selectDid == null || !selectDid.contains(did) && (chum == null || chum.equals("") || Integer.parseInt(chum) <= 1)) {

                                            // The first accepted device cancels the pending
                                            // finish, so the empty-result mask cannot appear for
                                            // this search.
                                            handler
                                                    .removeMessages(SEARCH_FINISHED);
                                            progressBar.setVisibility(View.GONE);
                                            listView.setVisibility(View.VISIBLE);
                                            scanResultMask.setVisibility(View.GONE);
                                            resultMap.put(ip, did);
                                            list.add(new SearchResult(did, ip));

                                            tvCount.setText(String.format(count, list.size()));
                                            resultListAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parse failure drops only this one message; the search continues.
                            LogManager.i(TAG, e.getMessage());
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String did = list.get(position).getUID();
        String ip = list.get(position).getIP();
        if (!TextUtils.isEmpty(did)) {
            // Without a selection list, a DID that FList already holds shows a toast and keeps the
            // screen open. Otherwise the DID and IP are returned under the DID and IP keys.
            if (selectDid == null && FList.getInstance().isDeviceInfo(did) != null) {
                ToastUtil.showToast(this, getString(R.string.dev_has_been_exist));
            } else {
                Intent intent = new Intent();
                intent.putExtra(DID, did);
                intent.putExtra(IP, ip);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the search that setUpView started with shaking().
        ShakeManager.getInstance().stopShaking();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Builds the same view action each time, so start and end in onStart and onStop describe one
     * page.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("DeviceLanSearch Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * A DID and IP pair shown as one row of the result list.
     */
    private class SearchResult implements Serializable {
        private String UID;
        private String IP;

        public SearchResult(String uid, String ip) {
            this.UID = uid;
            this.IP = ip;
        }

        public String getUID() {
            return UID;
        }

        public void setUID(String uid) {
            this.UID = uid;
        }

        public String getIP() {
            return IP;
        }

        public void setIP(String ip) {
            this.IP = ip;
        }
    }

    private class SearchResultListAdapter extends BaseAdapter {
        private Context context;

        public SearchResultListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reads the outer list, so rows follow each add once notifyDataSetChanged is called.
            return list == null ? 0 : list.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            SearchResult result = list.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_search_device_result, null);
                holder = new ViewHolder();
                holder.uid = (TextView) convertView.findViewById(R.id.tv_uid);
                holder.ip = (TextView) convertView.findViewById(R.id.tv_ip);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each row shows the DID and IP with fixed "DID:" and "IP:" prefixes.
            holder.uid.setText("DID:" + result.getUID());
            holder.ip.setText("IP:" + result.getIP());
            return convertView;
        }

        private final class ViewHolder {
            public TextView uid;
            public TextView ip;

        }
    }
}
