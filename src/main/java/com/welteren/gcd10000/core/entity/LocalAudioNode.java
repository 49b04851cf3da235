package com.welteren.gcd10000.core.entity;

/**
 * An audio frame read from a local record file, with its codec (137 G.711u, 138 G.711a).
 */
public class LocalAudioNode {
	public byte[] audioData;
	public int nAudioDataSize;
	public int codeId;

	public LocalAudioNode(byte[] data, int size, int codeId) {
		audioData = new byte[size];
		System.arraycopy(data, 0, audioData, 0, size);
		nAudioDataSize = size;
		this.codeId = codeId;
	}
}
