// Part of the camera stand-in (standin.Camera): the camera's picture and its encoded media, the
// one frame source of every way the camera sends media. The picture is WIDTH x HEIGHT and
// changes every frame (a moving gradient, a colour per channel); its top row of 16x16 blocks
// shows the frame index in binary (block b white when bit b is set), see indexOf. The video
// loops over LOOP frames, H.264 encoded by jcodec: frame 0 an I-frame (SPS, PPS, IDR), the
// others P-frames. Audio is a 440 Hz tone, G.711 mu-law, AUDIO_BYTES a frame time.
package standin;

import com.welteren.core.AdpcmCodec;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Frames {
	public static final int WIDTH = 160;
	public static final int HEIGHT = 120;
	public static final int FPS = 25;
	public static final int LOOP = 25;
	public static final int AUDIO_BYTES = 8000 / FPS;
	private static final int BITS = 6;
	/** The encoded loop of each channel, made when first asked for. */
	private static final Map<Integer, byte[][]> sVideo = new HashMap<Integer, byte[][]>();

	/** The H.264 access unit (Annex B) of a frame of a channel's stream. */
	public static byte[] video(int channel, int index) {
		synchronized (sVideo) {
			byte[][] loop = sVideo.get(channel);
			if (loop == null) {
				loop = new byte[LOOP][];
				H264Encoder encoder = H264Encoder.createH264Encoder();
				encoder.setKeyInterval(LOOP);
				for (int i = 0; i < LOOP; i++) {
					Picture picture = picture(channel, i);
					ByteBuffer frame = encoder.encodeFrame(picture,
							ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
					loop[i] = new byte[frame.remaining()];
					frame.get(loop[i]);
				}
				sVideo.put(channel, loop);
			}
			return loop[index % LOOP];
		}
	}

	public static boolean isKeyFrame(int index) {
		return index % LOOP == 0;
	}

	/** The G.711 mu-law audio of a frame time. */
	public static byte[] audio(int index) {
		byte[] pcm = new byte[AUDIO_BYTES * 2];
		for (int i = 0; i < AUDIO_BYTES; i++) {
			int sample = (int) (8000 * Math.sin(2 * Math.PI * 440 * (index * AUDIO_BYTES + i) / 8000));
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		byte[] g711 = new byte[AUDIO_BYTES];
		AdpcmCodec.G711U_AudioEncode(g711, new int[1], pcm, pcm.length);
		return g711;
	}

	/** The frame the camera shows at this moment. */
	public static int now() {
		return (int) (System.currentTimeMillis() / (1000 / FPS) % LOOP);
	}

	/** The picture of a frame as a JPEG. */
	public static byte[] jpeg(int channel, int index) {
		byte[][] yuv = picture(channel, index).getData();
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int c = (y / 2) * (WIDTH / 2) + x / 2;
				double l = yuv[0][y * WIDTH + x] + 128;
				int u = yuv[1][c];
				int v = yuv[2][c];
				image.setRGB(x, y, rgb(l + 1.402 * v) << 16 | rgb(l - 0.344 * u - 0.714 * v) << 8
						| rgb(l + 1.772 * u));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The frame index that an I420 picture of the camera shows. */
	public static int indexOf(byte[] i420, int width) {
		int index = 0;
		for (int b = 0; b < BITS; b++) {
			if ((i420[8 * width + 16 * b + 8] & 0xFF) > 128) {
				index |= 1 << b;
			}
		}
		return index;
	}

	/** The picture in jcodec's YUV420J: planes of signed values (value - 128). */
	private static Picture picture(int channel, int index) {
		Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
		byte[] luma = picture.getPlaneData(0);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int value = 32 + (x + y + 3 * index) % 192;
				if (y < 16 && x < 16 * BITS) {
					value = (index >> (x / 16) & 1) == 1 ? 235 : 16;
				}
				luma[y * WIDTH + x] = (byte) (value - 128);
			}
		}
		Arrays.fill(picture.getPlaneData(1), (byte) ((channel & 1) == 0 ? -40 : 40));
		Arrays.fill(picture.getPlaneData(2), (byte) ((channel & 2) == 0 ? 40 : -40));
		return picture;
	}

	private static int rgb(double value) {
		return (int) Math.max(0, Math.min(255, value));
	}
}
