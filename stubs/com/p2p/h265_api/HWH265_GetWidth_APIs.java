// Stand-in for the native SPS parser of the H.264/H.265 decoder library. It finds the SPS in a
// frame (Annex B) and reads an H.264 SPS with jcodec's SPS reader; there is no served H.265
// parser, so an H.265 SPS gives no size. The native code hands the SPS offset and length back
// through its Integer arguments, which Java cannot change: the parse finds the SPS again.
package com.p2p.h265_api;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;
import java.util.List;

public class HWH265_GetWidth_APIs {

	/** The offset of the frame's SPS NAL unit (codecId 78 H.264, 80 H.265), -1 when it has none. */
	public static int getSpsInfoFromFrame(byte[] frame, int size, Integer spsOffset, Integer spsLen,
			Integer codecType, int codecId) {
		for (int i = 0; i + 3 < size; i++) {
			if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1) {
				int type = codecId == 80 ? (frame[i + 3] >> 1) & 0x3F : frame[i + 3] & 0x1F;
				if (type == (codecId == 80 ? 33 : 7)) {
					return i + 3;
				}
			}
		}
		return -1;
	}

	/** The picture's width and height into size[0] and size[1]. */
	public static void h264ParseSequenceParameterSet(byte[] frame, Integer spsLen, int[] size,
			Integer spsOffset) {
		List<ByteBuffer> sps = H264Utils.getRawSPS(ByteBuffer.wrap(frame));
		if (!sps.isEmpty()) {
			Size picture = H264Utils.getPicSize(SeqParameterSet.read(sps.get(0).duplicate()));
			size[0] = picture.getWidth();
			size[1] = picture.getHeight();
		}
	}

	public static void h265ParseSequenceParameterSet(byte[] frame, Integer spsLen, int[] size,
			Integer spsOffset) {
	}
}
