// Stand-in for the native H.264 decoder library (FfmpegIF): hands the decoding on to jcodec,
// one decoder per channel (the SDK's decode location) so that P-frames find their reference.
package com.welteren.core;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FfmpegIF {
	private static final Map<String, Decoder> sDecoders = new ConcurrentHashMap<String, Decoder>();

	public static int DecodeInitWithStringChannel(String channel, int width, int height, int fps) {
		sDecoders.put(channel, new Decoder());
		return 0;
	}

	public static int DecodeReleaseWithStringChannel(String channel) {
		sDecoders.remove(channel);
		return 0;
	}

	/**
	 * Decodes one access unit (Annex B) into out as I420 of the stream's size, whose width and
	 * height go into arrDataSize. 1 on success, -1 when the channel has no decoder, no picture
	 * came out or out is too small.
	 */
	public static int DecodingNewYUVWithStringChannel(String channel, byte[] out, int outSize,
			byte[] in, int inSize, int[] arrDataSize) {
		try {
			return sDecoders.get(channel).decode(out, outSize, ByteBuffer.wrap(in, 0, inSize), arrDataSize);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static class Decoder {
		private final H264Decoder mDecoder = new H264Decoder();
		/** Planes of the macroblock-aligned size of the last SPS. */
		private byte[][] mPlanes;

		synchronized int decode(byte[] out, int outSize, ByteBuffer in, int[] arrDataSize) {
			List<ByteBuffer> sps = H264Utils.getRawSPS(in.duplicate());
			if (!sps.isEmpty()) {
				SeqParameterSet set = SeqParameterSet.read(sps.get(0).duplicate());
				mPlanes = Picture.create((set.picWidthInMbsMinus1 + 1) << 4,
						SeqParameterSet.getPicHeightInMbs(set) << 4, ColorSpace.YUV420J).getData();
			}
			if (mPlanes == null) {
				return -1;
			}
			Picture picture = mDecoder.decodeFrame(in, mPlanes);
			if (picture == null) {
				return -1;
			}
			int width = picture.getCroppedWidth();
			int height = picture.getCroppedHeight();
			if (width * height * 3 / 2 > outSize) {
				return -1;
			}
			int offset = 0;
			for (int plane = 0; plane < 3; plane++) {
				int shift = plane == 0 ? 0 : 1;
				int stride = picture.getPlaneWidth(plane);
				byte[] data = picture.getPlaneData(plane);
				for (int y = 0; y < height >> shift; y++) {
					for (int x = 0; x < width >> shift; x++) {
						out[offset++] = (byte) (data[(y + (picture.getStartY() >> shift)) * stride + x
								+ (picture.getStartX() >> shift)] + 128);
					}
				}
			}
			arrDataSize[0] = width;
			arrDataSize[1] = height;
			return 1;
		}
	}
}
