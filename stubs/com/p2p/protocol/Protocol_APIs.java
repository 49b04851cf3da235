// Stand-in for the native P6S protocol library (Protocol_APIs): the 28-byte P6S frame head
// that local record files and direct (p6s) connections put before each frame. Little-endian:
// frameno 0-3, frametype 4, codec 5 (0 H.264, 4 H.265, 2 G.711u), position 6, timestamp
// (90 kHz) 8-11, tv_sec 12-15, tv_msec (microseconds) 16-19, media_length 20-23.
package com.p2p.protocol;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.entity.RealMediaHeader;

public class Protocol_APIs {
	public static final int HEAD_SIZE = 28;
	private static final Protocol_APIs instance = new Protocol_APIs();

	public static Protocol_APIs getInstance() {
		return instance;
	}

	public byte[] P2PtoP6SHead(int frameno, int frametype, int codec, int timestamp, int tv_sec,
			int tv_msec, int position, int media_length) {
		byte[] head = new byte[HEAD_SIZE];
		putInt(head, 0, frameno);
		head[4] = (byte) frametype;
		head[5] = (byte) codec;
		head[6] = (byte) position;
		putInt(head, 8, timestamp);
		putInt(head, 12, tv_sec);
		putInt(head, 16, tv_msec);
		putInt(head, 20, media_length);
		return head;
	}

	public static RealMediaHeader getLocalPlayHead(byte[] head) {
		RealMediaHeader header = new RealMediaHeader();
		header.frameno = PublicFunction.byteToInt(head, 0);
		header.frametype = head[4] & 0xFF;
		int codec = head[5];
		header.codec_id = codec == 4 ? 80 : codec == 2 ? 137 : 78;
		header.resevered[0] = head[6];
		header.tv_sec = PublicFunction.byteToInt(head, 12);
		header.tv_msec = PublicFunction.byteToInt(head, 16);
		header.media_length = PublicFunction.byteToInt(head, 20);
		return header;
	}

	private static void putInt(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >>> (8 * i));
		}
	}
}
