/*
 * A contract with one method per kind of device reply, each keyed by the device's DID. Most
 * methods receive the reply as text, while a few carry raw bytes, a number or nothing at all. The
 * interface declares no default methods, so an implementer must write every method, even one that
 * ignores its reply.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * Replies of the device SDK: one callback per command code (the reply's JSON as text),
 * plus the connection status and the end of local play-back and of a download.
 */
public interface ISettingListener {

	/**
	 * Each method from here through stopUpgrade takes the DID and the reply text, and only its
	 * name tells which request it answers.
	 */
	void enterAPMode(String did, String result);
	void getAPList(String did, String result);
	void getChanelStatusList(String did, String result);
	void getChannelList(String did, String result);
	void getCodecCfg(String did, String result);
	void getDST(String did, String result);
	void getDetectedDeviceList(String did, String result);
	void getEmailSetting(String did, String result);
	void getLight(String did, String result);
	void getMirrorMode(String did, String result);
	void getMotion(String did, String result);
	void getNetcardInfo(String did, String result);
	void getNetcfg(String did, String result);
	void getOSD(String did, String result);
	void getUpgradeStatus(String did, String result);
	void getVencPrompt(String did, String result);
	void getWifiInfo(String did, String result);
	void message(String did, String result);
	void remoteReboot(String did, String result);
	void resumeFactory(String did, String result);
	void retAudioStart(String did, String result);
	void retAudioStop(String did, String result);
	void retAuth(String did, String result);
	void retCloseStream(String did, String result);
	void retDeviceCap(String did, String result);
	void retDeviceInfo(String did, String result);
	void retDownload(String did, String result);
	void retFormatSDcard(String did, String result);
	void retGetDeviceQuality(String did, String result);
	void retGetDeviceTime(String did, String result);
	void retGetFirewareDescList(String did, String result);
	void retGetIRcutSetting(String did, String result);
	void retGetRecordInfoByMonth(String did, String result);
	void retGetRecordSchedule(String did, String result);
	void retGetRecordinfoByDay(String did, String result);
	void retGetSDcardFormattingProcess(String did, String result);
	void retGetSDcardInfo(String did, String result);
	void retModifyPwd(String did, String result);
	void retOpenStream(String did, String result);
	void retPTZCap(String did, String result);
	void retPTZCruise(String did, String result);
	void retPTZNormal(String did, String result);
	void retPTZPreset(String did, String result);
	void retPTZTrack(String did, String result);
	void retPlaybackClose(String did, String result);
	void retPlaybackManageChannel(String did, String result);
	void retPlaybackPause(String did, String result);
	void retPlaybackSeek(String did, String result);
	void retPlaybackSpeed(String did, String result);
	void retPlaybackStart(String did, String result);
	void retSetDeviceQuality(String did, String result);
	void retSetDeviceTime(String did, String result);
	void retSetIRcutSetting(String did, String result);
	void retSetRecordSchedule(String did, String result);
	void retStartDownload(String did, String result);
	void retStopDownload(String did, String result);
	void retTooManyClient(String did, String result);
	void setChannelList(String did, String result);
	void setCodecCfg(String did, String result);
	void setDST(String did, String result);
	void setDeviceUpdate(String did, String result);
	void setEmailSetting(String did, String result);
	void setLight(String did, String result);
	void setMirrorMode(String did, String result);
	void setMotion(String did, String result);
	void setNetcfg(String did, String result);
	void setOSD(String did, String result);
	void setVencPrompt(String did, String result);
	void setWifiInfo(String did, String result);
	void speak(String did, String result);
	void startTalk(String did, String result);
	void startUpgrade(String did, String result);
	void stopTalk(String did, String result);
	void stopUpgrade(String did, String result);

	/**
	 * The snapshot comes as JPEG bytes rather than as text.
	 */
	void retSnapshot(String did, byte[] jpeg);

	/**
	 * The http text is the kind HttpUtils reads: check its status with checkInvalid, take the body
	 * with getResponseXML, and use getHttpXmlInfo to find the root name that picks the matching
	 * XmlUtils parser.
	 */
	void getSetConfigByHttp(String did, String http, String tag);

	/**
	 * The picture lies inside data, starting at offset and running for length bytes, so read that
	 * range rather than the whole array.
	 */
	void getScreenShotByHttp(String did, byte[] data, int offset, int length);

	/**
	 * DeviceInfo.setStatus keeps this number, where 1 means online. The signature matches the one
	 * in ISettingListenerByProtocol, so a class implementing both needs just one method for it.
	 */
	void vRetGetDeviceStatus(String did, int status);

	/**
	 * This callback carries no DID, so the call alone cannot tell which play-back ended.
	 */
	void retLocalPlaybackFinish();

	/**
	 * Like the one above, it carries no DID or file, so the implementer must track which download
	 * was running.
	 */
	void retRemoteImageDownloadFinish();
}
