package com.welteren.gcd10000.core.entity;

/**
 * A received video frame waiting for the decoder: its head and a copy of its payload,
 * which follows the 32-byte head in the receive buffer.
 */
public class VideoNode {
	public RealMediaHeader m_header;
	public byte[] pAVData;
	public int nAVDataSize;

	public VideoNode(RealMediaHeader header, byte[] buffer, int size) {
		m_header = header;
		nAVDataSize = size;
		pAVData = new byte[size];
		System.arraycopy(buffer, RealMediaHeader.SIZE, pAVData, 0, size);
	}
}
