/*
 * Acts as a singleton front end for controlling networked cameras through a P2P library. initAll
 * starts the P2P layer, a thread pool and 16 decoder channels, and deinitAll releases them. Most
 * request methods build a small JSON object and send it with a numeric command code through
 * P2PNewDev, but a DID that starts with "p6s---" is handed to P2PNewDevProtocol instead, and
 * cmd902 may reach such a device over plain HTTP. Replies arrive as byte packets in
 * receiveCommand, which checks the 16-byte header and passes the text to receiveCmd, which
 * dispatches by command code to the listener set with setCallBack. Listeners, tag_902 and the
 * ConstantsCore arrays are static shared state, and initAll must run before checkStatus or cmd902
 * because both submit work to cachedThreadPool.
 */
package com.welteren.gcd10000.core.global;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.PwdPolicyUtils;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListenerByProtocol;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.utils.Utils;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对设备做出控制.
 */
public class DevicesManage {
    /**
     * Log tag used by every Utils.showLog and Log.e call in this class except the two HTTP
     * runnables in cmd902, which log under "cmd902".
     */
    public static final String TAG = "SDK";
    public static final String m_kyptpStrInitStringApp = "EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH";
    /**
     * Passed as bytes to PPCS_Initialize in initAll; it is the only init string here that reaches
     * the P2P library.
     */
    private static final String m_strInitStringApp = "EBGDEKBKKHJKGGJJEIGKFIEEHCMHHJNAGMEFBGCDBIJALHLLDHALCEPMGHLFJLLHAGMEKIDDODMLBBCFJDMH";

    public static final String m_strInitStringServerApp = "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH";
    /**
     * Holds the singleton, which getInstance creates lazily on its first call.
     */
    private static DevicesManage manager = null;
    /**
     * 设备连接回调.
     */
    public static ISettingListener mSettingListener = null;
    /**
     * 协议回调.
     */
    public static ISettingListenerByProtocol mSettingListenerByProtocol =
            null;

    public static final String m_szwaaaInitStringApp =
            "EEGDFHBAKMIIGIJCEBHLFFEOGGNEHBMHHAFPAMDMADJNKNKFDCAHDBPEGPLGIGLGADNJKJDAOENEBJCKIC:SZWP2PKEY@";
    /**
     * Tag remembered by the last non-protocol cmd902 call and handed back with every command-902
     * text reply in receiveCmd. It is a single static slot, so when two requests overlap, both
     * replies carry the most recently stored tag.
     */
    private static String tag_902 = "";

    /**
     * 发送命令时使用的空附加参数.
     */
    private static final String[] DEFAULT_STRING = new String[0];
    /**
     * Created in initAll and stays null until then. checkStatus and cmd902 submit their work here,
     * so calling either before initAll fails when execute is called on null.
     */
    public ThreadPoolExecutor cachedThreadPool;
    /**
     * 协议检测设备状态设备Map.
     */
    private ConcurrentHashMap<String, Integer> m_didMapStatus = new
            ConcurrentHashMap<String, Integer>(
            16);

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private DevicesManage() {

    }

    /**
     * 获取单例.
     *
     * @return DevicesManage
     */
    public static synchronized DevicesManage getInstance() {
        // The method itself is synchronized on the class, so only one thread can ever see manager
        // as null and create it; the inner synchronized block adds nothing beyond that lock.
        if (manager == null) {
            synchronized (DevicesManage.class) {
                manager = new DevicesManage();
            }
        }
        return manager;
    }

    /**
     * P2P初始化.
     *
     * @return int
     */
    public int initAll() {
        // First，initialize the p2p system and get system configuration.
        int nRet = PPCS_APIs
                .PPCS_Initialize(m_strInitStringApp.getBytes());

        //通过JAVA获取可用处理器个数
        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        // Idle threads above the core count end after 1 second.
        int KEEP_ALIVE_TIME = 1;
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        // Calling initAll twice would otherwise leave the first pool's threads alive with no
        // reference to them.
        if (cachedThreadPool != null) {
            // The pool of an earlier initAll ends its threads once their tasks are done.
            cachedThreadPool.shutdown();
        }
        // A SynchronousQueue stores no tasks, so execute either hands the task to an idle thread
        // or starts a new one. With the maximum set to Integer.MAX_VALUE, a task is never rejected
        // or left waiting in a queue. Example: on a 4-core device the first 4 threads stay alive,
        // and a 6th concurrent task gets a 6th thread that ends after 1 idle second.
        cachedThreadPool =
                new ThreadPoolExecutor(NUMBER_OF_CORES, Integer.MAX_VALUE,
                        KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                        new SynchronousQueue<Runnable>());

        // Opens decoder channels named "0" through "15", each at 640x360 with the same trailing
        // argument 28. deinitAll releases the same 16 names, so the two loop bounds must stay
        // equal.
        for (int i = 0; i < 16; i++) {
            FfmpegIF.DecodeInitWithStringChannel(Integer.toString(i),
                    640, 360, 28
            );
        }
        // A value of -1 marks an H.265 decoder slot as not created; deinitAll calls
        // HWH265_APIs.delete only for slots that something else has set to another value.
        Arrays.fill(ConstantsCore.m_nInitH265DecoderMore, -1);
        // Both device handlers are initialised after the decoders and markers are ready, so they
        // start with a clean decoder state.
        P2PNewDev.getInstance().init();
        P2PNewDevProtocol.getInstance().init();
        // Refills the shared local-file header so that it is set before any recording or local
        // playback starts.
        initLocalHead();
        // Returns the PPCS_Initialize result unchanged; the decoder and handler setup runs
        // whatever that result is.
        return nRet;
    }

    /**
     * Writes a fixed 19-byte sequence into ConstantsCore.LOCAL_FILE_HEAD at indexes 0 to 18. The
     * array must already hold at least 19 elements. The method is static and is also called from
     * initAll, so the header can be rebuilt without a full init.
     */
    public static final void initLocalHead(){
        ConstantsCore.LOCAL_FILE_HEAD[0] = 0;
        ConstantsCore.LOCAL_FILE_HEAD[1] = 0;
        ConstantsCore.LOCAL_FILE_HEAD[2] = 1;

        ConstantsCore.LOCAL_FILE_HEAD[3] = -74;
        ConstantsCore.LOCAL_FILE_HEAD[4] = 72;
        ConstantsCore.LOCAL_FILE_HEAD[5] = 50;
        ConstantsCore.LOCAL_FILE_HEAD[6] = 54;
        ConstantsCore.LOCAL_FILE_HEAD[7] = 52;
        ConstantsCore.LOCAL_FILE_HEAD[8] = 19;
        ConstantsCore.LOCAL_FILE_HEAD[9] = 0;
        ConstantsCore.LOCAL_FILE_HEAD[10] = 0;
        ConstantsCore.LOCAL_FILE_HEAD[11] = 0;
        ConstantsCore.LOCAL_FILE_HEAD[12] = 1;
        ConstantsCore.LOCAL_FILE_HEAD[13] = 1;
        ConstantsCore.LOCAL_FILE_HEAD[14] = 0;
        ConstantsCore.LOCAL_FILE_HEAD[15] = -128;
        ConstantsCore.LOCAL_FILE_HEAD[16] = 7;
        ConstantsCore.LOCAL_FILE_HEAD[17] = 56;
        ConstantsCore.LOCAL_FILE_HEAD[18] = 4;
    }

    /**
     * 释放所有的p2p接口，释放解码器.
     *
     * @return int
     */
    public int deinitAll() {

        // Release the P2P system.
        int nRet = PPCS_APIs.PPCS_DeInitialize();
        // Release the H264 and H265 decoders
        for (int i = 0; i < 16; i++) {
            // Releases the same 16 channel names that initAll opened.
            FfmpegIF.DecodeReleaseWithStringChannel(Integer.toString(i));
            // Only slots whose marker is not -1 hold an H.265 decoder, so delete is skipped for
            // slots that were never created.
            if (ConstantsCore.m_nInitH265DecoderMore[i] != -1) {
                HWH265_APIs.delete(i);
            }
        }

        // Handler shutdown comes after the decoders have been released. The return value is the
        // earlier PPCS_DeInitialize result.
        P2PNewDev.getInstance().deinit();
        return nRet;
    }

    /**
     * 断开P2P Server连接.
     *
     * @return int
     */
    public int breakConnect() {
        // Passes the library's result straight through.
        return PPCS_APIs.PPCS_Connect_Break();
    }

    /**
     * 设置全局回调事件.
     *
     * @param settingListener ISettingListener
     */
    public void setCallBack(ISettingListener settingListener) {
        // Replaces the single static listener. Passing null makes receiveCmd drop every reply and
        // makes checkStatus skip its status callback.
        mSettingListener = settingListener;
    }

    /**
     * 设置全局回调事件,协议相关.
     *
     * @param settingListenerByProtocol ISettingListenerByProtocol
     */
    public void setCallBackByProtocol(ISettingListenerByProtocol
                                              settingListenerByProtocol) {
        // Used only by the "p6s---" branch of checkStatus to report device status.
        mSettingListenerByProtocol = settingListenerByProtocol;
    }

