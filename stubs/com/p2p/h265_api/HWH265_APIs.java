// Stand-in for the hardware H.265 decoder library: there is no served decoder, so a decoder
// is created per location but decodes nothing.
package com.p2p.h265_api;

public class HWH265_APIs {

	public static int createWithChannel(int location, int width, int height) {
		return location;
	}

	public static int delete(int location) {
		return 0;
	}

	public static int decodeAU(int location, byte[] in, int inSize, byte[] out, int outSize,
			int[] arrDataSize) {
		return -1;
	}
}
