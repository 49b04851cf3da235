/*
 * Drives devices addressed as "p6s---host:port" over plain TCP sockets, keeping per device one
 * command connection, one connection per live channel and one for play-back, all held in a
 * ProtocolVO in m_didMap. Public calls build a JSON body, frame it with the 16-byte command header
 * and write it on the matching connection, which is opened on demand. Each Link reads its socket
 * on a pooled thread. Replies go to DevicesManage.receiveCommand. Media frames go to the record
 * file, G.711u audio to the single player thread that init starts, and H.264 video is decoded per
 * connection and handed to the channel's IAVListener. Local-file play-back and play-back listeners
 * are passed on to P2PNewDev.
 */
package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.PwdPolicyUtils;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.utils.Utils;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.protocol.Protocol_APIs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Devices reached directly at HOST:PORT over TCP (the id p6s---HOST:PORT). Commands and replies
 * carry the 16-byte command header of the P2P path; media frames carry the 28-byte P6S head.
 * Commands go on one connection per device, and each live channel and the play-back have a
 * connection of their own, which tells their frames apart.
 */
public class P2PNewDevProtocol {
	private static final String TAG = P2PNewDevProtocol.class.getSimpleName();
	private static final String PREFIX = "p6s---";
	/**
	 * run() tells a reply from a media frame by this value in the first four bytes it reads; send
	 * writes it at the start of every command.
	 */
	private static final int SYNC_CODE = 0xFF0001A3;
	/**
	 * Milliseconds Socket.connect may wait in open before the connection counts as failed and open
	 * returns null.
	 */
	private static final int CONNECT_TIMEOUT = 3000;
	private static P2PNewDevProtocol instance = null;
	/** Numbers the connections, so that each has a decoder of its own. */
	private static final AtomicInteger sLinks = new AtomicInteger();
	/**
	 * Keyed by the full did, prefix included; vo() creates entries on first use, and disconnectDev
	 * removes them.
	 */
	public ConcurrentHashMap<String, ProtocolVO> m_didMap = new ConcurrentHashMap<String, ProtocolVO>();
	/**
	 * True mutes device audio: frame() drops audio frames and playAudio skips any already queued.
	 * playbackStart and playbackClose set it back to true.
	 */
	public boolean m_isPlayAudioControl = true;
	/**
	 * While true, the play-back connection's reader stops after each frame and sleeps in 20 ms
	 * steps, so the socket is not read until this is cleared or the stream is closing.
	 */
	public boolean m_isPlaybackPauseByUser = false;
	/** G.711u payloads waiting to be played. */
	private final BlockingQueue<byte[]> m_audio = new LinkedBlockingQueue<byte[]>();
	/**
	 * Guard so that repeated init calls start only one player thread.
	 */
	private boolean m_playAudio = false;
	/**
	 * Read by the talk thread on every loop; speak("stop") and stopTalk clear it to end that
	 * thread.
	 */
	private volatile boolean m_speaking = false;
	/**
	 * Recording target; record() matches frames against the did and channel, and the file stream
	 * is opened only when the first matching frame arrives.
	 */
	private String m_recordDid;
	private int m_recordChannel;
	private String m_recordFile;
	private OutputStream m_record;

	public static synchronized P2PNewDevProtocol getInstance() {
		if (instance == null) {
			instance = new P2PNewDevProtocol();
		}
		return instance;
	}

