package com.welteren.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdpcmCodecTest {

	@Test
	public void muLawRoundTripKeepsEachSampleWithinItsStep() {
		short[] samples = { 0, 1, -1, 100, -100, 1000, -5000, 12345, 32767, -32768 };
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		byte[] g711 = new byte[samples.length];
		int[] length = new int[1];
		AdpcmCodec.G711U_AudioEncode(g711, length, pcm, pcm.length);
		byte[] decoded = new byte[pcm.length];
		AdpcmCodec.G711U_AudioDecode(decoded, length, g711, length[0]);
		for (int i = 0; i < samples.length; i++) {
			int back = (short) ((decoded[2 * i] & 0xFF) | decoded[2 * i + 1] << 8);
			int clipped = Math.max(-32635, Math.min(32635, samples[i]));
			assertTrue(samples[i] + " -> " + back, Math.abs(back - clipped) <= Math.max(8, Math.abs(clipped) / 16));
		}
	}
}
