package com.p2p.protocol;

import static org.junit.Assert.assertArrayEquals;

import com.welteren.gcd10000.core.entity.RealMediaHeader;

import org.junit.Test;

public class Protocol_APIsTest {

	@Test
	public void p6sHeadRoundTripsThroughALocalPlayHead() {
		int[][] cases = { { 0, 78 }, { 4, 80 }, { 2, 137 } };
		for (int[] codec : cases) {
			byte[] head = Protocol_APIs.getInstance().P2PtoP6SHead(70000, 2, codec[0], 9000, 1700000000,
					999000, 3, 123456);
			RealMediaHeader header = Protocol_APIs.getLocalPlayHead(head);
			assertArrayEquals(new int[] { 70000, 2, codec[1], 1700000000, 999000, 3, 123456 },
					new int[] { header.frameno, header.frametype, header.codec_id, header.tv_sec,
							header.tv_msec, header.resevered[0], header.media_length });
		}
	}
}