	/** Starts the thread that plays the devices' audio. */
	public void init() {
		if (m_playAudio) {
			return;
		}
		m_playAudio = true;
		DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				playAudio();
			}
		});
	}

	public void verification(String did, String userName, String password) {
		ProtocolVO vo = vo(did);
		vo.userName = userName;
		vo.password = password;
		command(did, 11, "username", userName, "auth",
				PwdPolicyUtils.md5(did.toUpperCase() + ":" + userName + ":" + password));
	}

	public void getDeviceInfo(String did) {
		command(did, 200);
	}

	public void getDeviceCap(String did) {
		command(did, 201);
	}

	public void openVideoStream(String did, String channel, String quality) {
		// A non-numeric channel makes parseInt throw; if the connection can't be opened, send
		// returns -5000.
		send(stream(did, Integer.parseInt(channel)), 100, json("channel", channel, "quality", quality));
	}

	public void closeVideoStream(String did, String channel) {
		ProtocolVO vo = m_didMap.get(did);
		if (vo != null) {
			// Removed from the map first so a later openVideoStream opens a fresh connection; the
			// reader ends on the device's reply to 101.
			close(vo.streams.remove(Integer.parseInt(channel)), 101, json("channel", channel));
		}
	}

	public void openAudioStream(String did, String channel) {
		send(stream(did, Integer.parseInt(channel)), 102, json("channel", channel));
	}

	public void closeAudioStream(String did, String channel) {
		ProtocolVO vo = m_didMap.get(did);
		// Dropping queued audio keeps stale samples from playing; the channel connection stays
		// open because it may still carry video.
		m_audio.clear();
		if (vo != null) {
			send(vo.streams.get(Integer.parseInt(channel)), 103, json("channel", channel));
		}
	}

	public void regAVListener(String did, int channel, IAVListener listener) {
		// One listener per channel, so a later registration replaces the earlier one.
		vo(did).avListeners.put(channel, listener);
	}

	public void unregAVListener(String did, int channel, IAVListener listener) {
		ProtocolVO vo = m_didMap.get(did);
		if (vo != null) {
			// Two-argument remove only drops the entry if this same listener is still registered,
			// so a newer registration survives.
			vo.avListeners.remove(channel, listener);
		}
	}

	public void regAVListenerPlayBack(String did, int channel, IAVListener listener) {
		P2PNewDev.getInstance().regAVListenerPlayBack(did, channel, listener);
	}

	public void unregAVListenerPlayBack(String did, int channel, IAVListener listener) {
		P2PNewDev.getInstance().unregAVListenerPlayBack(did, channel, listener);
	}

	public void disconnectDev(String did) {
		ProtocolVO vo = m_didMap.remove(did);
		if (vo != null) {
			// Sockets are closed without close commands; each reader then fails its read, ends and
			// releases its decoder.
			for (Link link : new Link[] { vo.command, vo.playback }) {
				if (link != null) {
					link.close();
				}
			}
			for (Link link : vo.streams.values()) {
				link.close();
			}
		}
	}

	/** 0 when the device takes a connection, else -5000. */
	public int checkStatus(String did) {
		// link() opens the command connection if needed, so this can block up to CONNECT_TIMEOUT.
		return link(did) != null ? 0 : P2PNewDev.RESULT_5000;
	}

	public void getDeviceImageQuality(String did, String channel) {
		command(did, 204, "channel", channel);
	}

	public void setDeviceImageQuality(String did, String channel, int quality) {
		JSONObject json = json("channel", channel);
		try {
			json.put("audio", new JSONObject());
			// The body becomes {"channel":..., "audio":{},
			// "video":{"codec":"h264","quality":"<n>"}}, with quality sent as a string.
			json.put("video", json("codec", "h264", "quality", Integer.toString(quality)));
		} catch (JSONException e) {
			Utils.showLog(Log.ERROR, TAG, e.toString(), e);
		}
		send(link(did), 205, json);
	}

	public void ptzNormal(String did, String channel, String cmd, String speed, String lastTime) {
		command(did, 301, "channel", channel, "cmd", cmd, "speed", speed, "lasttime", lastTime);
	}

	public void getRecordinfoByMonth(String did, String channel, String type, String year,
			String month) {
		command(did, 400, "channel", channel, "record_type", type, "year", year, "month", month);
	}

	public void getRecordInfoByDay(String did, String channel, String type, String year,
			String month, String day) {
		command(did, 401, "channel", channel, "record_type", type, "year", year, "month", month,
				"day", day);
	}

	public void playbackStart(String did, String channel, String type, String startTime,
			String endTime, int iChannel) {
		ProtocolVO vo = vo(did);
		// Same lock as link() and stream(), so concurrent starts open only one play-back
		// connection.
		synchronized (vo) {
			if (vo.playback == null || vo.playback.closed) {
				// iChannel becomes the Link's channel, which record() and the listener lookup in
				// video() match against; a failed open leaves playback null and send returns
				// -5000.
				vo.playback = open(did, iChannel);
			}
		}
		// Play-back starts muted; setPlayControl(…, false) turns its audio on.
		m_isPlayAudioControl = true;
		send(vo.playback, 402, json("channel", channel, "record_type", type, "start_time",
				startTime, "end_time", endTime));
	}

	public void playbackPause(String did, String pause) {
		send(playback(did), 407, json("pause", pause));
	}

	public void playbackSeek(String did, String time) {
		send(playback(did), 405, json("time", time));
	}

	public void playbackClose(String did, int iChannel) {
		ProtocolVO vo = m_didMap.get(did);
		m_isPlayAudioControl = true;
		if (vo != null) {
			Link link = vo.playback;
			// Cleared before closing so isPlayback() is false for the closing link and a new
			// playbackStart opens its own connection.
			vo.playback = null;
			close(link, 406, json());
		}
	}

	public void setPlayControl(String did, String channel, boolean isPlayControl) {
		// Only the shared mute flag changes; did and channel play no part.
		m_isPlayAudioControl = isPlayControl;
	}

	public void startTalk(String did) {
		command(did, 104);
	}

	/** "start" sends the microphone to the device as G.711u frames, "stop" ends that. */
	public void speak(String did, String action) {
		// Talk audio goes on the command connection, opened here if needed.
		final Link link = link(did);
		// The m_speaking check keeps a second talk thread from starting; command 105 is sent for
		// any action, and returns -5000 if there is no link.
		if ("start".equals(action) && !m_speaking && link != null) {
			m_speaking = true;
			DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					talk(link);
				}
			});
		} else if ("stop".equals(action)) {
			m_speaking = false;
		}
		send(link, 105, json("action", action));
	}

	public void stopTalk(String did) {
		m_speaking = false;
		command(did, 106);
	}

	public int getNetcfg(String did) {
		return command(did, 703);
	}

	public int getNetcardInfo(String did) {
		return command(did, 502);
	}

	/**
	 * Synchronized with record() so no frame is written while the target changes; stopRecord
	 * closes any earlier file first.
	 */
	public synchronized void startRecord(String did, int channel, String file) {
		stopRecord();
		m_recordDid = did;
		m_recordChannel = channel;
		m_recordFile = file;
	}

	public synchronized void stopRecord() {
		if (m_record != null) {
			try {
				m_record.close();
			} catch (IOException e) {
				Utils.showLog(Log.ERROR, TAG, e.toString(), e);
			}
		}
		// m_recordFile being null alone disables record(); the channel is left as it was.
		m_record = null;
		m_recordFile = null;
		m_recordDid = null;
	}

	// Local record files are those of the P2P path: P2PNewDev plays them back.
	public void startLocalPalyBack(String did, String file) {
		P2PNewDev.getInstance().startLocalPalyBack(did, file);
	}

	public void stopLocalPalyBack() {
		P2PNewDev.getInstance().stopLocalPalyBack();
	}

	public int isLocalPlaying() {
		return P2PNewDev.getInstance().isLocalPlaying();
	}

	public void setLocalpause(boolean isPause) {
		P2PNewDev.getInstance().setLocalpause(isPause);
	}

	public void setLocalPlayAudio(boolean isPlay) {
		P2PNewDev.getInstance().setLocalPlayAudio(isPlay);
	}

	public int getLocalPlayTotolTime(String file) {
		return P2PNewDev.getInstance().getLocalPlayTotolTime(file);
	}

	public void localPlaySeekToTime(int time) {
		P2PNewDev.getInstance().localPlaySeekToTime(time);
	}

	public void setlocalPlaySeek(boolean isSeek) {
		P2PNewDev.getInstance().setlocalPlaySeek(isSeek);
	}

	private ProtocolVO vo(String did) {
		ProtocolVO vo = new ProtocolVO();
		// putIfAbsent makes creation atomic: concurrent callers get the same ProtocolVO and the
		// spare one is discarded.
		ProtocolVO old = m_didMap.putIfAbsent(did, vo);
		return old != null ? old : vo;
	}

	/** The device's command connection, opened when there is none; null if it can't be. */
	private Link link(String did) {
		ProtocolVO vo = vo(did);
		// Holding the lock during open serialises connecting, so other calls for this device wait
		// up to CONNECT_TIMEOUT.
		synchronized (vo) {
			if (vo.command == null || vo.command.closed) {
				vo.command = open(did, -1);
			}
			return vo.command;
		}
	}

	/** The connection of a live channel, opened when there is none. */
	private Link stream(String did, int channel) {
		ProtocolVO vo = vo(did);
		synchronized (vo) {
			Link link = vo.streams.get(channel);
			// A closed link is replaced; if open fails the map is left unchanged and null is
			// returned.
			if (link == null || link.closed) {
				link = open(did, channel);
				if (link != null) {
					vo.streams.put(channel, link);
				}
			}
			return link;
		}
	}

	private Link playback(String did) {
		ProtocolVO vo = m_didMap.get(did);
		// Never opens a connection, so pause and seek return -5000 before playbackStart.
		return vo == null ? null : vo.playback;
	}

	private Link open(String did, int channel) {
		Link link = new Link(did, channel);
		String address = did.substring(PREFIX.length());
		int colon = address.lastIndexOf(':');
		try {
			link.socket.connect(new InetSocketAddress(address.substring(0, colon),
					Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT);
			link.out = link.socket.getOutputStream();
		} catch (Exception e) {
			Utils.showLog(Log.ERROR, TAG, "no connection to " + did + ": " + e);
			return null;
		}
		if (channel >= 0) {
			// Only media connections get a decoder, named by link.decoder; run() releases it when
			// the thread ends.
			FfmpegIF.DecodeInitWithStringChannel(link.decoder, 640, 360, 28);
		}
		// Started only after out is set, so writes and reads both find a connected socket.
		DevicesManage.getInstance().cachedThreadPool.execute(link);
		return link;
	}

	/** Sends the stream's closing command; its reply ends the connection. */
	private void close(Link link, int code, JSONObject json) {
		if (link != null) {
			// Set before sending so the reader drops further frames and exits on the reply; if the
			// send fails no reply will come, so the link is closed at once.
			link.closing = true;
			if (send(link, code, json) < 0) {
				link.close();
			}
		}
	}

	private int command(String did, int code, String... pairs) {
		return send(link(did), code, json(pairs));
	}

	/** Writes a command: the 16-byte header with its code and data length, then the JSON. */
	private int send(Link link, int code, JSONObject json) {
		if (link == null) {
			return P2PNewDev.RESULT_5000;
		}
		byte[] data = json.toString().getBytes();
		byte[] packet = new byte[16 + data.length];
		System.arraycopy(Utils.intToByteArrayLittle(SYNC_CODE), 0, packet, 0, 4);
		// Only the low 16 bits of the code fit in the header.
		packet[4] = (byte) code;
		packet[5] = (byte) (code >>> 8);
		System.arraycopy(Utils.intToByteArrayLittle(data.length), 0, packet, 12, 4);
		System.arraycopy(data, 0, packet, 16, data.length);
		return link.write(packet);
	}

	private static JSONObject json(String... pairs) {
		JSONObject json = new JSONObject();
		try {
			// Pairs are key then value; an odd count throws ArrayIndexOutOfBoundsException, which
			// the JSONException catch does not cover. No pairs gives {}.
			for (int i = 0; i < pairs.length; i += 2) {
				json.put(pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			Utils.showLog(Log.ERROR, TAG, e.toString(), e);
		}
		return json;
	}

	/** Adds a frame of the record's device and channel to the record file. */
	private synchronized void record(Link link, byte[] head, byte[] data) {
		// The command link's channel is -1, so talk audio is never recorded; a play-back link
		// opened with the same channel is recorded like live video.
		if (m_recordFile == null || link.channel != m_recordChannel || !link.did.equals(m_recordDid)) {
			return;
		}
		try {
			if (m_record == null) {
				// Opened in append mode, with LOCAL_FILE_HEAD written once per opening before the
				// first frame.
				m_record = new BufferedOutputStream(new FileOutputStream(m_recordFile, true));
				m_record.write(ConstantsCore.LOCAL_FILE_HEAD);
			}
			// The full head as received is stored ahead of each payload.
			m_record.write(head);
			m_record.write(data);
		} catch (IOException e) {
			Utils.showLog(Log.ERROR, TAG, e.toString(), e);
		}
	}

	/**
	 * The only consumer of m_audio: it blocks in take and creates the 8 kHz mono 16-bit track on
	 * the first frame it plays.
	 */
	private void playAudio() {
		AudioTrack track = null;
		byte[] pcm = new byte[0];
		int[] pcmLength = new int[1];
		while (m_playAudio) {
			byte[] g711;
			try {
				g711 = m_audio.take();
			} catch (InterruptedException e) {
				break;
			}
			if (m_isPlayAudioControl) {
				continue;
			}
			if (track == null) {
				track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
						AudioTrack.MODE_STREAM);
				track.play();
			}
			// Each G.711 byte decodes to one 16-bit sample: 320 bytes become 640 bytes of PCM, 40
			// ms at 8 kHz. The buffer only grows.
			if (pcm.length < g711.length * 2) {
				pcm = new byte[g711.length * 2];
			}
			AdpcmCodec.G711U_AudioDecode(pcm, pcmLength, g711, g711.length);
			track.write(pcm, 0, pcmLength[0]);
		}
	}

	/**
	 * Records 8 kHz mono 16-bit PCM, encodes each read to G.711u and writes it behind a media head
	 * with a rising frame number. The loop ends when m_speaking is cleared, the link closes (a
	 * failed write closes it) or a read fails; the recorder is then released.
	 */
	private void talk(Link link) {
		int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		byte[] pcm = new byte[size];
		byte[] g711 = new byte[size];
		int[] length = new int[1];
		record.startRecording();
		for (int frameno = 0; m_speaking && !link.closed; frameno++) {
			int read = record.read(pcm, 0, pcm.length);
			if (read <= 0) {
				break;
			}
			AdpcmCodec.G711U_AudioEncode(g711, length, pcm, read);
			long now = System.currentTimeMillis();
			byte[] head = Protocol_APIs.getInstance().P2PtoP6SHead(frameno, 8, 2, (int) (now * 90),
					(int) (now / 1000), (int) (now % 1000 * 1000), 0, length[0]);
			byte[] frame = new byte[head.length + length[0]];
			System.arraycopy(head, 0, frame, 0, head.length);
			System.arraycopy(g711, 0, frame, head.length, length[0]);
			link.write(frame);
		}
		record.stop();
		record.release();
	}

	/** A connection to the device and the thread that reads it. */
	class Link implements Runnable {
		final String did;
		/** The live or play-back channel, -1 for the command connection. */
		final int channel;
		final String key;
		/**
		 * Unique per Link via sLinks, e.g. "p6s1", "p6s2", so connections never share decoder
		 * state.
		 */
		final String decoder = "p6s" + sLinks.incrementAndGet();
		final Socket socket = new Socket();
		OutputStream out;
		/**
		 * closing: a close command is out and frames are dropped; closed: the socket is shut and
		 * the read loop ends.
		 */
		volatile boolean closing = false;
		volatile boolean closed = false;
		/**
		 * Receives the decoded width and height in slots 0 and 1.
		 */
		private final int[] mSize = new int[4];
		private int mWidth = 0;
		private int mHeight = 0;
		private byte[] mYuv = new byte[0];
		private boolean mDecodeFail = false;
		private long mRateTime = System.currentTimeMillis();
		private long mRateBytes = 0;
		private int mCodeRate = 0;

		Link(String did, int channel) {
			this.did = did;
			this.channel = channel;
			key = did + "_" + channel;
		}

		/**
		 * Synchronized so talk frames and commands from other threads don't interleave on the
		 * stream; an IOException closes the link and returns -5000.
		 */
		synchronized int write(byte[] data) {
			try {
				out.write(data);
				out.flush();
				return data.length;
			} catch (IOException e) {
				close();
				return P2PNewDev.RESULT_5000;
			}
		}

		// Replies start with the sync code, the frames with their P6S head.
		@Override
		public void run() {
			byte[] head = new byte[Protocol_APIs.HEAD_SIZE];
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (!closed) {
					in.readFully(head, 0, 16);
					if (PublicFunction.byteToInt(head, 0) == SYNC_CODE) {
						// A reply is its 16-byte header plus the data length from bytes 12-15,
						// passed on whole.
						byte[] reply = new byte[16 + PublicFunction.byteToInt(head, 12)];
						System.arraycopy(head, 0, reply, 0, 16);
						in.readFully(reply, 16, reply.length - 16);
						DevicesManage.receiveCommand(did, reply);
						int code = PublicFunction.getLong(head, 4, 5);
						// The thread ends on the reply to 101 (video close) or 406 (play-back
						// close) once close() has marked it.
						if (closing && (code == 101 || code == 406)) {
							break;
						}
						continue;
					}
					// Otherwise those 16 bytes began a media head; the rest goes into the same
					// array so head holds the full head for recording.
					in.readFully(head, 16, Protocol_APIs.HEAD_SIZE - 16);
					RealMediaHeader header = Protocol_APIs.getLocalPlayHead(head);
					byte[] data = new byte[header.media_length];
					in.readFully(data);
					// Only the current play-back link pauses, and closing lifts the pause.
					while (m_isPlaybackPauseByUser && !closing && isPlayback()) {
						Thread.sleep(20);
					}
					if (!closing) {
						frame(head, header, data);
					}
				}
			} catch (IOException e) {
				// closed by either side
			} catch (InterruptedException e) {
				Utils.showLog(Log.ERROR, TAG, e.toString(), e);
			}
			// Runs on every exit path; the decoder is released only for media links, matching
			// open.
			close();
			if (channel >= 0) {
				FfmpegIF.DecodeReleaseWithStringChannel(decoder);
			}
		}

		private boolean isPlayback() {
			ProtocolVO vo = m_didMap.get(did);
			return vo != null && vo.playback == this;
		}

		private void frame(byte[] head, RealMediaHeader header, byte[] data) {
			record(this, head, data);
			if (header.frametype == 8) {
				if (!m_isPlayAudioControl) {
					m_audio.add(data);
				}
			} else if ((header.frametype == 1 || header.frametype == 2) && header.codec_id == 78) {
				video(header, data);
			}
		}

		// The H.264 frame decoded as P2PNewDev's FIFODecode does it, for the listener of the channel.
		private void video(RealMediaHeader header, byte[] data) {
			// After a failed decode, P-frames are skipped until the next I-frame.
			if (mDecodeFail && header.frametype != 1) {
				return;
			}
			if (header.frametype == 1) {
				Integer spsOffset = 0;
				Integer spsLength = 0;
				if (HWH265_GetWidth_APIs.getSpsInfoFromFrame(data, data.length, spsOffset, spsLength,
						0, 78) >= 0) {
					int[] size = new int[2];
					HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(data, spsLength, size, spsOffset);
					mWidth = size[0];
					mHeight = size[1];
				}
				// Falls back to 1920x1080 when the SPS gives no size.
				if (mWidth <= 0 || mHeight <= 0) {
					mWidth = 1920;
					mHeight = 1080;
				}
			}
			if (mWidth <= 0 || mHeight <= 0) {
				return;
			}
			// YUV 4:2:0 needs width*height*3/2 bytes: 1920x1080 gives 3110400.
			if (mYuv.length != mWidth * mHeight * 3 / 2) {
				mYuv = new byte[mWidth * mHeight * 3 / 2];
			}
			// Success is a return of 1; mSize then carries the decoded size, which replaces the
			// SPS guess.
			mDecodeFail = FfmpegIF.DecodingNewYUVWithStringChannel(decoder, mYuv, mYuv.length, data,
					data.length, mSize) != 1;
			if (mDecodeFail) {
				return;
			}
			mWidth = mSize[0];
			mHeight = mSize[1];
			long now = System.currentTimeMillis();
			mRateBytes += data.length;
			// Kilobytes per second, refreshed at most once a second: 256000 bytes over 1000 ms
			// gives 256000*1000/1024/1000 = 250. In between, the last value is reported.
			if (now - mRateTime >= 1000) {
				mCodeRate = (int) (mRateBytes * 1000 / 1024 / (now - mRateTime));
				mRateTime = now;
				mRateBytes = 0;
			}
			ProtocolVO vo = m_didMap.get(did);
			IAVListener listener = vo == null ? null : vo.avListeners.get(channel);
			if (listener != null) {
				listener.updateMoreDataAVInfoDate(did, channel, header.tv_sec, header.resevered[0]);
				listener.updateMoreYUVFrame(did, channel, mYuv, mWidth, mHeight, mCodeRate, key);
			}
		}

		/** Ends the connection; its thread then ends. */
		void close() {
			// Closing the socket makes a blocked readFully throw, which ends run().
			closed = true;
			try {
				socket.close();
			} catch (IOException e) {
				Utils.showLog(Log.ERROR, TAG, e.toString(), e);
			}
		}
	}

	public static class ProtocolVO {
		public String userName;
		public String password;
		/**
		 * command and playback are set under the ProtocolVO's lock; streams maps live channel
		 * numbers to their connections.
		 */
		Link command;
		Link playback;
		final ConcurrentHashMap<Integer, Link> streams = new ConcurrentHashMap<Integer, Link>();
		final ConcurrentHashMap<Integer, IAVListener> avListeners = new ConcurrentHashMap<Integer, IAVListener>();
	}
}
