package com.velleno.szw.model;

/**
 * One "did$channel" entry of a favourite; channel is the 1-based channel number as text. Sorted
 * by DID, then by channel number.
 */
public class FavoDidChannel implements Comparable<FavoDidChannel> {

	public String did;
	public String channel;

	public FavoDidChannel(String did, String channel) {
		this.did = did;
		this.channel = channel;
	}

	@Override
	public int compareTo(FavoDidChannel another) {
		int result = did.compareTo(another.did);
		if (result == 0) {
			result = Integer.valueOf(channel).compareTo(Integer.valueOf(another.channel));
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FavoDidChannel)) {
			return false;
		}
		FavoDidChannel other = (FavoDidChannel) o;
		return did.equals(other.did) && channel.equals(other.channel);
	}

	@Override
	public int hashCode() {
		return did.hashCode() * 31 + channel.hashCode();
	}
}
