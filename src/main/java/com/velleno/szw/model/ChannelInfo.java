package com.velleno.szw.model;

import java.io.Serializable;

/**
 * One row of the channel chooser: a device channel, a favourite's channel, or a group (channel
 * -1, named by the device's DID or the favourite's name). Two infos are equal when DID and channel
 * are.
 */
public class ChannelInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String did;
	private int channel;
	private boolean isCheck;
	private String name;
	private String nickName;
	private int channelSize;
	public boolean isHalf;
	public boolean isCollect;
	/** The favourite the channel belongs to; device channels carry "". */
	public String favoName = "";

	public ChannelInfo(String did, int channel, boolean isCheck, String name) {
		this.did = did;
		this.channel = channel;
		this.isCheck = isCheck;
		this.name = name;
	}

	public ChannelInfo(String did, int channel, boolean isCheck, String name, boolean isHalf) {
		this(did, channel, isCheck, name);
		this.isHalf = isHalf;
	}

	public ChannelInfo(String did, int channel, boolean isCheck, String name, boolean isCollect,
			String favoName) {
		this(did, channel, isCheck, name);
		this.isCollect = isCollect;
		this.favoName = favoName;
	}

	public ChannelInfo(String did, int channel, boolean isCheck, String name, String nickName,
			int channelSize) {
		this(did, channel, isCheck, name);
		this.nickName = nickName;
		this.channelSize = channelSize;
	}

	public ChannelInfo(String did, int channel, boolean isCheck, String name, String nickName,
			int channelSize, boolean isCollect, String favoName) {
		this(did, channel, isCheck, name, nickName, channelSize);
		this.isCollect = isCollect;
		this.favoName = favoName;
	}

	public String getDid() {
		return did;
	}

	public int getChannel() {
		return channel;
	}

	public String getName() {
		return name;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ChannelInfo)) {
			return false;
		}
		ChannelInfo other = (ChannelInfo) o;
		return channel == other.channel && (did == null ? other.did == null : did.equals(other.did));
	}

	@Override
	public int hashCode() {
		return (did == null ? 0 : did.hashCode()) * 31 + channel;
	}
}