    /**
     * 注册音频、视频解码监听.
     *
     * @param in_strDID     String
     * @param channel       int
     * @param iAVListener   IAVListener
     */
    public void regAVListener(String in_strDID, int channel, IAVListener
            iAVListener) {
        // A null or empty DID is ignored, so nothing is registered.
        if (TextUtils.isEmpty(in_strDID)) {
            return;
        }

        // The "p6s---" prefix picks the handler. The same prefix test appears throughout this
        // class, and a DID must always go to the same handler for register and unregister calls to
        // pair up.
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().regAVListener(in_strDID, channel,
                    iAVListener);
        } else {
            P2PNewDev.getInstance().regAVListener(in_strDID, channel, iAVListener);
        }
    }

    /**
     * 注销音频、视频解码监听.
     *
     * @param in_strDID     String
     * @param channel       int
     * @param iAVListener   IAVListener
     */
    public void unregAVListener(String in_strDID, int channel, IAVListener iAVListener) {
        if (TextUtils.isEmpty(in_strDID)) {
            return;
        }

        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().unregAVListener(in_strDID, channel, iAVListener);
        } else {
            P2PNewDev.getInstance().unregAVListener(in_strDID, channel, iAVListener);
        }
    }

    /**
     * 断开设备连接.
     *
     * @param params String
     */
    public void disconnectDevice(String... params) {
        // A null or empty argument list does nothing. Only params[0] is checked for the prefix.
        if (null != params && params.length > 0) {
            // The protocol handler receives only the DID, while P2PNewDev receives the whole
            // argument array.
            if (params[0].startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().disconnectDev(params[0]);
            } else {
                P2PNewDev.getInstance().disconnectDev(params);
            }
        }
    }

    /**
     * 与P2P Server建立连接.
     *
     * @param in_strDID String
     * @return Connect ID
     */
    public static final int connectDevice(String in_strDID) {
        // Starts at -1 so that an empty DID returns -1, the same negative value checkStatus treats
        // as a failed connection.
        int ret = -1;
        if (TextUtils.isEmpty(in_strDID)) {
            return ret;
        }
        // Always uses P2PNewDev, whatever the DID prefix, and returns its result unchanged.
        ret = P2PNewDev.getInstance().connectDev(in_strDID);
        return ret;
    }

    /**
     * 与P2P Server重新建立连接.
     *
     * @param in_strDID String
     * @return int
     */
    public static final int reconnectDev(String in_strDID) {
        // -1 is returned only for a null or empty DID.
        int ret = -1;
        if (TextUtils.isEmpty(in_strDID)) {
            return ret;
        }
        // Any non-empty DID yields 0, set before the reconnect is started, so the return value
        // says nothing about whether the reconnect worked.
        ret = 0;
        P2PNewDev.getInstance().reconnectDev(in_strDID);
        return ret;
    }


    /**
     * 发送命令.
     *
     * @param DID       String
     * @param command   int
     * @param params    String
     */
    public void sendCommand(String DID, int command, String params) {
        // Sends the raw string bytes with the given command code and no trailing arguments. A null
        // params throws a NullPointerException here, which the catch turns into an error log, so
        // nothing is sent.
        try {
            P2PNewDev.getInstance().sendCommand(DID, command, params.getBytes(), params.getBytes().length);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
    }

    /**
     * 验证用户名密码.
     *
     * @param in_strDID      String
     * @param in_strName     String
     * @param in_strPassword String
     */
    @SuppressLint("DefaultLocale")
    public void verification(String in_strDID, String in_strName, String
            in_strPassword) {
        // Protocol devices do their own authentication. Other devices get a digest built here.
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().verification(in_strDID, in_strName, in_strPassword);
        } else {
            // The digest input is "DID:name:password" with the DID upper-cased. Example: DID
            // "abc", name "admin", password "1" gives md5("ABC:admin:1").
            StringBuffer tmp_auth = new StringBuffer();
            tmp_auth.append(in_strDID.toUpperCase()).append(":");
            tmp_auth.append(in_strName).append(":");
            tmp_auth.append(in_strPassword);
            String tmp_strAuth = PwdPolicyUtils.md5(tmp_auth.toString());

            // When the md5 helper returns null or an empty string, no login command is sent at
            // all.
            if (!TextUtils.isEmpty(tmp_strAuth)) {
                JSONObject json;
                json = new JSONObject();
                try {
                    json.accumulate("username", in_strName);
                    json.accumulate("auth", tmp_strAuth);
                    String jsonData = json.toString();
                    // Command 11 carries {"username", "auth"}, and receiveCmd routes the reply
                    // with the same code 11 to retAuth.
                    P2PNewDev.getInstance().sendCommand(in_strDID, 11,
                            jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
                } catch (Exception e) {
                    Utils.showLog(Log.ERROR, TAG, e.toString(), e);
                }
            }
        }
    }

    /**
     * 修改用户密码.
     *
     * @param in_strDID     String
     * @param username      String
     * @param oldPwd        String
     * @param newPwd        String
     */
    public void modifyPwd(String in_strDID, String username, String oldPwd, String newPwd) {
        // The DID is used exactly as given, not upper-cased as in verification.
        StringBuffer tmp_auth = new StringBuffer();
        tmp_auth.append(in_strDID).append(":");
        tmp_auth.append(username).append(":");
        tmp_auth.append(oldPwd);

        // Android's Base64.DEFAULT wraps long output and ends it with a newline, so the newline is
        // part of the auth and password values sent. Switching to NO_WRAP would change what the
        // device receives.
        String tmp_strAuth = Base64.encodeToString(tmp_auth.toString().getBytes(), Base64.DEFAULT);
        String newPassword = Base64.encodeToString(newPwd.getBytes(), Base64.DEFAULT);

        JSONObject json;
        json = new JSONObject();
        try {
            json.accumulate("username", username);
            json.accumulate("auth", tmp_strAuth);
            json.accumulate("new_password", newPassword);
            json.accumulate("confirm_password", newPassword);
            String jsonData = json.toString();
            // Command 12 sends both new_password and confirm_password with the same encoded value;
            // the reply comes back through retModifyPwd.
            P2PNewDev.getInstance().sendCommand(in_strDID,
                    12, jsonData.getBytes(), jsonData.getBytes().length);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
    }


    /**
     * 获取设备信息.
     *
     * @param in_strDID String
     */
    public void getDeviceInfo(String in_strDID) {
        // Non-protocol devices get an empty JSON object "{}" as command 200, and the reply reaches
        // retDeviceInfo.
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().getDeviceInfo(in_strDID);
        } else {
            JSONObject json = new JSONObject();
            String jsonData = json.toString();
            P2PNewDev.getInstance().sendCommand(in_strDID, 200,
                    jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        }
    }

    /**
     * 获取设备的能力集.
     *
     * @param in_strDID String
     */
    public void getDeviceCap(String in_strDID) {
        // Like getDeviceInfo but with code 201, and the reply goes to retDeviceCap.
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().getDeviceCap(in_strDID);
        } else {
            JSONObject json = new JSONObject();
            String jsonData = json.toString();
            P2PNewDev.getInstance().sendCommand(in_strDID, 201,
                    jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        }
    }

    /**
     * 打开视频.
     *
     * @param in_strDID     String
     * @param in_iChannel   String
     * @param in_iQuality   String
     * @param force         String
     */
    public synchronized void openVideoStream(String in_strDID, String
            in_iChannel, String in_iQuality,
                                             String force) {
        // The whole method is synchronized together with closeVideoStream, so open and close
        // requests from different threads are sent one at a time. The protocol handler does not
        // receive force.
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().openVideoStream(in_strDID, in_iChannel, in_iQuality);
        } else {
            JSONObject json;
            json = new JSONObject();
            try {
                json.accumulate("channel", in_iChannel);
                json.accumulate("quality", in_iQuality);
                // A null force leaves the key out of the JSON entirely instead of sending a null
                // value.
                if (force != null) {
                    json.accumulate("force", force);
                }
                String jsonData = json.toString();
                // The channel string is passed as the trailing argument, so P2PNewDev receives it
                // alongside command 100; the reply reaches retOpenStream.
                P2PNewDev.getInstance().sendCommand(in_strDID, 100,
                        jsonData.getBytes(), jsonData.getBytes().length, in_iChannel);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
        }
    }


    /**
     * 断开视频.
     *
     * @param in_strDID     String
     * @param in_iChannel   String
     */
    public synchronized void closeVideoStream(String in_strDID, String
            in_iChannel) {
        // Sends {"channel"} as command 101 with the channel as trailing argument. Because it is
        // synchronized with openVideoStream, a close cannot be sent between the steps of an open.
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().closeVideoStream(in_strDID, in_iChannel);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", in_iChannel);
                String jsonData = json.toString();
                // The reply to command 101 is routed to retCloseStream.
                P2PNewDev.getInstance().sendCommand(in_strDID, 101,
                        jsonData.getBytes(), jsonData.getBytes().length, in_iChannel);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
        }
    }

    /**
     * 打开音频.
     *
     * @param in_strDID     String
     * @param in_iChannel   String
     */
    public void openAudioStream(String in_strDID, String in_iChannel) {
        // Command 102 carries only the channel, and the reply goes to retAudioStart.
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().openAudioStream(in_strDID, in_iChannel);
        } else {
            JSONObject json;
            json = new JSONObject();
            try {
                json.accumulate("channel", in_iChannel);
                String jsonData = json.toString();
                // The trailing argument here is the empty DEFAULT_STRING array, not the channel.
                P2PNewDev.getInstance().sendCommand(in_strDID, 102,
                        jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
        }
    }

    /**
     * 断开音频.
     *
     * @param in_strDID     String
     * @param in_iChannel   String
     */
    public void closeAudioStream(String in_strDID, String in_iChannel) {
        // For non-protocol devices the local audio buffer is cleared before the stop request
        // (command 103) is sent.
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().closeAudioStream(in_strDID, in_iChannel);
        } else {
            JSONObject json;
            json = new JSONObject();
            try {
                json.accumulate("channel", in_iChannel);
                String jsonData = json.toString();
                // Buffered audio is dropped first, so the stop request is sent with nothing left
                // in the buffer.
                clearAudioData(in_strDID);
                P2PNewDev.getInstance().sendCommand(in_strDID, 103, jsonData
                                .getBytes(),
                        jsonData.getBytes().length, DEFAULT_STRING);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
        }
    }

    /**
     * 清除音频数据.
     * @param in_strDID String
     */
    public void clearAudioData(String in_strDID) {
        // The DID is not used; P2PNewDev keeps one audio buffer, and this call clears it.
        P2PNewDev.getInstance().clearAudioData();
    }

    /**
     * 命令响应.
     *
     * @param in_strDID String
     * @param in_pData  byte[]
     */
    public static void receiveCommand(String in_strDID, byte[] in_pData) {
        // A packet needs at least the 16-byte header; null or shorter packets are dropped without
        // a log.
        if (null == in_pData || in_pData.length < 16) {
            return;
        }
        // The header is read with PublicFunction.getLong over byte ranges 0–3 for the system code,
        // 4–5 for the command code and 12–15 for the payload length.
        int iSysCode = PublicFunction.getLong(in_pData, 0, 3);
        int iCmdCode = PublicFunction.getLong(in_pData, 4, 5);
        int iCmdLength = PublicFunction.getLong(in_pData, 12, 15);

        // The declared payload must fit after the header. Example: a 100-byte packet allows a
        // length up to 84, and 85 is logged and dropped.
        if (iCmdLength > in_pData.length - 16) {
            Utils.showLog(Log.ERROR, TAG, "invalid command length: " + iCmdLength);
            return;
        }

        // A zero or negative length passes the check above but dispatches nothing, so a reply with
        // an empty body never reaches a listener.
        if (iCmdLength > 0) {
            String tmp_strResult;
            try {
                // The payload is decoded as UTF-8 text even for binary replies such as snapshots.
                // Those cases read the raw bytes from the original array instead.
                tmp_strResult = new String(in_pData, 16, iCmdLength, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showLog(Log.ERROR, TAG, e.toString());
                return;
            }

            // The full packet is passed on as well, so cases that need binary data can read it
            // past the 16-byte header.
            receiveCmd(in_strDID, iSysCode, iCmdCode, iCmdLength, tmp_strResult, in_pData);
        }
    }

    /**
     * 处理响应命令.
     *
     * @param in_strDID       String
     * @param iSysCode        int
     * @param iCmdCode        int
     * @param iCmdLength      int
     * @param tmp_strResult   String
     * @param byteDatas       byte[]
     */
    public static void receiveCmd(String in_strDID, int iSysCode, int iCmdCode, int
            iCmdLength, String tmp_strResult, byte[] byteDatas) {
        // With no listener set, every reply is discarded.
        if (null != mSettingListener) {
            // Only packets carrying this one system code are dispatched; any other code is
            // ignored.
            if (0xFF0001A3 == iSysCode) {
                // Each reply code matches the code of the request method that sent it, for example
                // 100 from openVideoStream or 202 from getDeviceSysTime.
                switch (iCmdCode) {
                    case 11:
                        mSettingListener.retAuth(in_strDID, tmp_strResult);
                        break;
                    case 12:
                        mSettingListener.retModifyPwd(in_strDID,
                                tmp_strResult);
                        break;
                    case 13:
                        mSettingListener.retGetFirewareDescList(in_strDID, tmp_strResult);
                        break;
                    case 14:
                        mSettingListener.startUpgrade(in_strDID, tmp_strResult);
                        break;
                    case 15:
                        mSettingListener.stopUpgrade(in_strDID, tmp_strResult);
                        break;
                    case 16:
                        mSettingListener.getUpgradeStatus(in_strDID, tmp_strResult);
                        break;
                    case 17:
                        mSettingListener.resumeFactory(in_strDID, tmp_strResult);
                        break;
                    case 100:
                        mSettingListener.retOpenStream(in_strDID, tmp_strResult);
                        break;
                    case 101:
                        mSettingListener.retCloseStream(in_strDID, tmp_strResult);
                        break;
                    case 102:
                        mSettingListener.retAudioStart(in_strDID, tmp_strResult);
                        break;
                    case 103:
                        mSettingListener.retAudioStop(in_strDID, tmp_strResult);
                        break;
                    case 104:
                        mSettingListener.startTalk(in_strDID, tmp_strResult);
                        break;
                    case 105:
                        mSettingListener.speak(in_strDID, tmp_strResult);
                        break;
                    case 106:
                        mSettingListener.stopTalk(in_strDID, tmp_strResult);
                        break;
                    case 107:
                        mSettingListener.retStartDownload(in_strDID, tmp_strResult);
                        break;
                    case 108:
                        mSettingListener.retDownload(in_strDID, tmp_strResult);
                        break;
                    case 109:
                        mSettingListener.retStopDownload(in_strDID, tmp_strResult);
                        break;
                    case 200:
                        mSettingListener.retDeviceInfo(in_strDID, tmp_strResult);
                        break;
                    case 201:
                        mSettingListener.retDeviceCap(in_strDID, tmp_strResult);
                        break;
                    case 202:
                        mSettingListener.retGetDeviceTime(in_strDID,
                                tmp_strResult);
                        break;
                    case 203:
                        mSettingListener.retSetDeviceTime(in_strDID,
                                tmp_strResult);
                        break;
                    case 204:
                        mSettingListener.retGetDeviceQuality(in_strDID,
                                tmp_strResult);
                        break;
                    case 205:
                        mSettingListener.retSetDeviceQuality(in_strDID,
                                tmp_strResult);
                        break;
                    case 206:
                        mSettingListener.retGetRecordSchedule(in_strDID,
                                tmp_strResult);
                        break;
                    case 207:
                        mSettingListener.retSetRecordSchedule(in_strDID,
                                tmp_strResult);
                        break;
                    case 208:
                        mSettingListener.retGetIRcutSetting(in_strDID, tmp_strResult);
                        break;
                    case 209:
                        mSettingListener.retSetIRcutSetting(in_strDID, tmp_strResult);
                        break;
                    case 210:
                        mSettingListener.getMirrorMode(in_strDID, tmp_strResult);
                        break;
                    case 211:
                        mSettingListener.setMirrorMode(in_strDID, tmp_strResult);
                        break;
                    case 212:
                        mSettingListener.getEmailSetting(in_strDID, tmp_strResult);
                        break;
                    case 213:
                        mSettingListener.setEmailSetting(in_strDID, tmp_strResult);
                        break;
                    case 214:
                        mSettingListener.getMotion(in_strDID, tmp_strResult);
                        break;
                    case 215:
                        mSettingListener.setMotion(in_strDID, tmp_strResult);
                        break;
                    case 216:
                        mSettingListener.getDST(in_strDID, tmp_strResult);
                        break;
                    case 217:
                        mSettingListener.setDST(in_strDID, tmp_strResult);
                        break;
                    case 218:
                        mSettingListener.getCodecCfg(in_strDID, tmp_strResult);
                        break;
                    case 219:
                        mSettingListener.setCodecCfg(in_strDID, tmp_strResult);
                        break;
                    case 220:
                        mSettingListener.getOSD(in_strDID, tmp_strResult);
                        break;
                    case 221:
                        mSettingListener.setOSD(in_strDID, tmp_strResult);
                        break;
                    case 300:
                        mSettingListener.retPTZCap(in_strDID, tmp_strResult);
                        break;
                    case 301:
                        mSettingListener.retPTZNormal(in_strDID, tmp_strResult);
                        break;
                    case 302:
                        mSettingListener.retPTZPreset(in_strDID, tmp_strResult);
                        break;
                    case 303:
                        mSettingListener.retPTZTrack(in_strDID, tmp_strResult);
                        break;
                    case 304:
                        mSettingListener.retPTZCruise(in_strDID, tmp_strResult);
                        break;
                    case 400:
                        mSettingListener.retGetRecordInfoByMonth(in_strDID,
                                tmp_strResult);
                        break;
                    case 401:
                        mSettingListener.retGetRecordinfoByDay(in_strDID, tmp_strResult);
                        break;
                    case 402:
                        mSettingListener.retPlaybackStart(in_strDID, tmp_strResult);
                        break;
                    case 403:
                        mSettingListener.retPlaybackSpeed(in_strDID, tmp_strResult);
                        break;
                    case 404:
                        mSettingListener.retPlaybackManageChannel(in_strDID,
                                tmp_strResult);
                        break;
                    case 405:
                        mSettingListener.retPlaybackSeek(in_strDID, tmp_strResult);
                        break;
                    case 406:
                        mSettingListener.retPlaybackClose(in_strDID, tmp_strResult);
                        break;
                    case 407:
                        mSettingListener.retPlaybackPause(in_strDID, tmp_strResult);
                        break;
                    case 500:
                        // Checks the bounds again, because receiveCmd is public and may be called
                        // directly with a length receiveCommand never checked.
                        if (null == byteDatas || iCmdLength < 0
                                || iCmdLength > byteDatas.length - 16) {
                            break;
                        }
                        // Copies exactly the payload bytes after the 16-byte header, so the
                        // listener gets the binary snapshot without the header.
                        byte[] dst = new byte[iCmdLength];
                        System.arraycopy(byteDatas, 16, dst, 0, iCmdLength);
                        mSettingListener.retSnapshot(in_strDID, dst);
                        break;
                    case 501:
                        mSettingListener.remoteReboot(in_strDID, tmp_strResult);
                        break;
                    case 502:
                        mSettingListener.getNetcardInfo(in_strDID, tmp_strResult);
                        break;
                    case 600:
                        mSettingListener.retGetSDcardInfo(in_strDID, tmp_strResult);
                        break;
                    case 601:
                        mSettingListener.retFormatSDcard(in_strDID, tmp_strResult);
                        break;
                    case 602:
                        mSettingListener.retGetSDcardFormattingProcess(in_strDID,
                                tmp_strResult);
                        break;
                    case 700:
                        mSettingListener.getWifiInfo(in_strDID, tmp_strResult);
                        break;
                    case 701:
                        mSettingListener.setWifiInfo(in_strDID, tmp_strResult);
                        break;
                    case 702:
                        mSettingListener.enterAPMode(in_strDID, tmp_strResult);
                        break;
                    case 703:
                        mSettingListener.getNetcfg(in_strDID, tmp_strResult);
                        break;
                    case 704:
                        mSettingListener.setNetcfg(in_strDID, tmp_strResult);
                        break;
                    case 705:
                        mSettingListener.getAPList(in_strDID, tmp_strResult);
                        break;
                    // Code 0 has no request method in this class and is passed on as
                    // retTooManyClient.
                    case 0:
                        mSettingListener.retTooManyClient(in_strDID,
                                tmp_strResult);
                        break;
                    case 800:
                        mSettingListener.message(in_strDID, tmp_strResult);
                        break;
                    case 900:
                        mSettingListener.getVencPrompt(in_strDID, tmp_strResult);
                        break;
                    case 901:
                        mSettingListener.setVencPrompt(in_strDID, tmp_strResult);
                        break;
                    case 902:
                        // Replies of 3000 bytes or less are always treated as text, even if they
                        // contain an image header.
                        if (iCmdLength > 3000) {
                            int offset;
                            boolean isImage = false;
                            // The HTTP header ends at the first blank line, and only that part is
                            // searched for the JPEG content type. Without a blank line, isImage
                            // stays false.
                            int first = tmp_strResult.indexOf("\r\n\r\n");
                            if (first != -1) {
                                isImage = tmp_strResult.substring(0, first).contains("image/jpeg");
                            }
                            // For an image, the Content-Length value is read from between
                            // "Content-Length:" and the following "\r\nContent-Type", so the
                            // header must list them in that order.
                            if (isImage) {// 图片
                                String dataLength = tmp_strResult.substring
                                        (tmp_strResult.indexOf("Content-Length:") + 15, tmp_strResult.indexOf
                                                ("\r\nContent-Type"));
                                // trim removes the spaces around the number before parsing.
                                int imageLength = Integer.parseInt(dataLength.trim());
                                // 图片数据位于命令末尾，16为命令头长度
                                offset = iCmdLength - imageLength + 16;
                                // offset = iCmdLength - imageLength + 16 places the image at the
                                // end of the payload. Example: iCmdLength 5000 and Content-Length
                                // 4600 give offset 416, so bytes 416 to 5015 are the image. The
                                // checks make sure that range lies inside byteDatas; if it does
                                // not, nothing is delivered.
                                if (imageLength >= 0 && offset >= 0 && null != byteDatas
                                        && offset <= byteDatas.length - imageLength) {
                                    mSettingListener.getScreenShotByHttp(in_strDID, byteDatas, offset, imageLength);
                                }
                            } else {// 文本
                                // A large non-image reply is returned as text together with the
                                // tag saved by cmd902.
                                mSettingListener.getSetConfigByHttp(in_strDID, tmp_strResult, tag_902);
                            }
                        } else {// 文本
                            // Short replies take the same text path as large non-image ones.
                            mSettingListener.getSetConfigByHttp(in_strDID, tmp_strResult, tag_902);
                        }
                        break;
                    case 903:
                        mSettingListener.setDeviceUpdate(in_strDID, tmp_strResult);
                        break;
                    case 905:
                        mSettingListener.getLight(in_strDID, tmp_strResult);
                        break;
                    case 906:
                        mSettingListener.setLight(in_strDID, tmp_strResult);
                        break;
                    case 1100:
                        mSettingListener.getChannelList(in_strDID, tmp_strResult);
                        break;
                    case 1101:
                        mSettingListener.setChannelList(in_strDID, tmp_strResult);
                        break;
                    case 1102:
                        mSettingListener.getDetectedDeviceList(in_strDID, tmp_strResult);
                        break;

                    case 1104:
                        mSettingListener.getChanelStatusList(in_strDID, tmp_strResult);
                        break;
                    // Unknown codes, including 1103, are ignored.
                    default:
                        break;
                }
            }
        }
    }

    // 获取时间

    /**
     * 获取设备系统时间.
     *
     * @param did String
     * @return int
     */
    public int getDeviceSysTime(String did) {
        // Sends "{}" as command 202 and returns the sendCommand result. The time itself comes back
        // later through retGetDeviceTime.
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance()
                .sendCommand(did, 202, json.toString().getBytes(), json
                        .toString().getBytes().length);
    }

    // 设置时间

    /**
     * 设置设备系统时间.
     *
     * @param did       String
     * @param calendar  Calendar
     * @return int
     */
    public int setDeviceSysTime(String did, Calendar calendar) {
        // A null calendar still sends command 203, with an empty "{}" body.
        JSONObject json = new JSONObject();
        if (null != calendar) {
            try {
                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so 1 is added. For example, March is 2 in Calendar
                // and is sent as "3".
                int month = calendar.get(Calendar.MONTH) + 1;
                int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
                int hour_of_day = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);

                TimeZone timeZone = calendar.getTimeZone();
                // The raw offset in milliseconds becomes seconds and leaves out daylight saving.
                // Example: a UTC+8 zone gives 28800000 / 1000 = 28800, and UTC-5 gives -18000.
                int raw = timeZone.getRawOffset() / 1000;

                json.accumulate("year", Integer.toString(year));
                json.accumulate("month", Integer.toString(month));
                json.accumulate("day", Integer.toString(day_of_month));
                json.accumulate("hour", Integer.toString(hour_of_day));
                json.accumulate("minute", Integer.toString(minute));
                json.accumulate("second", Integer.toString(second));
                // Every field, including the offset, is sent as a decimal string rather than a
                // JSON number.
                json.accumulate("tz_offset", Integer.toString(raw));
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
        }
        // If building the JSON fails partway, the fields added so far are still sent.
        return P2PNewDev.getInstance().sendCommand(did, 203, json.toString().getBytes(),
                json.toString().getBytes().length);
    }


    /**
     * 获取设备图像质量.
     *
     * @param did       String
     * @param ichannel  String
     */
    public synchronized void getDeviceImageQuality(String did, String ichannel) {
        // Synchronized like the stream methods. Sends {"channel"} as command 204, and the reply
        // reaches retGetDeviceQuality.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().getDeviceImageQuality(did, ichannel);
        } else {
            JSONObject json;
            json = new JSONObject();
            try {
                json.accumulate("channel", ichannel);
                String jsonData = json.toString();
                P2PNewDev.getInstance().sendCommand(did, 204, jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
        }
    }

    /**
     * 设置设备图像质量.
     *
     * @param did       String
     * @param channel   int
     * @param jsonData  String
     */
    public void setDeviceImageQuality(String did, int channel, String jsonData) {
        // The protocol handler takes the quality as an int, so jsonData must be a plain number
        // there. Integer.parseInt is outside any try here, so a non-numeric value throws to the
        // caller.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().setDeviceImageQuality(did, Integer.toString(channel),
                    Integer.parseInt
                    (jsonData));
        } else {
            // Other devices are sent the request only when jsonData is exactly one character, such
            // as "3"; any longer or empty value sends nothing.
            if (jsonData.length() == 1) {
                JSONObject json = new JSONObject();
                try {
                    JSONObject video = new JSONObject();
                    // The codec is always sent as "h264", and the audio part is always an empty
                    // object.
                    video.accumulate("codec", "h264");
                    video.accumulate("quality", jsonData);

                    JSONObject audio = new JSONObject();
                    json.accumulate("audio", audio);
                    json.accumulate("video", video);
                    json.accumulate("channel", Integer.toString(channel));
                    String s = json.toString();
                    P2PNewDev.getInstance().sendCommand(did, 205,
                            s.getBytes(), s.getBytes().length, DEFAULT_STRING);
                } catch (Exception e) {
                    Utils.showLog(Log.ERROR, TAG, e.toString(), e);
                }
            }
        }
    }

    /**
     * 获取PTZ设备的参数集.
     *
     * @param did       String
     * @param channel   String
     * @return int
     */
    public int ptzCap(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        // Always uses P2PNewDev, whatever the prefix; the reply code 300 reaches retPTZCap.
        return P2PNewDev.getInstance()
                .sendCommand(did, 300, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    // 云台控制

    /**
     * 依据PTZ官方条件转动.
     *
     * @param did       String
     * @param channel   String
     * @param cmd       String
     * @param speed     String
     * @param lastTime  String
     * @param action    String
     */
    public void ptzNormal(String did, String channel, String cmd, String speed, String lastTime,
                          String action) {
        // The protocol handler is not given action.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().ptzNormal(did, channel, cmd, speed, lastTime);
        } else {
            JSONObject json;
            json = new JSONObject();

            try {
                json.accumulate("channel", channel);
                json.accumulate("cmd", cmd);
                json.accumulate("speed", speed);
                json.accumulate("lasttime", lastTime);
                // A null action leaves the key out, unlike ptzControl, which always adds it.
                if (action != null) {
                    json.accumulate("action", action);
                }
                String jsonData = json.toString();
                P2PNewDev.getInstance().sendCommand(did, 301,
                        jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
        }
    }

    /**
     * 依据PTZ官方条件转动.
     *
     * @param did       String
     * @param channel   String
     * @param cmd       String
     * @param speed     String
     * @param lastTime  String
     * @param action    String
     * @return int
     */
    public int ptzControl(String did, String channel, String cmd, String speed, String lastTime,
                          String action) {
        // Same command 301 as ptzNormal, but always through P2PNewDev, and the sendCommand result
        // is returned.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("speed", speed);
            json.accumulate("lasttime", lastTime);
            json.accumulate("action", action);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        // The reply goes to retPTZNormal, the same as for ptzNormal.
        return P2PNewDev.getInstance()
                .sendCommand(did, 301, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * PTZ预置位.
     *
     * @param did       String
     * @param channel   String
     * @param cmd       String
     * @param index     String
     * @return int
     */
    public int ptzPreset(String did, String channel, String cmd, String index) {
        // The preset index is sent under the key "id" as command 302, and the reply reaches
        // retPTZPreset.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("id", index);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 302, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * PTZ追踪.
     *
     * @param did       String
     * @param channel   String
     * @param cmd       String
     * @param index     String
     * @return int
     */
    public int ptzTrack(String did, String channel, String cmd, String index) {
        // Same shape as ptzPreset but with command 303, and the reply reaches retPTZTrack.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("id", index);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 303, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * PTZ线路.
     *
     * @param did       String
     * @param channel   String
     * @param cmd       String
     * @param index     String
     * @param presetId  String
     * @param speed     String
     * @param lastTime  String
     * @return int
     */
    public int ptzCruise(String did, String channel, String cmd, String index, String presetId,
                         String speed, String lastTime) {
        // Command 304 always carries channel, cmd and cruise_id, and the reply reaches
        // retPTZCruise.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("cruise_id", index);
            // Each of the three optional fields is left out when null or empty, so one method
            // covers cruise commands that need fewer values.
            if (null != presetId && !"".equals(presetId)) {
                json.accumulate("preset_id", presetId);
            }
            if (null != speed && !"".equals(speed)) {
                json.accumulate("speed", speed);
            }
            if (null != lastTime && !"".equals(lastTime)) {
                json.accumulate("lasttime", lastTime);
            }
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 304, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 根据月获取时间.
     *
     * @param did       String
     * @param channel   String
     * @param type      String
     * @param year      String
     * @param month     String
     */
    public void getRecordinfoByMonth(String did, String channel, String type, String year, String
            month) {
        // Queries record info for a month with command 400; the reply goes to
        // retGetRecordInfoByMonth.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().getRecordinfoByMonth(did, channel, type, year, month);
        } else {
            JSONObject json;
            json = new JSONObject();
            try {
                json.accumulate("channel", channel);
                json.accumulate("record_type", type);
                json.accumulate("year", year);
                json.accumulate("month", month);

                String jsonData = json.toString();
                // The trailing argument is the empty DEFAULT_STRING array.
                P2PNewDev.getInstance().sendCommand(did, 400, jsonData.getBytes(), jsonData.getBytes().length,
                        DEFAULT_STRING);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
        }
    }

    /**
     * 根据天获取时间.
     *
     * @param did       String
     * @param channel   String
     * @param type      String
     * @param year      String
     * @param month     String
     * @param day       String
     */
    public void getRecordInfoByDay(String did, String channel, String type, String year, String
            month, String day) {
        // Same as the month query with a day added, sent as command 401; the reply goes to
        // retGetRecordinfoByDay.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().getRecordInfoByDay(did, channel, type, year, month, day);
        } else {
            JSONObject json;
            json = new JSONObject();
            try {
                json.accumulate("channel", channel);
                json.accumulate("record_type", type);
                json.accumulate("year", year);
                json.accumulate("month", month);
                json.accumulate("day", day);

                String jsonData = json.toString();
                P2PNewDev.getInstance().sendCommand(did, 401, jsonData.getBytes(), jsonData.getBytes().length,
                        DEFAULT_STRING);

            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
        }
    }

    /**
     * 开启回看监听.
     *
     * @param did       String
     * @param channel   String
     * @param type      String
     * @param startTime String
     * @param endTime   String
     * @param iChannel  int
     */
    public void playbackStart(String did, String channel, String type, String startTime, String
            endTime, int iChannel) {
        // Both handlers receive the numeric channel iChannel as well as the channel string.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().playbackStart(did, channel, type, startTime, endTime,
                    iChannel);
        } else {
            JSONObject json;
            json = new JSONObject();
            try {
                json.accumulate("channel", channel);
                json.accumulate("record_type", type);
                json.accumulate("start_time", startTime);
                json.accumulate("end_time", endTime);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
            // Send is outside the try, so a JSON failure still sends whatever fields were added.
            String jsonData = json.toString();
            // iChannel is converted to a string and passed as the trailing argument, so P2PNewDev
            // receives it with command 402.
            P2PNewDev.getInstance().sendCommand(did, 402, jsonData.getBytes(), jsonData.getBytes().length, iChannel + "");
        }
    }

    /**
     * 回看速度.
     *
     * @param did   String
     * @param speed String
     * @return int
     */
    public int playbackSpeed(String did, String speed) {
        // Always uses P2PNewDev. Sends {"speed"} as command 403, and the reply goes to
        // retPlaybackSpeed.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("speed", speed);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 403, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * Sends channel and action as command 404 through P2PNewDev, whatever the prefix; the reply
     * reaches retPlaybackManageChannel.
     */
    public int playbackManageChannel(String did, String channel, String action) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("action", action);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 404,
                        json.toString().getBytes(), json
                                .toString().getBytes().length);
    }

    /**
     * 视频回看控制.
     *
     * @param did   String
     * @param pause String
     */
    public void playbackPause(String did, String pause) {
        // The same pause string goes into the JSON and is also the trailing argument of command
        // 407.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().playbackPause(did, pause);
        } else {
            JSONObject json = new JSONObject();

            try {
                json.accumulate("pause", pause);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
            String jsonData = json.toString();
            // The reply to command 407 is routed to retPlaybackPause.
            P2PNewDev.getInstance().sendCommand(did, 407,
                    jsonData.getBytes(), jsonData.getBytes().length, pause);
        }
    }

    /**
     * 回看状态记录.
     *
     * @param did   String
     * @param pause boolean
     */
    public void myPlaybackPause(String did, boolean pause) {
        // Sends nothing; it only sets the handler's m_isPlaybackPauseByUser flag, which is
        // separate from playbackPause.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().m_isPlaybackPauseByUser = pause;
        } else {
            P2PNewDev.getInstance().m_isPlaybackPauseByUser = pause;
        }
    }

    /**
     * 回看拖动进度.
     *
     * @param did  String
     * @param time String
     */
    public void playbackSeek(String did, String time) {
        // Sends {"time"} as command 405, and the reply reaches retPlaybackSeek.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().playbackSeek(did, time);
        } else {
            JSONObject json = new JSONObject();

            try {
                json.accumulate("time", time);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
            String jsonData = json.toString();
            P2PNewDev.getInstance().sendCommand(did, 405, jsonData
                    .getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        }
    }

    /**
     * 回看关闭.
     *
     * @param did String
     * @param iChannel int
     */
    public void playbackClose(String did, int iChannel) {
        // Command 406 carries an empty body, and the channel travels only as the trailing
        // argument.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().playbackClose(did, iChannel);
        } else {
            JSONObject json = new JSONObject();
            String jsonData = json.toString();
            // The reply to command 406 is routed to retPlaybackClose.
            P2PNewDev.getInstance().sendCommand(did, 406, jsonData
                    .getBytes(), jsonData.getBytes().length, iChannel + "");
        }
    }

    /**
     * Sends nothing to the device. The protocol handler stores the flag per DID and channel, while
     * P2PNewDev takes only the flag.
     */
    public void playAudioClose(String did, String channel, boolean isPlayControl) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().setPlayControl(did, channel, isPlayControl);
        } else {
            // The DID and channel are not passed to P2PNewDev.
            P2PNewDev.getInstance().setPlayControl(isPlayControl);
        }
    }

    /**
     * Command 500 asks for a snapshot; the reply is binary and receiveCmd passes its raw bytes to
     * retSnapshot.
     */
    public int snapshot(String did, String channel, String quality) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("quality", quality);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 500, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 检测设备状态.
     *
     * @param deviceDID String
     */
    public void checkStatus(final String deviceDID) {
        // Repeated calls for a DID whose check is still running return at once, so at most one
        // check per DID is in flight.
        if (!m_didMapStatus.containsKey(deviceDID)) {
            // The key is added before the task is queued, so a second call right after this one
            // already sees it.
            m_didMapStatus.put(deviceDID, 0);
            // Runs on cachedThreadPool, so the listener callbacks below are made on a pool thread,
            // not on the caller's thread.
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Protocol devices report through mSettingListenerByProtocol and other devices
                    // through mSettingListener, so each kind needs its own listener set.
                    if (deviceDID.startsWith("p6s---")) {
                        int status = P2PNewDevProtocol.getInstance().checkStatus(deviceDID);
                        if (null != mSettingListenerByProtocol) {
                            mSettingListenerByProtocol.vRetGetDeviceStatus(deviceDID, status);
                        }
                        // The key is removed only after the callback returns, which allows the
                        // next check for this DID.
                        m_didMapStatus.remove(deviceDID);
                    } else {
                        // Non-protocol devices are connected first; a negative result skips the
                        // status query and reports P2PNewDev.RESULT_5000 instead.
                        int Ret = DevicesManage.connectDevice(deviceDID);
                        if (Ret < 0) {
                            if (null != mSettingListener) {
                                mSettingListener.vRetGetDeviceStatus(deviceDID, P2PNewDev.RESULT_5000);
                            }
                        } else {
                            // The status is read only after a successful connect.
                            int status = P2PNewDev.getInstance().checkStatus(deviceDID);
                            // Any status other than 0 or -3 starts a reconnect before the status
                            // is reported; the reconnect result is not checked.
                            if (status != 0 && -3 != status) {
                                DevicesManage.reconnectDev(deviceDID);
                            }
                            // The listener gets the status read before the reconnect, not a status
                            // after it.
                            if (null != mSettingListener) {
                                mSettingListener.vRetGetDeviceStatus(deviceDID, status);
                            }
                        }
                        m_didMapStatus.remove(deviceDID);
                    }
                }
            });
        }
    }

    // 获取录制时间表

    /**
     * 现获取录制进度表.
     *
     * @param did       String
     * @param channel   String
     * @return int
     */
    public int getRecordSchedule(String did, String channel) {
        // Sends {"channel"} as command 206, and the reply reaches retGetRecordSchedule.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 206, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 设置录制进度表.
     *
     * @param did       String
     * @param channel   String
     * @param streamType String
     * @param schedule  String
     * @param params    String
     * @return int
     */
    public int setRecordSchedule(String did, String channel, String streamType, String schedule,
                                 String... params) {
        // Command 207 always carries channel and streamtype; the reply reaches
        // retSetRecordSchedule.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("streamtype", streamType);

            // The optional extra arguments are positional: the first is sent as "switch" and the
            // second as "streamformat", and any beyond two are ignored.
            if (null != params && params.length > 0) {
                json.accumulate("switch", params[0]);
                if (params.length > 1) {
                    json.accumulate("streamformat", params[1]);
                }
            }
            // A null or empty schedule sends an empty array. Text that is not a valid JSON array
            // throws here and is logged, so "schedule" is left out but the rest is still sent.
            JSONArray array = new JSONArray();
            if (schedule != null && !"".equals(schedule)) {
                array = new JSONArray(schedule);
            }
            // put, not accumulate, so the key holds the array itself.
            json.put("schedule", array);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 207, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * IrCut是一桩红外触发器.此方法是获取IrCut规范.
     *
     * @param did       String
     * @param channel   String
     * @return int
     */
    public int getIRcutSetting(String did, String channel) {
        // Sends {"channel"} as command 208, and the reply reaches retGetIRcutSetting.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 208, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * IrCut是一桩红外触发器.此方法是设置IrCut规范.
     *
     * @param did          String
     * @param channel      String
     * @param mode         String
     * @param startTime String
     * @param endTime      String
     * @return int
     */

    public int setIRcutSetting(String did, String channel, String mode, String startTime,
                               String
                                       endTime) {
        // Both times are expected as "hour:minute"; seconds are always sent as "0".
        JSONObject json = new JSONObject();
        try {
            // Example: "07:30" gives start_hour "07" and start_min "30". A value without a colon
            // throws at start[1], which is logged, and the command is then sent with only channel
            // and mode.
            String[] start = startTime.split(":");
            String[] stop = endTime.split(":");

            json.accumulate("channel", channel);
            json.accumulate("mode", mode);

            json.accumulate("start_hour", start[0]);
            json.accumulate("start_min", start[1]);
            json.accumulate("start_sec", "0");
            json.accumulate("stop_hour", stop[0]);
            json.accumulate("stop_min", stop[1]);
            json.accumulate("stop_sec", "0");
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 209, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    // 获取存储卡信息
    public int getSDcardInfo(String did) {
        // Sends "{}" as command 600, and the reply reaches retGetSDcardInfo.
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance()
                .sendCommand(did, 600, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    // 格式化SD卡
    public int formatSDcard(String did) {
        // Command 601 has an empty body; the reply reaches retFormatSDcard, and progress can be
        // polled with getSDcardFormattingProcess.
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance()
                .sendCommand(did, 601, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 获取存储器格式化过程.
     *
     * @param did String
     * @return int
     */
    public int getSDcardFormattingProcess(String did) {
        // Sends "{}" as command 602, and the reply reaches retGetSDcardFormattingProcess.
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance()
                .sendCommand(did, 602, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 获取设备固件描述列表.
     *
     * @param did String
     * @return int
     */
    public int getFirewareDescList(String did) {
        // Command 13 has an empty body, and the reply reaches retGetFirewareDescList.
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance()
                .sendCommand(did, 13, json.toString().getBytes(),
                        json.toString().getBytes().length);
    }

    /**
     * 开始固件升级.
     *
     * @param did        String
     * @param packageMD5 String
     * @return int
     */
    public int startUpgrade(String did, String packageMD5) {
        // Sends the package checksum as command 14. A JSON failure is ignored silently, so an
        // empty body would be sent; the reply reaches startUpgrade on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("package_md5", packageMD5);
        } catch (Exception e) {

        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 14, json.toString().getBytes(),
                        json.toString().getBytes().length);
    }

    /**
     * 停止固件升级.
     *
     * @param did String
     * @return int
     */
    public int stopUpgrade(String did) {
        // Command 15 has an empty body, and the reply reaches stopUpgrade on the listener.
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance()
                .sendCommand(did, 15, json.toString().getBytes(),
                        json.toString
                                ().getBytes().length);
    }

    /**
     * 获取固件升级状态.
     *
     * @param did String
     * @return int
     */
    public int getUpgradeStatus(String did) {
        // Command 16 has an empty body, and the reply reaches getUpgradeStatus on the listener.
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance()
                .sendCommand(did, 16, json.toString
                        ().getBytes(), json.toString
                        ().getBytes().length);
    }

    /**
     * 恢复工厂设置.
     *
     * @param did String
     * @return int
     */
    public int resumeFactory(String did) {
        // Command 17 has an empty body, and the reply reaches resumeFactory on the listener.
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance()
                .sendCommand(did, 17, json.toString
                        ().getBytes(), json.toString
                        ().getBytes().length);
    }

    /**
     * 开始双向语音功能.
     *
     * @param did String
     */
    public void startTalk(String did) {
        // Command 104 with an empty body; the reply reaches startTalk on the listener.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().startTalk(did);
        } else {
            JSONObject json = new JSONObject();
            String jsonData = json.toString();
            P2PNewDev.getInstance().sendCommand(did, 104,
                    jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        }
    }

    /**
     * 设置开始、停止双向语音.
     *
     * @param did    String
     * @param action String
     */
    public void speak(String did, String action) {
        // Command 105 carries the action and its reply reaches speak on the listener.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().speak(did, action);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("action", action);
            } catch (Exception e) {
            }
            // Local audio sending is switched on or off before the request goes out. Any action
            // other than "start" or "stop" is sent without changing that state.
            if ("start".equals(action)) {
                P2PNewDev.getInstance().setSendAudio(true);
            } else if ("stop".equals(action)) {
                P2PNewDev.getInstance().setSendAudio(false);
            }
            String jsonData = json.toString();
            P2PNewDev.getInstance().sendCommand(did, 105,
                    jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        }
    }

    /**
     * 停止双向语音.
     *
     * @param did String
     */
    public void stopTalk(String did) {
        // Command 106 with an empty body; the reply reaches stopTalk on the listener.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().stopTalk(did);
        } else {
            JSONObject json = new JSONObject();
            String jsonData = json.toString();
            P2PNewDev.getInstance().sendCommand(did, 106,
                    jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        }
    }

    /**
     * 获取设备镜像.
     *
     * @param did     String
     * @param channel String
     * @return int
     */
    public int getMirrorMode(String did, String channel) {
        // Sends {"channel"} as command 210 with errors ignored; the reply reaches getMirrorMode on
        // the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {

        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 210, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 设置设备镜像.
     *
     * @param did     String
     * @param channel String
     * @param mode    String
     * @return int
     */
    public int setMirrorMode(String did, String channel, String mode) {
        // Command 211 sends channel and mode, and the reply reaches setMirrorMode on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("mode", mode);
        } catch (Exception e) {

        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 211, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    // email设置

    /**
     * 获取邮箱设置.
     *
     * @param did String
     * @return int
     */
    public int getEmailSetting(String did) {
        // Command 212 with an empty body; the reply reaches getEmailSetting on the listener.
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance()
                .sendCommand(did, 212, json.toString().getBytes(),
                        json.toString
                                ().getBytes().length);
    }

    /**
     * 设置邮箱设置.
     *
     * @param did    String
     * @param email  String
     * @param action String
     * @return int
     */
    public int setEmailSetting(String did, String email, String action) {
        // Both arguments must be JSON object text; they are embedded as nested objects, not
        // strings.
        JSONObject json = new JSONObject();
        try {
            JSONObject emailJson = new JSONObject(email);
            JSONObject actionJson = new JSONObject(action);
            json.accumulate("email", emailJson);
            json.accumulate("action", actionJson);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            // If either argument is not a valid JSON object, nothing is sent and
            // P2PNewDev.RESULT_5000 is returned.
            return P2PNewDev.RESULT_5000;
        }

        return P2PNewDev.getInstance()
                .sendCommand(did, 213, json.toString().getBytes(),
                        json.toString
                                ().getBytes().length);

    }

    /**
     * 进入wifi配置模式.
     *
     * @param did String
     * @return int
     */
    public int enterAPMode(String did) {
        // Command 702 with an empty body, always through P2PNewDev; the reply reaches enterAPMode
        // on the listener.
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance()
                .sendCommand(did, 702, json.toString().getBytes(),
                        json.toString
                                ().getBytes().length);
    }

    /**
     * 获取设备静态ip配置.
     *
     * @param did String
     * @return int
     */
    public int getNetcfg(String did) {
        // Protocol devices return their handler's result directly, and other devices send command
        // 703 with an empty body.
        if (did.startsWith("p6s---")) {
            return P2PNewDevProtocol.getInstance().getNetcfg(did);
        }
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance()
                .sendCommand(did, 703, json.toString().getBytes(),
                        json.toString
                                ().getBytes().length);
    }

    /**
     * 设置设备静态ip配置.
     *
     * @param did        String
     * @param netCardStr String
     * @return int
     */
    public int setNetcfg(String did, String netCardStr) {
        JSONObject json = new JSONObject();

        try {
            // The netcard text is stored as a JSON string, not parsed into an object.
            json.put("netcard", netCardStr);
        } catch (Exception e) {
        }

        return P2PNewDev.getInstance()
                .sendCommand(did, 704, json.toString().getBytes(),
                        json.toString
                                ().getBytes().length);
    }

    /**
     * 信息推送.
     *
     * @param did     String
     * @param channel String
     * @param type    String
     * @param state   String
     * @param time    String
     * @return int
     */
    public int message(String did, String channel, String type, String state, String time) {
        // Command 800 sends channel, type, state and time, ignoring JSON errors; the reply reaches
        // message on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("type", type);
            json.accumulate("state", state);
            json.accumulate("time", time);
        } catch (Exception e) {

        }

        return P2PNewDev.getInstance()
                .sendCommand(did, 800, json.toString().getBytes(),
                        json.toString
                                ().getBytes().length);
    }

    /**
     * 获取设备wifi信息.
     *
     * @param did String
     * @param mac String
     * @return int
     */
    public int getWifiInfo(String did, String mac) {
        // Command 700 sends the MAC only; the reply reaches getWifiInfo on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("mac", mac);
        } catch (Exception e) {

        }

        return P2PNewDev.getInstance()
                .sendCommand(did, 700, json.toString().getBytes(),
                        json.toString
                                ().getBytes().length);
    }

    /**
     * 设置wifi配置.
     *
     * @param did      String
     * @param mac      String
     * @param ssid     String
     * @param random   String
     * @param password String
     * @return int
     */
    public int setWifiInfo(String did, String mac, String ssid, String random, String password) {
        // Command 701 sends mac, ssid, random and password as plain strings; the reply reaches
        // setWifiInfo on the listener.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("mac", mac);
            json.accumulate("ssid", ssid);
            json.accumulate("random", random);
            json.accumulate("password", password);
        } catch (Exception e) {

        }

        return P2PNewDev.getInstance()
                .sendCommand(did, 701, json.toString().getBytes(),
                        json.toString
                                ().getBytes().length);
    }

    /**
     * 获取可连接的wifi列表.
     *
     * @param did String
     */
    public void getAPList(String did) {
        // Command 705 with an empty body. Nothing is returned; the list arrives later through
        // getAPList on the listener.
        JSONObject json = new JSONObject();
        String jsonData = json.toString();
        P2PNewDev.getInstance().sendCommand(did, 705,
                jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
    }

    /**
     * 远程重启设备.
     *
     * @param did String
     * @return int
     */
    public int remoteReboot(String did) {
        // Command 501 with an empty body; the reply reaches remoteReboot on the listener.
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance()
                .sendCommand(did, 501, json.toString().getBytes(),
                        json.toString
                                ().getBytes().length);
    }

    /**
     * 获取设备网络状态.
     *
     * @param did String
     * @return int
     */
    public int getNetcardInfo(String did) {
        // Protocol devices return their handler's result directly, and other devices send command
        // 502; the reply reaches getNetcardInfo on the listener.
        if (did.startsWith("p6s---")) {
            return P2PNewDevProtocol.getInstance().getNetcardInfo(did);
        }
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance()
                .sendCommand(did, 502,
                        json.toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 获取移动侦测设置.
     *
     * @param did     String
     * @param channel String
     * @return int
     */
    public int getMotion(String did, String channel) {
        // Sends {"channel"} as command 214; the reply reaches getMotion on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 214, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 设置移动侦测设置.
     *
     * @param did         String
     * @param channel     String
     * @param sensitivity String
     * @return int
     */
    public int setMotion(String did, String channel, String sensitivity) {
        // Command 215 sends channel and sensitivity; the reply reaches setMotion on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("sensitivity", sensitivity);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 215, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 获取夏令时设置.
     *
     * @param did String
     * @return int
     */
    public int getDST(String did) {
        // Command 216 with an empty body; the reply reaches getDST on the listener.
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance()
                .sendCommand(did, 216, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 设置夏令时设置.
     *
     * @param did              String
     * @param beginMonth       String
     * @param beginWeek        String
     * @param beginWeekDay     String
     * @param beginHour        String
     * @param beginMinute      String
     * @param beginSecond      String
     * @param endMonth          String
     * @param endWeek          String
     * @param endWeekDay       String
     * @param endHour          String
     * @param endMinute        String
     * @param endSecond        String
     * @param adjustMinutes    String
     * @return int
     */
    public int setDST(String did, String beginMonth, String beginWeek, String beginWeekDay,
                      String beginHour, String beginMinute, String beginSecond, String endMonth, String
                              endWeek,
                      String endWeekDay, String endHour, String endMinute, String endSecond, String
                              adjustMinutes) {
        // All 13 rule values are sent as flat string fields in one command 217, and the reply
        // reaches setDST on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("begin_month", beginMonth);
            json.accumulate("begin_week", beginWeek);
            json.accumulate("begin_week_day", beginWeekDay);
            json.accumulate("begin_hour", beginHour);
            json.accumulate("begin_minute", beginMinute);
            json.accumulate("begin_second", beginSecond);

            json.accumulate("end_month", endMonth);
            json.accumulate("end_week", endWeek);
            json.accumulate("end_week_day", endWeekDay);
            json.accumulate("end_hour", endHour);
            json.accumulate("end_minute", endMinute);
            json.accumulate("end_second", endSecond);
            json.accumulate("adjust_minutes", adjustMinutes);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance()
                .sendCommand(did, 217, json
                        .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 获取OSD设置.
     *
     * @param did     String
     * @param channel String
     * @return int
     */
    public int getOSD(String did, String channel) {
        // Sends {"channel"} as command 220; the reply reaches getOSD on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(did, 220, json
                .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 设置OSD设置.
     *
     * @param did           String
     * @param channel       String
     * @param showName      String
     * @param nameText      String
     * @param nameX         String
     * @param nameY         String
     * @param showTimeStamp String
     * @param timeX         String
     * @param timeY         String
     * @return int
     */
    public int setOSD(String did, String channel, String showName, String nameText, String
            nameX, String nameY, String showTimeStamp, String timeX, String timeY) {
        // Command 221 sends the name and time overlay settings as flat strings; the reply reaches
        // setOSD on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("osd_name_show", showName);
            json.accumulate("osd_name_text", nameText);
            json.accumulate("osd_name_x", nameX);
            json.accumulate("osd_name_y", nameY);
            json.accumulate("osd_time_show", showTimeStamp);
            json.accumulate("osd_time_x", timeX);
            json.accumulate("osd_time_y", timeY);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(did, 221, json
                .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 获取视频编码参数.
     *
     * @param did         String
     * @param channel     String
     * @param whichStream String
     * @return int
     */
    public int getCodecCfg(String did, String channel, String whichStream) {
        // Command 218 sends channel and which_stream; the reply reaches getCodecCfg on the
        // listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("which_stream", whichStream);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(did, 218, json
                .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 设置视频编码参数.
     *
     * @param did         String
     * @param channel     String
     * @param whichStream String
     * @param codec       String
     * @param only_video  String
     * @param resolution  String
     * @param fps         String
     * @param bitrateType String
     * @param vbrPictureQuality String
     * @param cbrRate     String
     * @return int
     */
    public int setCodecCfg(String did, String channel, String whichStream, String codec, String
            only_video, String resolution, String fps, String bitrateType, String
                                   vbrPictureQuality, String cbrRate) {
        // The channel and stream are top-level fields, while the seven codec values go inside a
        // nested "video" object.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("which_stream", whichStream);
            JSONObject params = new JSONObject();
            params.accumulate("codec", codec);
            params.accumulate("only_video", only_video);
            params.accumulate("resolution", resolution);
            params.accumulate("fps", fps);
            params.accumulate("bitrate_type", bitrateType);
            params.accumulate("picture_quality_when_vbr", vbrPictureQuality);
            params.accumulate("bitrate_when_cbr", cbrRate);
            // If any accumulate fails, the error is ignored and the "video" object is not
            // attached.
            json.put("video", params);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(did, 219, json
                .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 获取设备语音提示设置.
     *
     * @param did String
     * @return int
     */
    public int getVencPrompt(String did) {
        // Command 900 with an empty body; the reply reaches getVencPrompt on the listener.
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance().sendCommand(did, 900, json
                .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 设置设备语音提示设置.
     *
     * @param did   String
     * @param prompt String
     * @return int
     */
    public int setVencPrompt(String did, String prompt) {
        // The prompt value is sent under the key "switch" as command 901; the reply reaches
        // setVencPrompt on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("switch", prompt);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(did, 901, json
                .toString().getBytes(), json.toString().getBytes().length);
    }

    /**
     * 设备升级.
     *
     * @param did String
     * @param params String
     * @return int
     */
    public int setDeviceUpdate(String did, String params) {
        // The argument is sent under the key "random" as command 903; the reply reaches
        // setDeviceUpdate on the listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("random", params);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(did, 903, json
                .toString().getBytes(), json.toString().getBytes().length);
    }

    /** 获取灯光状态.
     *
     * @param did String
     * @return int
     */
    public int getLight(String did) {
        // Command 905 with an empty body; the reply reaches getLight on the listener.
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance().sendCommand(did, 905, json
                .toString().getBytes(), json.toString().getBytes().length);
    }

    /** 设置灯光.
     *
     * @param did String
     * @param param String
     * @return int
     */
    public int setLight(String did, String param) {
        // The value is sent under "switch" as command 906; the reply reaches setLight on the
        // listener.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("switch", param);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(did, 906, json
                .toString().getBytes(), json.toString().getBytes().length);
    }

    /** 获取设备通道列表.
     *
     * @param did String
     * @param channel String
     *
     */
    public void getChanelList(String did,String channel){
        // Command 1100 with the channel; the reply reaches getChannelList on the listener.
        JSONObject json = new JSONObject();
        try{
            json.accumulate("channel",channel);
            String data = json.toString();
            P2PNewDev.getInstance().sendCommand(did, 1100,
                    data.getBytes(), data.getBytes().length, DEFAULT_STRING);
        }catch(Exception e){
            Log.e(TAG,e.toString());
        }

    }

    /** 设置设备通道列表.
     *
     * @param did String
     * @param channel String
     * @param list String
     */
    public void setChanelList(String did,String channel,String list){
        // Command 1101 embeds the list as a JSON array; the reply reaches setChannelList on the
        // listener.
        JSONObject json = new JSONObject();
        try{
            json.accumulate("channel",channel);
            JSONArray array = new JSONArray();
            // A null or empty list sends an empty array. Invalid array text throws and is logged,
            // and then nothing is sent, because the send is inside the same try.
            if (null != list && !"".equals(list)) {
                array = new JSONArray(list);
            }
            json.accumulate("list",array);
            P2PNewDev.getInstance()
                    .sendCommand(did, 1101,
                            json.toString().getBytes(), json.toString().getBytes().length,DEFAULT_STRING);
        }catch(Exception e){
            Log.e(TAG,e.toString());
        }

    }

    /** 获取设备通道状态列表.
     *
     * @param did String
     * @param channel String
     */
    public void getChanelStatusList(String did, String channel) {
        // Command 1104 with the channel; the reply reaches getChanelStatusList on the listener.
        JSONObject json = new JSONObject();
        try{
            json.accumulate("channel",channel);
            P2PNewDev.getInstance().sendCommand(did, 1104,
                    json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
        }catch(Exception e){
            Log.e(TAG,e.toString());
        }

    }

    /** 获取设备通道已检测设备列表.
     *
     * @param did String
     * @param channel String
     * @return int
     */
    public int getDetectedDeviceList(String did, String channel) {
        // Command 1102 with the channel; unlike its neighbours it returns the sendCommand result,
        // and the reply reaches getDetectedDeviceList.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return P2PNewDev.getInstance().sendCommand(did, 1102, json
                .toString().getBytes(), json.toString().getBytes().length);
    }

    /** 设备的开始录制h264格式文件.
     *
     * @param did String
     * @param channel int
     * @param file String
     */
    public void startRecord(String did,int channel,String file) {
        // Sends nothing to the device; recording to the given file is handled by the chosen
        // handler.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().startRecord(did, channel,file);
        } else {
            P2PNewDev.getInstance().startRecord(did, channel,file);
        }
    }

    /** 设备的停止录制h264格式文件
     *
     * @param did String
     */
    public void stopRecord(String did) {
        // The DID only picks the handler; stopRecord itself takes no DID.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().stopRecord();
        } else {
            P2PNewDev.getInstance().stopRecord();
        }
    }

    /** 开始解码H264视频数据
     *
     * @param did String
     * @param file String
     */
    public void startLocalPalyBack(String did,String file) {
        // Local playback of a recorded file, handed to the handler chosen by the prefix.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().startLocalPalyBack(did, file);
        } else {
            P2PNewDev.getInstance().startLocalPalyBack(did, file);
        }
    }

    /** 停止解码H264视频数据
     *
     * @param did String
     */
    public void stopLocalPalyBack(String did) {
        // The DID only picks the handler; the stop call takes no arguments.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().stopLocalPalyBack();
        } else {
            P2PNewDev.getInstance().stopLocalPalyBack();
        }
    }

    /** 获取本地播放状态
     *
     * @param did String
     * @return int
     */
    public int isLocalPlaying(String did) {
        // Returns the chosen handler's playing state as an int.
        return did.startsWith("p6s---") ? P2PNewDevProtocol.getInstance()
                .isLocalPlaying() : P2PNewDev.getInstance().isLocalPlaying();
    }

    /** 设置视频、音频播放状态（暂定，停止）
     *
     * @param did String
     * @param isPause boolean
     */
    public void setLocalPause(String did, boolean isPause) {
        // Passes the pause flag to the chosen handler's local player.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().setLocalpause(isPause);
        } else {
            P2PNewDev.getInstance().setLocalpause(isPause);
        }
    }

    /** 播放音频控制
     *
     * @param did String
     * @param isPause boolean
     */
    public void setLocalPlayAudio(String did, boolean isPause) {
        // The parameter is passed on unchanged as the handler's audio flag.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().setLocalPlayAudio(isPause);
        } else {
            P2PNewDev.getInstance().setLocalPlayAudio(isPause);
        }
    }

    /**
     * 注册音频、视频解码监听.
     *
     * @param in_strDID     String
     * @param channel       int
     * @param iAVListener   IAVListener
     */
    public void regAVListenerPlayBack(String in_strDID, int channel, IAVListener
            iAVListener) {
        // Same routing as regAVListener, but registers with the handler's playback listener set,
        // so unregistering needs unregAVListenerPlayBack.
        if (TextUtils.isEmpty(in_strDID)) {
            return;
        }

        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().regAVListenerPlayBack(in_strDID, channel,
                    iAVListener);
        } else {
            P2PNewDev.getInstance().regAVListenerPlayBack(in_strDID, channel, iAVListener);
        }
    }

    /**
     * 注销音频、视频解码监听.
     *
     * @param in_strDID     String
     * @param channel       int
     * @param iAVListener   IAVListener
     */
    public void unregAVListenerPlayBack(String in_strDID, int channel, IAVListener iAVListener) {
        // Empty DIDs are ignored, just as when registering.
        if (TextUtils.isEmpty(in_strDID)) {
            return;
        }

        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().unregAVListenerPlayBack(in_strDID, channel,
                    iAVListener);
        } else {
            P2PNewDev.getInstance().unregAVListenerPlayBack(in_strDID, channel, iAVListener);
        }
    }

    /** 读取文件总时间
     *
     * @param did String
     * @param file String
     * @return int
     */
    public int getLocalPlayTotolTime(String did, String file) {
        // The DID only picks the handler; the file path decides which recording is measured.
        return did.startsWith("p6s---") ? P2PNewDevProtocol
                .getInstance().getLocalPlayTotolTime(file) : P2PNewDev.getInstance()
                .getLocalPlayTotolTime(file);
    }

    /** 本地播放跳转到指定时间
     *
     * @param did String
     * @param time int
     */
    public void localPlaySeekToTime(String did, int time) {
        // Seeks local playback to the given time in the chosen handler.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().localPlaySeekToTime(time);
        } else {
            P2PNewDev.getInstance().localPlaySeekToTime(time);
        }
    }

    /** 设置本地播放视频完成状态
     *
     * @param did String
     * @param isSend boolean
     */
    public void setlocalPlaySeek(String did, boolean isSend) {
        // Passes the flag to the chosen handler's local playback.
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().setlocalPlaySeek(isSend);
        } else {
            P2PNewDev.getInstance().setlocalPlaySeek(isSend);
        }
    }

    /**
     * 通过HTTP请求获取或设置设备配置.
     *
     * @param did   String
     * @param http  String
     * @param tag   String
     */
    public void cmd902(final String did, final String http, final String tag) {
        // Protocol devices are reached with a direct HTTP request on a pool thread. Other devices
        // get the request text wrapped in command 902.
        if (did.startsWith("p6s---")) {
            // The first three characters choose the method: "GET" gives a GET request, and
            // anything else gives a PUT. The http string must hold at least 3 characters.
            String method = http.substring(0, 3);
            if ("GET".equals(method)) {
                cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            StringBuilder url = new StringBuilder(http.length() + 20);
                            url.append("http://").append(did.substring("p6s---".length(),
                                    did.indexOf(":"))).append(":80")
                                    .append(http.substring(4));
                            // The credentials come from the protocol handler's per-DID entry. A
                            // DID with no entry makes protocolVO null, and the exception is caught
                            // and logged below.
                            P2PNewDevProtocol.ProtocolVO protocolVO =
                                    P2PNewDevProtocol.getInstance().m_didMap.get(did);
                            String userName = protocolVO.userName;
                            String password = protocolVO.password;
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpGet get = new HttpGet(url.toString());
                            // Basic authentication is added in advance as a header with UTF-8
                            // credentials, so no challenge round trip is needed.
                            get.addHeader(BasicScheme.authenticate(
                                    new UsernamePasswordCredentials(userName, password), "UTF-8",
                                    false));
                            // A blocking call, which is why it runs on cachedThreadPool rather
                            // than on the caller's thread.
                            HttpResponse response = httpclient.execute(get);
                            int code = response.getStatusLine().getStatusCode();
                            String responseString = EntityUtils.toString(response.getEntity(),
                                    "utf-8");
                            // The body has already been read into a string, so the connection
                            // manager can be closed before the result is built.
                            httpclient.getConnectionManager().shutdown();
                            StringBuilder tmp_strResult = new StringBuilder(responseString.length()
                                    + 20);
                            // The reply is rebuilt as "HTTP/1.0 <status>" followed by "\n\r\n\r\n"
                            // and the body, so listeners can read both HTTP paths and command-902
                            // replies the same way.
                            tmp_strResult.append("HTTP/1.0 ").append(code).append("\n\r\n\r\n")
                                    .append(responseString);
                            // The caller's own tag is used here, not tag_902. The listener must be
                            // set, or the resulting exception is only logged.
                            mSettingListener.getSetConfigByHttp(did,tmp_strResult.toString(),
                                    tag);
                        } catch (Exception e) {
                            Log.e("cmd902", "Exception=" + e.toString());
                        }

                    }
                });
            } else {
                // Any method other than GET is sent as a PUT.
                cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            P2PNewDevProtocol.ProtocolVO protocolVO;
                            protocolVO = P2PNewDevProtocol.getInstance().m_didMap.get(did);
                            String userName = protocolVO.userName;
                            String password = protocolVO.password;
                            // The request text must contain a blank line, "\r\n\r\n", that
                            // separates the path from the body.
                            int first = http.indexOf("\r\n\r\n");
                            // The path runs from index 4 up to the blank line. Example: "PUT
                            // /cfg\r\n\r\n<x/>" gives the path "/cfg" and the body "<x/>".
                            String putString = http.substring(4, first);
                            StringBuilder url = new StringBuilder(putString.length() + 25);
                            url.append("http://").append(did.substring("p6s---".length(),
                                    did.indexOf(":"))).append(":80")
                                    .append(putString);
                            // Everything after the four separator characters becomes the request
                            // body.
                            String xmlString = http.substring(first + 4);
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpPut httpPut = new HttpPut(url.toString());
                            // The body is sent as UTF-8 text and labelled as XML by the header
                            // below.
                            StringEntity myEntity = new StringEntity(xmlString, "UTF-8");
                            httpPut.addHeader("Content-Type", "text/xml; charset=UTF-8");
                            httpPut.addHeader(BasicScheme.authenticate(
                                    new UsernamePasswordCredentials(userName, password), "UTF-8",
                                    false));
                            httpPut.setEntity(myEntity);
                            HttpResponse response = httpclient.execute(httpPut);
                            int code = response.getStatusLine().getStatusCode();
                            String responseString = EntityUtils.toString(response.getEntity(),
                                    "utf-8");
                            httpclient.getConnectionManager().shutdown();
                            StringBuilder tmp_strResult = new StringBuilder(responseString.length()
                                    + 20);
                            // The reply is wrapped the same way as in the GET branch.
                            tmp_strResult.append("HTTP/1.0 ").append(code).append("\n\r\n\r\n")
                                    .append(responseString);
                            mSettingListener.getSetConfigByHttp(did,tmp_strResult.toString(),
                                    tag);
                        } catch (Exception e) {
                            Log.e("cmd902", "Exception=" + e.toString());
                        }
                    }
                });
            }
        } else {
            // The tag is saved before sending, so receiveCmd can attach it when the command-902
            // reply arrives.
            tag_902 = tag;
            // The raw HTTP request text, not JSON, is the payload of command 902.
            P2PNewDev.getInstance().sendCommand(did, 902,
                    http.getBytes(), http.getBytes().length, DEFAULT_STRING);
        }
    }

    /**
     * Only non-protocol devices are supported. Command 107 carries file_path, file_type and
     * file_index, and localPath is passed as the trailing argument, so P2PNewDev receives it with
     * the request. The reply reaches retStartDownload.
     */
    public void startDownload(String did,String file,String type,String index,String localPath) {
        if (!did.startsWith("p6s---")) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("file_path",file);//"/mnt/sdcard/record/2016/06/30/110000_120000_LOCAL_BY_TIME_MANUAL.h264"
                json.accumulate("file_type",type);//"LOCAL_BY_TIME_MANUAL"
                json.accumulate("file_index",index);//0
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
            // localPath is not part of the JSON sent to the device.
            P2PNewDev.getInstance().sendCommand(did, 107,
                    json.toString().getBytes(), json.toString().getBytes().length, localPath);
        }
    }

    /**
     * Command 108 sends the task id and action; the reply reaches retDownload. Protocol devices
     * are ignored.
     */
    public void download(String did, String task, String action) {
        if (!did.startsWith("p6s---")) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("task_id",task);
                json.accumulate("action",action);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }

            P2PNewDev.getInstance().sendCommand(did, 108,
                    json.toString().getBytes(), json.toString().getBytes().length);
        }
    }

    /**
     * Command 109 sends the task id; the reply reaches retStopDownload. Protocol devices are
     * ignored.
     */
    public void stopDownload(String did, String taskId) {
        if (!did.startsWith("p6s---")) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("task_id",taskId);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
            P2PNewDev.getInstance().sendCommand(did, 109,
                    json.toString().getBytes(), json.toString().getBytes().length);

        }
    }

    /**
     * Download listeners exist only for non-protocol devices, so for "p6s---" DIDs the call does
     * nothing.
     */
    public void regFileDownloadListener(String in_strDID, IFileDownloadListener
            listener) {
        if (TextUtils.isEmpty(in_strDID)) {
            return;
        }

        if (!in_strDID.startsWith("p6s---")) {
            P2PNewDev.getInstance().regFileDownloadListener(in_strDID, listener);
        }
    }

    /**
     * Same prefix test as when registering, so a listener registered here can be removed here.
     */
    public void unregFileDownloadListener(String in_strDID, IFileDownloadListener listener) {
        if (TextUtils.isEmpty(in_strDID)) {
            return;
        }

        if (!in_strDID.startsWith("p6s---")) {
            P2PNewDev.getInstance().unregFileDownloadListener(in_strDID, listener);
        }
    }

    /**
     * Sets the handler's play-control flag to false; closeAudioDecode sets the same flag to true.
     */
    public void openAudioDecode(String in_strDID) {
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().m_isPlayAudioControl = false;
        } else {
            P2PNewDev.getInstance().m_isPlayControl = false;
        }
    }

    /**
     * The opposite of openAudioDecode: sets the flag to true.
     */
    public void closeAudioDecode(String in_strDID) {
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().m_isPlayAudioControl = true;
        } else {
            P2PNewDev.getInstance().m_isPlayControl = true;
        }
    }


    /**
     * Picks the video buffer limits once from the app's memory class, so it should run before any
     * video is received.
     */
    public void initMaxMemory(Application application) {
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass gives megabytes, and the field holds that value only until the branch
        // below replaces it.
        ConstantsCore.lMaxMemory = activityManager.getMemoryClass();

        // Example: a memory class of 512 takes the large branch, and 192 takes the small one.
        if (ConstantsCore.lMaxMemory >= 256) {
            ConstantsCore.lMaxVideoBuff = 6553600L;
            // Large heap: the video buffer limit is 6553600 and lMaxMemory becomes 1048576.
            ConstantsCore.lMaxMemory = (1024 * 1024);
        } else {
            // Smaller heap: one tenth of the buffer, 655360, with lMaxMemory set to 102400.
            ConstantsCore.lMaxVideoBuff = 655360L;
            ConstantsCore.lMaxMemory = (1024 * 100);
        }
    }

}
