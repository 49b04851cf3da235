package com.welteren.gcd10000.core.entity;

/**
 * A video frame read from a local record file: its head and a copy of its payload.
 */
public class VideoNodeByLocalPlayBack {
	public RealMediaHeader m_header;
	public byte[] pAVData;
	public int nAVDataSize;

	public VideoNodeByLocalPlayBack(RealMediaHeader header, byte[] data, int size) {
		m_header = header;
		nAVDataSize = size;
		pAVData = new byte[size];
		System.arraycopy(data, 0, pAVData, 0, size);
	}
}
