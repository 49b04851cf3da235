package com.velleno.szw.model;

import com.welteren.gcd10000.global.FList;

/**
 * A device of the list kept by FList: its DID, nick name, channel count and the camera's login,
 * and its status (1 online) once the status check has answered.
 */
public class DeviceInfo {

	private String did;
	private String nickName;
	private int channelSize;
	private String userName;
	private String password;
	private int status;
	public boolean bIsValid = true;

	public DeviceInfo(String did, String nickName, int channelSize, String userName, String password) {
		this.did = did;
		this.nickName = nickName;
		this.channelSize = channelSize;
		this.userName = userName;
		this.password = password;
	}

	public String getDid() {
		return did;
	}

	public String getNickName() {
		return nickName;
	}

	public int getChannelSize() {
		return channelSize;
	}

	public void setChannelSize(int channelSize) {
		this.channelSize = channelSize;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** True when this channel is queued for live view. */
	public boolean isChannelUsed(int channel) {
		return FList.getInstance().getLiveViews().contains(new ChannelInfo(did, channel, false, ""));
	}
}
