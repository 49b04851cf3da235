package com.welteren.gcd10000.core.entity;

import com.welteren.core.utils.PublicFunction;

/**
 * The 32-byte head before each media frame on the P2P media and download channels,
 * little-endian: channel 0-3, frametype 4-7 (1 I, 2 P, 8 audio, 129 end of download),
 * codec_id 8-11 (78 H.264, 80 H.265, 137 G.711u, 138 G.711a), frameno 12-15, tv_sec 16-19,
 * tv_msec 20-23 (microseconds of a live frame, milliseconds of a play-back frame),
 * resevered 24-27 (resevered[0] is the play-back position), media_length 28-31.
 */
public class RealMediaHeader {
	public static final int SIZE = 32;
	public int channel;
	public int frametype;
	public int codec_id;
	public int frameno;
	public int tv_sec;
	public int tv_msec;
	public byte[] resevered = new byte[4];
	public int media_length;

	public void setData(byte[] data) {
		channel = PublicFunction.byteToInt(data, 0);
		frametype = PublicFunction.byteToInt(data, 4);
		codec_id = PublicFunction.byteToInt(data, 8);
		frameno = PublicFunction.byteToInt(data, 12);
		tv_sec = PublicFunction.byteToInt(data, 16);
		tv_msec = PublicFunction.byteToInt(data, 20);
		System.arraycopy(data, 24, resevered, 0, 4);
		media_length = PublicFunction.byteToInt(data, 28);
	}

	public int getFrameno() {
		return frameno;
	}

	public int getTv_sec() {
		return tv_sec;
	}

	public int getTv_msec() {
		return tv_msec;
	}

	public byte[] getResevered() {
		return resevered;
	}

	public int getMedia_length() {
		return media_length;
	}
}
