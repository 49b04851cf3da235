package com.welteren.gcd10000.core.P2PInterface;

/**
 * Decoded media of one device channel: frame info, its time and position, and the I420 picture.
 */
public interface IAVListener {

	void updateMoreDataAVInfo(String did, int channel, byte[] data, int dataSize, int frameType,
			int width, int height, int fps, int codecId);

	void updateMoreDataAVInfoDate(String did, int channel, int time, byte positionId);

	void updateMoreYUVFrame(String did, int channel, byte[] yuv, int width, int height,
			int codeRate, String key);
}
