// Part of the camera stand-in (standin.Camera): the media of one session. It answers the media
// command codes (streams, talk, download, record search and play-back, snapshot) and, every frame
// time, sends on PPCS channel 1 a frame of each open live stream (Session.openVideo, each from its
// I-frame), the audio while it is open and the frames of a play-back, and on channel 4 the next
// piece of a file being downloaded, each after a 32-byte RealMediaHeader. It counts the talk
// audio that comes on channel 3. The camera has recorded every hour until now, one file an hour.
package standin;

import com.welteren.gcd10000.core.entity.RealMediaHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Media extends Thread {
	private static final int FRAME_MS = 1000 / Frames.FPS;
	private static final int PIECE = 8192;
	private final Camera.Session mSession;
	/** The live streams by channel: frames sent. */
	private final Map<Integer, int[]> mLive = new HashMap<Integer, int[]>();
	private volatile int mAudioChannel = 0;
	private int mAudioNo = 0;
	private volatile boolean mTalking = false;
	private volatile long mTalkBytes = 0;
	private volatile byte[] mFile;
	private int mFileSent = 0;
	// the play-back: channel (-1 none), time of its frame 0 and its end, frames sent from there
	private volatile int mPlayChannel = -1;
	private volatile long mPlayStart;
	private long mPlayEnd;
	private volatile int mPlaySent;
	private int mPlayNo = 0;
	private volatile byte mPosition = 0;
	private volatile boolean mPaused = false;
	private volatile int mSpeed = 1;
	/** A frame index whose next frame is lost (or corrupted), -1 when none. */
	private volatile int mLose = -1;
	private volatile boolean mCorrupt;

	Media(Camera.Session session) {
		super("Camera-media");
		setDaemon(true);
		mSession = session;
	}

	/** The talk bytes received while talk was open. */
	public long talkBytes() {
		return mTalkBytes;
	}

	/** The next frame (live or play-back) with this loop index is not sent, or sent corrupted. */
	public void lose(int index, boolean corrupt) {
		mCorrupt = corrupt;
		mLose = index;
	}

	/** The file at a path of the camera: a JPEG, or else a recording's H.264 stream. */
	public static byte[] file(String path) {
		if (path.endsWith(".jpg")) {
			return Frames.jpeg(0, 0);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < Frames.LOOP; i++) {
			byte[] frame = Frames.video(0, i);
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	void talk(byte[] data) {
		if (mTalking) {
			mTalkBytes += data.length;
		}
	}

	/** The reply to a media command code; null for the codes the device answers. */
	byte[] answer(int code, String request) {
		if (code < 100 || code > 109 && code < 400 || code > 407 && code != 500) {
			return null;
		}
		if (getState() == State.NEW) {
			start();
		}
		try {
			JSONObject req = new JSONObject(request.length() == 0 ? "{}" : request);
			if (mSession.device.badChannel(req)) {
				return CameraDevice.ERROR.getBytes();
			}
			if (code == 500) {
				return Frames.jpeg(req.optInt("channel"), Frames.now());
			}
			return reply(code, req).getBytes();
		} catch (JSONException e) {
			return CameraDevice.ERROR.getBytes();
		} catch (ParseException e) {
			return CameraDevice.ERROR.getBytes();
		}
	}

	private String reply(int code, JSONObject req) throws JSONException, ParseException {
		switch (code) {
		case 100:
			mSession.openVideo.addAll(channels(req.optString("channel")));
			break;
		case 101:
			mSession.openVideo.removeAll(channels(req.optString("channel")));
			break;
		case 102:
			mAudioChannel = req.optInt("channel");
			mSession.audioOpen = true;
			break;
		case 103:
			mSession.audioOpen = false;
			break;
		case 104:
		case 106:
			mTalking = code == 104;
			break;
		case 107:
			mFileSent = 0;
			mFile = file(req.getString("file_path"));
			return "{\"task_id\":\"1\"}";
		case 109:
			mFile = null;
			break;
		case 400:
		case 401:
			return records(req, code == 400);
		case 402:
			long start = time(req.getString("start_time"));
			if (start > System.currentTimeMillis()) {
				return CameraDevice.ERROR;
			}
			mPlayEnd = Math.min(time(req.getString("end_time")), System.currentTimeMillis());
			mPaused = false;
			mSpeed = 1;
			seek(start);
			mPlayChannel = req.optInt("channel");
			break;
		case 403:
			mSpeed = Math.max(1, req.optInt("speed", 1));
			break;
		case 405:
			seek(time(req.getString("time")));
			break;
		case 406:
			mPlayChannel = -1;
			break;
		case 407:
			mPaused = req.optBoolean("pause");
			break;
		default:
			break;
		}
		return CameraDevice.OK;
	}

	/** The channels a request names: a number, or "mask" and a 1 for each channel. */
	private static Set<String> channels(String channel) {
		Set<String> channels = new HashSet<String>();
		if (!channel.startsWith("mask")) {
			channels.add(channel);
		}
		for (int i = 4; i < channel.length(); i++) {
			if (channel.charAt(i) == '1') {
				channels.add(String.valueOf(i - 4));
			}
		}
		return channels;
	}

	private void seek(long time) {
		mPlayStart = time;
		mPlaySent = 0;
		mPosition++;
	}

	/** The days of a month with recordings, or the recordings (one an hour) of a day. */
	private static String records(JSONObject req, boolean month) throws JSONException {
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(req.getInt("year"), req.getInt("month") - 1, month ? 1 : req.getInt("day"));
		int field = month ? Calendar.DAY_OF_MONTH : Calendar.HOUR_OF_DAY;
		int last = day.get(Calendar.MONTH);
		long now = System.currentTimeMillis();
		JSONArray list = new JSONArray();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		SimpleDateFormat file = new SimpleDateFormat("'/mnt/sdcard/record/'yyyy/MM/dd/HHmmss'_'", Locale.US);
		SimpleDateFormat fileEnd = new SimpleDateFormat("HHmmss'_LOCAL_BY_TIME_MANUAL.h264'", Locale.US);
		while (day.getTimeInMillis() <= now && day.get(Calendar.MONTH) == last
				&& (month || list.length() < 24)) {
			if (month) {
				list.put(day.get(Calendar.DAY_OF_MONTH));
			} else {
				long end = Math.min(now, day.getTimeInMillis() + 3600000L);
				list.put(new JSONObject().put("start_time", format.format(day.getTime()))
						.put("end_time", format.format(end))
						.put("file_path", file.format(day.getTime())
								+ fileEnd.format(day.getTimeInMillis() + 3600000L))
						.put("file_type", "LOCAL_BY_TIME_MANUAL").put("file_index", "0"));
			}
			day.add(field, 1);
		}
		return new JSONObject().put("channel", req.optString("channel")).put("list", list).toString();
	}

	/** A time given as "yyyy-MM-dd HH:mm:ss" or as seconds since 1970, in milliseconds. */
	private static long time(String time) throws ParseException {
		if (time.matches("\\d+")) {
			return Long.parseLong(time) * 1000;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
	}

	@Override
	public void run() {
		long next = System.currentTimeMillis();
		try {
			while (mSession.isAlive()) {
				tick();
				next += FRAME_MS;
				long wait = next - System.currentTimeMillis();
				if (wait < -1000) {
					next = System.currentTimeMillis();
				}
				Thread.sleep(Math.max(1, wait));
			}
		} catch (IOException e) {
			// the session closed
		} catch (InterruptedException e) {
			// stopped
		}
	}

	private void tick() throws IOException {
		long now = System.currentTimeMillis();
		Set<Integer> open = new HashSet<Integer>();
		for (String channel : mSession.openVideo) {
			open.add(Integer.parseInt(channel));
		}
		mLive.keySet().retainAll(open);
		for (int channel : open) {
			int[] sent = mLive.get(channel);
			if (sent == null) {
				sent = new int[1];
				mLive.put(channel, sent);
			}
			video(channel, sent[0]++, sent[0], now, (int) (now % 1000) * 1000, (byte) 0);
		}
		if (mSession.audioOpen) {
			mAudioNo++;
			mSession.send(1, frame(mAudioChannel, 8, 137, mAudioNo, now / 1000,
					(int) (now % 1000) * 1000, (byte) 0, Frames.audio(mAudioNo)));
		}
		for (int i = 0; i < mSpeed && mPlayChannel >= 0 && !mPaused; i++) {
			long time = mPlayStart + (long) mPlaySent * FRAME_MS;
			if (time > mPlayEnd) {
				mPlayChannel = -1;
				break;
			}
			video(mPlayChannel, mPlaySent++, ++mPlayNo, time, (int) (time % 1000), mPosition);
		}
		byte[] file = mFile;
		if (file != null) {
			int length = Math.min(PIECE, file.length - mFileSent);
			byte[] piece = new byte[length];
			System.arraycopy(file, mFileSent, piece, 0, length);
			mFileSent += length;
			mSession.send(4, frame(0, length == 0 ? 129 : 0, 0, 0, now / 1000, 0, (byte) 0, piece));
			if (length == 0) {
				mFile = null;
			}
		}
	}

	/** Sends a video frame of the loop unless it is to be lost. */
	private void video(int channel, int index, int frameNo, long time, int fraction, byte position)
			throws IOException {
		byte[] data = Frames.video(channel, index);
		if (index % Frames.LOOP == mLose) {
			mLose = -1;
			if (!mCorrupt) {
				return;
			}
			data = data.clone();
			for (int i = 0; i < data.length; i++) {
				data[i] ^= 0xFF;
			}
		}
		mSession.send(1, frame(channel, Frames.isKeyFrame(index) ? 1 : 2, 78, frameNo, time / 1000,
				fraction, position, data));
	}

	/** The 32-byte RealMediaHeader (little-endian) and the data. */
	static byte[] frame(int channel, int type, int codec, int frameNo, long sec, int fraction,
			byte position, byte[] data) {
		byte[] frame = new byte[RealMediaHeader.SIZE + data.length];
		int[] fields = { channel, type, codec, frameNo, (int) sec, fraction, position & 0xFF,
				data.length };
		for (int i = 0; i < fields.length; i++) {
			for (int b = 0; b < 4; b++) {
				frame[4 * i + b] = (byte) (fields[i] >> (8 * b));
			}
		}
		System.arraycopy(data, 0, frame, RealMediaHeader.SIZE, data.length);
		return frame;
	}
}
