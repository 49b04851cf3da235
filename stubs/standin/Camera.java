// Stand-in for the camera (the device) that the app talks to. It serves the PPCS stand-in's
// sessions (com.p2p.pppp_api.PPCS_APIs) on a TCP port of 127.0.0.1 and knows a few DIDs, each a
// CameraDevice with its channel count, settings and SD card. Start it in-process with
// Camera.start(port) (0 picks a free port; point the system property ppcs.port at getPort()),
// or as a program: java standin.Camera [port], default 32100.
package standin;

import com.p2p.pppp_api.PPCS_APIs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Camera {
	public static final String USER = "admin";
	public static final String PASSWORD = "123456";
	/** The devices by upper-case DID. */
	public final Map<String, CameraDevice> devices = new LinkedHashMap<String, CameraDevice>();
	public final Set<Session> sessions = new CopyOnWriteArraySet<Session>();
	private final ServerSocket mServer;
	private final Thread mAcceptThread;
	private final LanSearch mLanSearch;
	/** The device reached directly (p6s---127.0.0.1:PORT) and HTTP on port 80. */
	public final DirectPort direct;

	private Camera(int port) throws IOException {
		add(new CameraDevice("BZWYZN-000001-ABCDE", 1));
		add(new CameraDevice("AGLSPZ-000002-FGHIJ", 4));
		add(new CameraDevice("SZWAAA-000003-KLMNO", 8));
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		mAcceptThread = new Thread("Camera-accept") {
			@Override
			public void run() {
				try {
					while (true) {
						Session session = new Session(mServer.accept());
						sessions.add(session);
						session.start();
					}
				} catch (IOException e) {
					// the server socket was closed by stop()
				}
			}
		};
		mAcceptThread.setDaemon(true);
		mAcceptThread.start();
		mLanSearch = new LanSearch(this);
		direct = new DirectPort(this, port == 0 ? 0 : DirectPort.DEFAULT_PORT);
	}

	public static Camera start(int port) throws IOException {
		return new Camera(port);
	}

	public static void main(String[] args) throws Exception {
		Camera camera = start(args.length > 0 ? Integer.parseInt(args[0]) : PPCS_APIs.DEFAULT_PORT);
		System.out.println("Camera stand-in on 127.0.0.1:" + camera.getPort() + " DIDs "
				+ camera.devices.keySet() + " and " + camera.direct.did() + " user " + USER
				+ " password " + PASSWORD);
		camera.mAcceptThread.join();
	}

	public void add(CameraDevice device) {
		devices.put(device.did.toUpperCase(), device);
	}

	public CameraDevice device(String did) {
		return devices.get(did.toUpperCase());
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** The live streams open in all sessions. */
	public int openStreams() {
		int open = 0;
		for (Session session : sessions) {
			open += session.openVideo.size();
		}
		return open;
	}

	public void stop() throws IOException {
		mServer.close();
		mLanSearch.close();
		direct.close();
		for (Session session : sessions) {
			session.close();
		}
	}

	/**
	 * One PPCS session. Frames on channel 0 are commands (16-byte header, then JSON), each
	 * answered on channel 0 under its own code.
	 */
	public class Session extends Thread {
		public CameraDevice device;
		/** Channels whose video stream is open. */
		public final Set<String> openVideo = new CopyOnWriteArraySet<String>();
		public volatile boolean audioOpen = false;
		/** The streams, talk, play-back, download and snapshot of this session. */
		public final Media media = new Media(this);
		private final Socket mSocket;
		private final DataInputStream mIn;
		private final DataOutputStream mOut;
		private final ByteArrayOutputStream mCommands = new ByteArrayOutputStream();

		Session(Socket socket) throws IOException {
			super("Camera-session");
			setDaemon(true);
			mSocket = socket;
			mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		@Override
		public void run() {
			try {
				device = device(mIn.readUTF());
				mOut.writeInt(device == null ? PPCS_APIs.ERROR_PPCS_DEVICE_NOT_ONLINE : 0);
				mOut.flush();
				while (device != null) {
					int channel = mIn.readUnsignedByte();
					byte[] data = new byte[mIn.readInt()];
					mIn.readFully(data);
					if (channel == 0) {
						commands(data);
					} else if (channel == 3) {
						media.talk(data);
					}
				}
			} catch (IOException e) {
				// the app closed the session
			}
			close();
		}

		/** Answers every complete command received so far. */
		void commands(byte[] data) throws IOException {
			mCommands.write(data);
			byte[] all = mCommands.toByteArray();
			int offset = 0;
			while (all.length - offset >= 16) {
				int length = (all[offset + 12] & 0xFF) | (all[offset + 13] & 0xFF) << 8
						| (all[offset + 14] & 0xFF) << 16 | (all[offset + 15] & 0xFF) << 24;
				if (all.length - offset - 16 < length) {
					break;
				}
				int code = (all[offset + 4] & 0xFF) | (all[offset + 5] & 0xFF) << 8;
				String request = new String(all, offset + 16, length, "UTF-8");
				byte[] reply = media.answer(code, request);
				reply(code, reply != null ? reply : device.answer(code, request).getBytes("UTF-8"));
				offset += 16 + length;
			}
			mCommands.reset();
			mCommands.write(all, offset, all.length - offset);
		}

		/** Sends a reply: the 16-byte command header with the code and length, then the data. */
		public void reply(int code, byte[] data) throws IOException {
			byte[] frame = new byte[16 + data.length];
			frame[0] = (byte) 0xA3;
			frame[1] = 0x01;
			frame[3] = (byte) 0xFF;
			frame[4] = (byte) code;
			frame[5] = (byte) (code >> 8);
			for (int i = 0; i < 4; i++) {
				frame[12 + i] = (byte) (data.length >> (8 * i));
			}
			System.arraycopy(data, 0, frame, 16, data.length);
			send(0, frame);
		}

		/** Sends data on a PPCS channel of this session. */
		public void send(int channel, byte[] data) throws IOException {
			synchronized (mOut) {
				mOut.writeByte(channel);
				mOut.writeInt(data.length);
				mOut.write(data);
				mOut.flush();
			}
		}

		public void close() {
			sessions.remove(this);
			try {
				mSocket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
