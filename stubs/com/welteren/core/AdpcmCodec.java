// Stand-in for the native audio codec library (AdpcmCodec): G.711 mu-law and A-law between
// 16-bit little-endian PCM and one byte per sample, computed here.
package com.welteren.core;

public class AdpcmCodec {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	public static void G711U_AudioEncode(byte[] out, int[] outLen, byte[] pcm, int pcmLen) {
		int n = pcmLen / 2;
		for (int i = 0; i < n; i++) {
			int sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			int sign = (sample >> 8) & 0x80;
			if (sign != 0) {
				sample = -sample;
			}
			sample = Math.min(sample, CLIP) + BIAS;
			int exponent = 7;
			for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
				exponent--;
			}
			int mantissa = (sample >> (exponent + 3)) & 0x0F;
			out[i] = (byte) ~(sign | (exponent << 4) | mantissa);
		}
		outLen[0] = n;
	}

	public static void G711U_AudioDecode(byte[] out, int[] outLen, byte[] in, int inLen) {
		for (int i = 0; i < inLen; i++) {
			int u = ~in[i] & 0xFF;
			int sample = ((((u & 0x0F) << 3) + BIAS) << ((u >> 4) & 7)) - BIAS;
			putSample(out, i, (u & 0x80) != 0 ? -sample : sample);
		}
		outLen[0] = inLen * 2;
	}

	public static void G711A_AudioDecode(byte[] out, int[] outLen, byte[] in, int inLen) {
		for (int i = 0; i < inLen; i++) {
			int a = (in[i] ^ 0x55) & 0xFF;
			int t = (a & 0x0F) << 4;
			int seg = (a & 0x70) >> 4;
			if (seg == 0) {
				t += 8;
			} else {
				t = (t + 0x108) << (seg - 1);
			}
			putSample(out, i, (a & 0x80) != 0 ? t : -t);
		}
		outLen[0] = inLen * 2;
	}

	private static void putSample(byte[] out, int i, int sample) {
		out[2 * i] = (byte) sample;
		out[2 * i + 1] = (byte) (sample >> 8);
	}
}
