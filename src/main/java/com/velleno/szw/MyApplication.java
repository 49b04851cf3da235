/*
 * Turns the device SDK's callbacks into app-wide broadcasts. onCreate stores the instance in app,
 * prepares the SDK and registers this object as both of its listeners, so replies reach the
 * methods below. Each callback builds its intent through reply, which sets the action from
 * ACTION_PREFIX plus a fixed name and adds the device ID. send then adds a text result, while the
 * callbacks carrying bytes, numbers or HTTP fields add their own extras instead. Screens such as
 * DeviceFragment and SubDeviceActivity register for the actions they need and match them by the
 * full action string.
 */
package com.velleno.szw;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;

import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListenerByProtocol;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.Arrays;

/**
 * Starts the device SDK and passes each of its replies on as one broadcast
 * "com.welteren.gcd10000.<NAME>" (NAME: the callback's name in upper snake case; the reboot reply
 * is RET_REMOTE_REBOOT) with the extras deviceId and result, so that each screen listens for
 * what it needs.
 */
public class MyApplication extends Application implements ISettingListener,
		ISettingListenerByProtocol
{
	/**
	 * Shared start of every action sent here. DeviceFragment and SubDeviceActivity write their
	 * full actions out as literals, so changing this prefix means changing those strings too.
	 */
	private static final String ACTION_PREFIX = "com.welteren.gcd10000.";

	/**
	 * Set in onCreate, so it is null only before the Application has been created.
	 */
	public static MyApplication app;

	@Override
	public void onCreate()
	{
		super.onCreate();
		app = this;
		// the video buffers' size must be known before anything loads P2PNewDev
		DevicesManage.getInstance().initMaxMemory(this);
		DevicesManage.getInstance().initAll();
		// Both listener interfaces point to this same object, so all replies follow one broadcast
		// scheme.
		DevicesManage.getInstance().setCallBack(this);
		DevicesManage.getInstance().setCallBackByProtocol(this);
	}

	/**
	 * Adds or clears FLAG_FULLSCREEN on the given activity's window. It is static so any screen
	 * can call it without the Application instance.
	 */
	public static void showOrHideFullScreen(Activity activity, boolean fullScreen)
	{
		if (fullScreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Builds the intent common to every device reply: action ACTION_PREFIX + name and extra
	 * deviceId. For the name GET_AP_LIST the action is com.welteren.gcd10000.GET_AP_LIST.
	 */
	private Intent reply(String name, String did)
	{
		return new Intent(ACTION_PREFIX + name).putExtra("deviceId", did);
	}

	/**
	 * Sends a reply whose result is text, which receivers read with getStringExtra("result").
	 */
	private void send(String name, String did, String result)
	{
		sendBroadcast(reply(name, did).putExtra("result", result));
	}

	/**
	 * Each text callback from here on forwards its result unchanged under its own action. For
	 * example, getDST(did, r) sends GET_DST with deviceId did and result r. Every method of the
	 * two interfaces must be implemented here, or the class does not compile.
	 */
	@Override
	public void enterAPMode(String did, String result) { send("ENTER_AP_MODE", did, result); }
	@Override
	public void getAPList(String did, String result) { send("GET_AP_LIST", did, result); }
	@Override
	public void getChanelStatusList(String did, String result) { send("GET_CHANEL_STATUS_LIST", did, result); }
	@Override
	public void getChannelList(String did, String result) { send("GET_CHANNEL_LIST", did, result); }
	@Override
	public void getCodecCfg(String did, String result) { send("GET_CODEC_CFG", did, result); }
	@Override
	public void getDST(String did, String result) { send("GET_DST", did, result); }
	@Override
	public void getDetectedDeviceList(String did, String result) { send("GET_DETECTED_DEVICE_LIST", did, result); }
	@Override
	public void getEmailSetting(String did, String result) { send("GET_EMAIL_SETTING", did, result); }
	@Override
	public void getLight(String did, String result) { send("GET_LIGHT", did, result); }
	@Override
	public void getMirrorMode(String did, String result) { send("GET_MIRROR_MODE", did, result); }
	@Override
	public void getMotion(String did, String result) { send("GET_MOTION", did, result); }
	@Override
	public void getNetcardInfo(String did, String result) { send("GET_NETCARD_INFO", did, result); }
	@Override
	public void getNetcfg(String did, String result) { send("GET_NETCFG", did, result); }
	@Override
	public void getOSD(String did, String result) { send("GET_OSD", did, result); }
	@Override
	public void getUpgradeStatus(String did, String result) { send("GET_UPGRADE_STATUS", did, result); }
	@Override
	public void getVencPrompt(String did, String result) { send("GET_VENC_PROMPT", did, result); }
	@Override
	public void getWifiInfo(String did, String result) { send("GET_WIFI_INFO", did, result); }
	/**
	 * SubDeviceActivity listens for this action to learn whether a push subscription was accepted,
	 * and it takes the result "ok" as success.
	 */
	@Override
	public void message(String did, String result) { send("MESSAGE", did, result); }
	@Override
	public void remoteReboot(String did, String result) { send("RET_REMOTE_REBOOT", did, result); }
	@Override
	public void resumeFactory(String did, String result) { send("RESUME_FACTORY", did, result); }
	@Override
	public void retAudioStart(String did, String result) { send("RET_AUDIO_START", did, result); }
	@Override
	public void retAudioStop(String did, String result) { send("RET_AUDIO_STOP", did, result); }
	@Override
	public void retAuth(String did, String result) { send("RET_AUTH", did, result); }
	@Override
	public void retCloseStream(String did, String result) { send("RET_CLOSE_STREAM", did, result); }
	@Override
	public void retDeviceCap(String did, String result) { send("RET_DEVICE_CAP", did, result); }
	/**
	 * DeviceFragment parses this result as JSON and reads channel_count from it.
	 */
	@Override
	public void retDeviceInfo(String did, String result) { send("RET_DEVICE_INFO", did, result); }
	@Override
	public void retDownload(String did, String result) { send("RET_DOWNLOAD", did, result); }
	@Override
	public void retFormatSDcard(String did, String result) { send("RET_FORMAT_SDCARD", did, result); }
	@Override
	public void retGetDeviceQuality(String did, String result) { send("RET_GET_DEVICE_QUALITY", did, result); }
	@Override
	public void retGetDeviceTime(String did, String result) { send("RET_GET_DEVICE_TIME", did, result); }
	@Override
	public void retGetFirewareDescList(String did, String result) { send("RET_GET_FIREWARE_DESC_LIST", did, result); }
	@Override
	public void retGetIRcutSetting(String did, String result) { send("RET_GET_IRCUT_SETTING", did, result); }
	@Override
	public void retGetRecordInfoByMonth(String did, String result) { send("RET_GET_RECORD_INFO_BY_MONTH", did, result); }
	@Override
	public void retGetRecordSchedule(String did, String result) { send("RET_GET_RECORD_SCHEDULE", did, result); }
	@Override
	public void retGetRecordinfoByDay(String did, String result) { send("RET_GET_RECORDINFO_BY_DAY", did, result); }
	@Override
	public void retGetSDcardFormattingProcess(String did, String result) { send("RET_GET_SDCARD_FORMATTING_PROCESS", did, result); }
	@Override
	public void retGetSDcardInfo(String did, String result) { send("RET_GET_SDCARD_INFO", did, result); }
	@Override
	public void retModifyPwd(String did, String result) { send("RET_MODIFY_PWD", did, result); }
	@Override
	public void retOpenStream(String did, String result) { send("RET_OPEN_STREAM", did, result); }
	@Override
	public void retPTZCap(String did, String result) { send("RET_PTZ_CAP", did, result); }
	@Override
	public void retPTZCruise(String did, String result) { send("RET_PTZ_CRUISE", did, result); }
	@Override
	public void retPTZNormal(String did, String result) { send("RET_PTZ_NORMAL", did, result); }
	@Override
	public void retPTZPreset(String did, String result) { send("RET_PTZ_PRESET", did, result); }
	@Override
	public void retPTZTrack(String did, String result) { send("RET_PTZ_TRACK", did, result); }
	@Override
	public void retPlaybackClose(String did, String result) { send("RET_PLAYBACK_CLOSE", did, result); }
	@Override
	public void retPlaybackManageChannel(String did, String result) { send("RET_PLAYBACK_MANAGE_CHANNEL", did, result); }
	@Override
	public void retPlaybackPause(String did, String result) { send("RET_PLAYBACK_PAUSE", did, result); }
	@Override
	public void retPlaybackSeek(String did, String result) { send("RET_PLAYBACK_SEEK", did, result); }
	@Override
	public void retPlaybackSpeed(String did, String result) { send("RET_PLAYBACK_SPEED", did, result); }
	@Override
	public void retPlaybackStart(String did, String result) { send("RET_PLAYBACK_START", did, result); }
	@Override
	public void retSetDeviceQuality(String did, String result) { send("RET_SET_DEVICE_QUALITY", did, result); }
	@Override
	public void retSetDeviceTime(String did, String result) { send("RET_SET_DEVICE_TIME", did, result); }
	@Override
	public void retSetIRcutSetting(String did, String result) { send("RET_SET_IRCUT_SETTING", did, result); }
	@Override
	public void retSetRecordSchedule(String did, String result) { send("RET_SET_RECORD_SCHEDULE", did, result); }
	@Override
	public void retStartDownload(String did, String result) { send("RET_START_DOWNLOAD", did, result); }
	@Override
	public void retStopDownload(String did, String result) { send("RET_STOP_DOWNLOAD", did, result); }
	@Override
	public void retTooManyClient(String did, String result) { send("RET_TOO_MANY_CLIENT", did, result); }
	@Override
	public void setChannelList(String did, String result) { send("SET_CHANNEL_LIST", did, result); }
	@Override
	public void setCodecCfg(String did, String result) { send("SET_CODEC_CFG", did, result); }
	@Override
	public void setDST(String did, String result) { send("SET_DST", did, result); }
	@Override
	public void setDeviceUpdate(String did, String result) { send("SET_DEVICE_UPDATE", did, result); }
	@Override
	public void setEmailSetting(String did, String result) { send("SET_EMAIL_SETTING", did, result); }
	@Override
	public void setLight(String did, String result) { send("SET_LIGHT", did, result); }
	@Override
	public void setMirrorMode(String did, String result) { send("SET_MIRROR_MODE", did, result); }
	@Override
	public void setMotion(String did, String result) { send("SET_MOTION", did, result); }
	@Override
	public void setNetcfg(String did, String result) { send("SET_NETCFG", did, result); }
	@Override
	public void setOSD(String did, String result) { send("SET_OSD", did, result); }
	@Override
	public void setVencPrompt(String did, String result) { send("SET_VENC_PROMPT", did, result); }
	@Override
	public void setWifiInfo(String did, String result) { send("SET_WIFI_INFO", did, result); }
	@Override
	public void speak(String did, String result) { send("SPEAK", did, result); }
	@Override
	public void startTalk(String did, String result) { send("START_TALK", did, result); }
	@Override
	public void startUpgrade(String did, String result) { send("START_UPGRADE", did, result); }
	@Override
	public void stopTalk(String did, String result) { send("STOP_TALK", did, result); }
	@Override
	public void stopUpgrade(String did, String result) { send("STOP_UPGRADE", did, result); }
	/**
	 * The result extra here is the JPEG byte array, not text, so receivers read it with
	 * getByteArrayExtra.
	 */
	@Override
	public void retSnapshot(String did, byte[] jpeg) { sendBroadcast(reply("RET_SNAPSHOT", did).putExtra("result", jpeg)); }
	/**
	 * There is no result extra: the reply carries http and tag as two string extras beside
	 * deviceId.
	 */
	@Override
	public void getSetConfigByHttp(String did, String http, String tag) { sendBroadcast(reply("GET_SET_CONFIG_BY_HTTP", did).putExtra("http", http).putExtra("tag", tag)); }
	/**
	 * Copies only data[offset, offset + length), so the broadcast carries just the image bytes.
	 * For offset 8 and length 100, the extra holds bytes 8 to 107 of the SDK buffer.
	 */
	@Override
	public void getScreenShotByHttp(String did, byte[] data, int offset, int length) { sendBroadcast(reply("GET_SCREEN_SHOT_BY_HTTP", did).putExtra("result", Arrays.copyOfRange(data, offset, offset + length))); }
	/**
	 * The result extra is an int; DeviceFragment reads it with getIntExtra and takes 0 as online.
	 */
	@Override
	public void vRetGetDeviceStatus(String did, int status) { sendBroadcast(reply("V_RET_GET_DEVICE_STATUS", did).putExtra("result", status)); }
	/**
	 * These two carry no extras at all, not even deviceId, because their callbacks have no
	 * arguments.
	 */
	@Override
	public void retLocalPlaybackFinish() { sendBroadcast(new Intent(ACTION_PREFIX + "RET_LOCAL_PLAYBACK_FINISH")); }
	@Override
	public void retRemoteImageDownloadFinish() { sendBroadcast(new Intent(ACTION_PREFIX + "RET_REMOTE_IMAGE_DOWNLOAD_FINISH")); }
}
