package com.welteren.gcd10000.core.entity;

import com.welteren.gcd10000.core.utils.Utils;

/**
 * Frames talk audio for the P2P talk channel: a RealMediaHeader-shaped 32-byte head
 * (frametype 8, codec_id 137 G.711u, frame number, time) and the encoded audio.
 */
public class TalkHeader {
	private static int sFrameNo = 0;

	public byte[] getData(byte[] audio, int size) {
		long now = System.currentTimeMillis();
		byte[] data = new byte[RealMediaHeader.SIZE + size];
		int[] fields = { 0, 8, 137, ++sFrameNo, (int) (now / 1000), (int) (now % 1000) * 1000, 0,
				size };
		for (int i = 0; i < fields.length; i++) {
			System.arraycopy(Utils.intToByteArrayLittle(fields[i]), 0, data, i * 4, 4);
		}
		System.arraycopy(audio, 0, data, RealMediaHeader.SIZE, size);
		return data;
	}
}
