/*
 * Shows the first storage disk reported by one device and lets the user format it, with a reboot
 * offered when formatting fails. initData sends a disk query and shows a wait dialog. Replies
 * arrive as broadcasts in the receiver, which either fills the labels through initTableLayout or,
 * once a format request is accepted, starts a Timer that re-queries the disk. Each final format
 * status cancels the Timer and posts a message to the handler, which opens the result dialog.
 * exitRunable, reposted with different delays, ends any wait that gets no answer.
 */
package com.velleno.szw.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.velleno.szw.R;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.model.xmlconfig.DISK;
import com.velleno.szw.model.xmlconfig.RESPONSESTATUS;
import com.velleno.szw.util.DimensionConvert;
import com.velleno.szw.util.HttpUtils;
import com.velleno.szw.util.ToastUtil;
import com.velleno.szw.util.XmlUtils;
import com.velleno.szw.view.CustomDialog;

import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceCGISDCardFragment extends BaseFragment implements View.OnClickListener {
    private TextView tvName;
    private TextView tvTotal;
    private TextView tvUse;
    private TextView tvStatus;
    private Button btnFormat;
    private Activity mActivity;
    private Dialog exitDialog;
    private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    private final int FP = LinearLayout.LayoutParams.MATCH_PARENT;
    private final int TIME_OUT = 0;
    private final int CANCEL_FORMAT = 1;
    private final String GET_DISK = "GET /Disk";
    private final String GET_DISK_XML = "DiskList";
    private final String PUT_FORMAT = "PUT /Record/Format/Call\r\n\r\n";
    private final String PUT_FORMAT_XML = "/Record/Format/Call";
    /**
     * The formatted, formatting, unformatted, format failure, umount failure and device is busy
     * values are compared with DiskFormatStatus. The other status strings are compared with
     * DiskStorageAttribute in initTableLayout.
     */
    private final String DISK_STATUS_ED = "formatted";
    private final String DISK_STATUS_ING = "formatting";
    private final String DISK_STATUS_READING = "reading";
    private final String DISK_STATUS_WRITTING = "writting";
    private final String DISK_STATUS_UN = "unformatted";
    private final String DISK_STATUS_EXCEPTION = "format failure";
    private final String DISK_STATUS_EXCE = "diskexception";
    private final String DISK_STATUS_ERROR = "diskerror";
    private final String DISK_STATUS_REBOOT = "umount failure";
    private final String DISK_STATUS_BUSY = "device is busy";
    private final String DISK_STATUS_IDLE = "idle";
    private static final String DISK_STATUS_NO_SD="nodisk";
    private static final String DISK_STATUS_READONLY="readonly";
    private static final String DISK_STATUS_READWRITE="readwrite";
    private static final String DISK_STATUS_ATTR_EXCEP_FORMAT="exceptionneedformat";
    private static final String DISK_STATUS_ATTR_EXCEP_DISK="exceptionneedChangeDisk";
    private static final String DISK_STATUS_ATTR_REBOOT="formatfailedneedreboot";

    /**
     * These what-codes share the handler with TIME_OUT (0). The same numbers are passed to
     * showFormatResultDialog as its type.
     */
    private final int DISK_STATUS_ED_MSG = 10;
    private final int DISK_STATUS_EXCEPTION_MSG = 11;
    private final int DISK_STATUS_REBOOT_MSG = 12;
    private final int DISK_STATUS_BUSY_MSG = 13;
    private final int FORMAT_TIME_OUT = 14;

    private TextView formatDialogTv;

    /**
     * Holds the most recent parsed disk list. Only index 0 is ever read.
     */
    private List<DISK> mList;
    private DeviceInfo dev;
    /**
     * Index into FList. setPosition must set it before initData runs, otherwise index 0 is used.
     */
    private int position;

    private int channelSize = 0;

    private String curChannel = "1";
    /**
     * Becomes false on the first DiskList reply. exitRunable only reports a format timeout after
     * that.
     */
    private boolean firstLoad = true;
    /**
     * Built once by showFormattingDialog and reused. A null check here means no format has been
     * accepted yet.
     */
    private CustomDialog formatDialog;
    /**
     * A new Timer is created for each accepted format request. It is cancelled on a final format
     * status, on a format timeout, or in onDestroy.
     */
    private Timer formatTimer;

    /**
     * Created without a Looper, so it runs on the thread that constructs the fragment. It receives
     * the status messages sent by initTableLayout and the timeouts sent by exitRunable.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The first disk query or a reboot request got no reply within 10 s. The whole
                // activity is closed, not just this fragment.
                case TIME_OUT:
                    ToastUtil.showToast(mActivity,
                            getString(R.string.channel_request_timeout));
                    exitDialog.dismiss();
                    mActivity.finish();
                    break;
                // Each final format status closes the progress dialog before opening a result
                // dialog for the same code.
                case DISK_STATUS_ED_MSG:
                    if (formatDialog != null) {
                        formatDialog.dismiss();
                    }
                    showFormatResultDialog(DISK_STATUS_ED_MSG);
                    break;
                case DISK_STATUS_EXCEPTION_MSG:
                    if (formatDialog != null) {
                        formatDialog.dismiss();
                    }
                    showFormatResultDialog(DISK_STATUS_EXCEPTION_MSG);
                    break;
                case DISK_STATUS_REBOOT_MSG:
                    if (formatDialog != null) {
                        formatDialog.dismiss();
                    }
                    showFormatResultDialog(DISK_STATUS_REBOOT_MSG);
                    break;
                case DISK_STATUS_BUSY_MSG:
                    if (formatDialog != null) {
                        formatDialog.dismiss();
                    }
                    showFormatResultDialog(DISK_STATUS_BUSY_MSG);
                    break;
                case FORMAT_TIME_OUT:
                    // No final status came: the disk is no longer polled.
                    formatTimer.cancel();
                    if (formatDialog != null) {
                        formatDialog.dismiss();
                    }
                    showFormatResultDialog(FORMAT_TIME_OUT);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles two actions. Config replies carry the raw HTTP text in the "http" extra and the
     * device id in "deviceId". Reboot replies carry "result".
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

			String result = intent.getStringExtra("result");
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    String did = intent.getStringExtra("deviceId");

                    //不是当前查询 结果 排除
                    if (did != null && did.equals(dev.getDid())) {


                        // When checkInvalid returns false, the device is treated as not supporting
                        // this request, and the activity is closed.
                        if (!HttpUtils.checkInvalid(http)) {
                            exitDialog.dismiss();
                            ToastUtil.showToast(mActivity,
                                    getString(R.string.mirror_toast_unsupport));
                            mActivity.finish();
                            return;
                        }

                        // The response body is pulled out of the HTTP text. getHttpXmlInfo then
                        // gives a string that is only used to tell the reply type apart. A null
                        // string means the reply is ignored.
                        String xmlInfoStr = HttpUtils.getResponseXML(http);

                        String xmlInfo = HttpUtils.getHttpXmlInfo(xmlInfoStr);

                        if (xmlInfo == null)
                            return;

                        // A DiskList reply covers both the first load and every poll made by
                        // formatTimer, so initTableLayout runs for each of them.
                        if (xmlInfo.contains(GET_DISK_XML)) {
                            firstLoad = false;

                            exitDialog.dismiss();
                            mList = XmlUtils.parseDiskList(HttpUtils.getResponseXML(http));
                            initTableLayout();
                            return;

                        } else if (xmlInfo.contains("ResponseStatus")) {
                            // A ResponseStatus reply is acted on only when its requestURL contains
                            // the format path. Other status replies for this device are dropped
                            // without a message.
                            RESPONSESTATUS mRes = XmlUtils.parseResponse(HttpUtils.getResponseXML(http));
                            if (mRes.requestURL.contains(PUT_FORMAT_XML)) {
                                exitDialog.dismiss();
                                // Status code "0" means the device accepted the format. Any other
                                // code only shows a toast and starts no polling.
                                if ("0".equals(mRes.statusCode)) {
                                    // 格式化请求已接受，定时查询磁盘状态
                                    showFormattingDialog();
                                    // Starts polling the disk every 10 s, first
                                    // after 500 ms. The request is sent from the Timer thread.
                                    // Each reply comes back through this receiver and reaches
                                    // initTableLayout, which stops the timer once a final format
                                    // status arrives.
                                    formatTimer = new Timer();
                                    formatTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            DevicesManage.getInstance().cmd902(dev.getDid(), GET_DISK, GET_DISK);
                                        }
                                    }, 500, 10 * 1000);
                                } else {
                                    ToastUtil.showToast(mActivity, getString(R.string.tips_format_sdcard_failed));

                                }
                                return;
                            }
                        }
                    }
                    break;
                // This is the reply to remoteReboot sent from the result dialog. Only the exact
                // string "ok" counts as success.
                case "com.welteren.gcd10000.RET_REMOTE_REBOOT":
                    if (exitDialog != null) {
                        exitDialog.dismiss();
                    }
                    if ("ok".equals(result)) {
                        ToastUtil.showToast(mActivity, getString(R.string.dev_reboot_success));
                    } else {
                        ToastUtil.showToast(mActivity, getString(R.string.dev_reboot_error));
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Serves both timeouts. After 10 s the wait dialog may still be showing, which gives TIME_OUT.
     * After the 120 s delay set by showFormattingDialog, the progress dialog may still be up,
     * which gives FORMAT_TIME_OUT. Callers remove any pending copy before posting, so only one
     * deadline is active at a time.
     */
    private Runnable exitRunable = new Runnable() {
        @Override
        public void run() {
            if (exitDialog.isShowing()) {
                handler.sendEmptyMessage(TIME_OUT);
            }
            if (!firstLoad && formatDialog != null && formatDialog.isShowing()) {
                handler.sendEmptyMessage(FORMAT_TIME_OUT);
            }
        }
    };

    /**
     * Only looks up the views. Listeners and data are attached later in initData.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_sdcard, container, false);
        tvName = (TextView) view.findViewById(R.id.frag_sdcard_name);
        tvTotal = (TextView) view.findViewById(R.id.frag_sdcard_total);
        tvUse = (TextView) view.findViewById(R.id.frag_sdcard_use);
        tvStatus = (TextView) view.findViewById(R.id.frag_sdcard_status);
        btnFormat = (Button) view.findViewById(R.id.frag_sdcard_format);
        return view;
    }

    /**
     * Order matters here. The receiver must be registered before cmd902 sends the query, so the
     * reply is not missed. dev must be read from FList before any use of dev.getDid().
     */
    @Override
    protected void initData() {
        mActivity = getActivity();
        btnFormat.setOnClickListener(this);

        regFilter();

        dev = FList.getInstance().get(position);
        DevicesManage.getInstance().cmd902(dev.getDid(), GET_DISK, GET_DISK);
        channelSize = dev.getChannelSize();

        if (exitDialog == null) {
            exitDialog = new Dialog(mActivity, R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }
        exitDialog.show();
        // The 10 s deadline for the first DiskList reply. The receiver dismisses exitDialog when
        // that reply arrives, so the later check fails and nothing fires.
        handler.postDelayed(exitRunable, 10 * 1000);
    }

    /**
     * The format request is sent only after the user confirms in an AlertDialog. Choosing cancel
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_sdcard_format:
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.tips_format_sdcard_confirm))
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        DevicesManage.getInstance().cmd902(
                                                dev.getDid(), PUT_FORMAT, PUT_FORMAT);

                                        // The wait dialog is shown again while the PUT reply is
                                        // pending. The deadline is reset so an older pending run
                                        // cannot fire early.
                                        exitDialog.show();
                                        handler.removeCallbacks(exitRunable);
                                        handler.postDelayed(exitRunable, 10 * 1000);
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                break;
            default:
                break;
        }
    }

    /**
     * Fills the labels from the first disk in mList. It also checks the format status while a
     * format dialog exists, and stops polling when a final status arrives.
     */
    private void initTableLayout() {
        // This only disables the button, and only when the capacity string is exactly "0".
        if ("0".equals(mList.get(0).TotalCapacity)) {
            btnFormat.setEnabled(false);
        }

        // The capacity is divided by 1024 and rounded half-up to one decimal place. For example,
        // "15000" gives 14.648… and shows as "14.6 G". "2048" gives 2.0 and shows as "2.0 G".
        double d = Double.parseDouble(mList.get(0).TotalCapacity) / 1024;
        BigDecimal bigDecimal = new BigDecimal(d);
        d = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        tvTotal.setText(d + " G");

        d = Double.parseDouble(mList.get(0).AvailableCapacity) / 1024;
        bigDecimal = new BigDecimal(d);
        d = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        tvUse.setText(d + " G");

        tvName.setText(mList.get(0).DiskTypeName);

        // An attribute not matched below leaves tvStatus with its previous text.
        String attrStr=mList.get(0).DiskStorageAttribute;
        if (DISK_STATUS_IDLE.equals(attrStr)) {
            tvStatus.setText(getString(R.string.channel_status_disabled));
        }else if (DISK_STATUS_WRITTING.equals(attrStr)) {
            tvStatus.setText(getString(R.string.dev_sdcard_writting));
        }else if (DISK_STATUS_READING.equals(attrStr)) {
            tvStatus.setText(getString(R.string.dev_sdcard_reading));
        }else if (DISK_STATUS_EXCE.equals(attrStr)) {
            tvStatus.setText(getString(R.string.dev_sdcard_error_format));
        }else if (DISK_STATUS_ERROR.equals(attrStr)) {
            tvStatus.setText(getString(R.string.push_Device_Disk_Error));
        }else if (DISK_STATUS_READONLY.equals(attrStr)) {
            tvStatus.setText(getString(R.string.sdcard_set_status_ro));
        }else if (DISK_STATUS_READWRITE.equals(attrStr)) {
            tvStatus.setText(getString(R.string.sdcard_set_status_rw));
        }else if (DISK_STATUS_NO_SD.equals(attrStr)) {
            tvStatus.setText(getString(R.string.dev_sdcard_no_sdcard));
        }else if (DISK_STATUS_ATTR_EXCEP_FORMAT.equals(attrStr)) {
            tvStatus.setText(getString(R.string.dev_sdcard_error_format));
        }else if (DISK_STATUS_ATTR_EXCEP_DISK.equals(attrStr)) {
            tvStatus.setText(getString(R.string.dev_sdcard_format_failure));
        }else if (DISK_STATUS_ATTR_REBOOT.equals(attrStr)) {
            tvStatus.setText(getString(R.string.dev_sdcard_umount_failure));
        }


        // formatDialogTv is only non-null once the progress dialog has been built. The format
        // status is ignored until a format request has been accepted.
        if (formatDialogTv != null) {
            String codeStr = mList.get(0).DiskFormatStatus;
            if (DISK_STATUS_UN.equals(codeStr)) {
                // The raw status string is shown as-is, and polling continues.
                formatDialogTv.setText(codeStr);
                // 未格式化
            } else if (DISK_STATUS_ING.equals(codeStr)) {
                // 正在格式化
                formatDialogTv.setText(getString(R.string.sdcard_set_status_format));
            } else if (DISK_STATUS_ED.equals(codeStr)) {
                // Polling stops before the message is queued. The result dialog then opens after
                // this reply has been fully handled.
                formatTimer.cancel();
                // 已格式化
                formatDialogTv.setText(getString(R.string.tips_format_sdcard_success));
                Message msg = handler.obtainMessage();
                msg.what = DISK_STATUS_ED_MSG;
                handler.sendMessage(msg);
            } else if (DISK_STATUS_EXCEPTION.equals(codeStr)) {
                // 格式化NG
                formatTimer.cancel();
                formatDialogTv.setText(getString(R.string.dev_sdcard_format_failure));
                Message msg = handler.obtainMessage();
                msg.what = DISK_STATUS_EXCEPTION_MSG;
                handler.sendMessage(msg);
            } else if (DISK_STATUS_REBOOT.equals(codeStr)) {
                // umount NG 需要重启
                formatTimer.cancel();
                formatDialogTv.setText(getString(R.string.dev_sdcard_umount_failure));
                Message msg = handler.obtainMessage();
                msg.what = DISK_STATUS_REBOOT_MSG;
                handler.sendMessage(msg);
            } else if (DISK_STATUS_BUSY.equals(codeStr)) {
                // 设备忙 需要重启
                formatTimer.cancel();
                formatDialogTv.setText(getString(R.string.dev_sdcard_busy));
                Message msg = handler.obtainMessage();
                msg.what = DISK_STATUS_BUSY_MSG;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Registered on the host activity. onDestroy must unregister it, or the activity keeps sending
     * broadcasts to a destroyed fragment.
     */
    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("com.welteren.gcd10000.RET_REMOTE_REBOOT");

        mActivity.registerReceiver(receiver, filter);
    }

    /**
     * Selects which FList device this fragment shows. It only takes effect if called before
     * initData.
     */
    public void setPosition(int position) {
        this.position = position;
    }


    /**
     * Any Timer thread still running would keep sending disk queries after the fragment is gone,
     * so it is cancelled here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);

        if (formatTimer != null) {
            formatTimer.cancel();
        }
        // A pending timeout or status message would reach a fragment that is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The first call builds the dialog and binds formatDialogTv to its text view. Later calls only
     * show it again. The wait deadline is replaced with 120 s, which gives the device time to
     * format before FORMAT_TIME_OUT.
     */
    private void showFormattingDialog() {
        if (formatDialog == null) {
            formatDialog = new CustomDialog(mActivity, R.style.CommonDialogStyle, R.layout.dialog_format);
            formatDialog.setCanceledOnTouchOutside(false);
            formatDialog.setCancelable(false);
            formatDialog.show();
            formatDialogTv = (TextView) formatDialog.findViewById(R.id.dialog_format_tv);
        } else {
            formatDialog.show();
        }
        // This removes the 10 s deadline posted when the PUT request was sent.
        handler.removeCallbacks(exitRunable);
        handler.postDelayed(exitRunable, 120 * 1000);
    }

    /**
     * Builds a new 200 dp wide dialog each time it is called. The title text depends on type. The
     * reboot, busy and timeout types also relabel both buttons and make the left one visible.
     */
    private void showFormatResultDialog(int type) {
        CustomDialog resultDialog = new CustomDialog(mActivity, R.style.CommonDialogStyle, R.layout.dialog_format_result);
        resultDialog.setCanceledOnTouchOutside(false);
        resultDialog.setCancelable(false);
        resultDialog.show();
        WindowManager.LayoutParams lp = resultDialog.getWindow().getAttributes();
        lp.width = DimensionConvert.dip2px(getActivity(), 200);
        resultDialog.getWindow().setAttributes(lp);
        TextView tvCancel = (TextView) resultDialog.findViewById(R.id.dialog_format_result_cancel);
        TextView tvSure = (TextView) resultDialog.findViewById(R.id.dialog_format_result_sure);
        TextView tvTitle = (TextView) resultDialog.findViewById(R.id.dialog_format_result_tv);
        final int curType = type;

        // For the success and failure types, only the title changes. The buttons keep the text and
        // visibility set by the layout.
        if (DISK_STATUS_ED_MSG == type) {
            tvTitle.setText(getString(R.string.tips_format_sdcard_success));
        } else if (DISK_STATUS_EXCEPTION_MSG == type) {
            tvTitle.setText(getString(R.string.dev_sdcard_format_failure));
        } else if (DISK_STATUS_REBOOT_MSG == type) {
            tvTitle.setText(getString(R.string.dev_sdcard_umount_failure));
            tvCancel.setText(getString(R.string.dev_sd_immed_reboot));
            tvSure.setText(getString(R.string.cancel));
            tvCancel.setVisibility(View.VISIBLE);
        } else if (DISK_STATUS_BUSY_MSG == type) {
            tvTitle.setText(getString(R.string.dev_sdcard_busy));
            tvCancel.setText(getString(R.string.dev_sd_immed_reboot));
            tvSure.setText(getString(R.string.cancel));
            tvCancel.setVisibility(View.VISIBLE);
        } else if (FORMAT_TIME_OUT == type) {
            tvTitle.setText(getString(R.string.dev_sdcard_timeout));
            tvCancel.setText(getString(R.string.dev_sd_immed_reboot));
            tvSure.setText(getString(R.string.cancel));
            tvCancel.setVisibility(View.VISIBLE);
        }
        // For the reboot, busy and timeout types, this button asks the device to reboot. It then
        // waits up to 10 s for the reply. If no reply comes, TIME_OUT closes the activity. For the
        // other types, it only closes the dialog.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (curType == DISK_STATUS_REBOOT_MSG || curType == DISK_STATUS_BUSY_MSG
                        || curType == FORMAT_TIME_OUT) {
                    DevicesManage.getInstance().remoteReboot(dev.getDid());
                    exitDialog.show();
                    handler.removeCallbacks(exitRunable);
                    handler.postDelayed(exitRunable, 1000 * 10);
                }
                resultDialog.dismiss();
            }
        });
        // Always just closes the dialog. For the reboot, busy and timeout types it is labelled as
        // cancel.
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultDialog.dismiss();
            }
        });
    }
}
