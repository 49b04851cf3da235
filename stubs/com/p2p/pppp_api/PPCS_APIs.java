// Stand-in for the P2P network library (PPCS_APIs). Each session is one TCP connection to the
// camera stand-in (standin.Camera) at the system properties ppcs.host (default 127.0.0.1) and
// ppcs.port (default 32100). On the wire: the DID first (writeUTF), answered by an int (0, or -6
// for a DID the camera doesn't know); then frames of channel byte, int length and data, both ways.
// Results: -3 read timeout, -6 unknown DID or no camera listening, -11 unknown or closed handle,
// -12 session closed by the camera.
package com.p2p.pppp_api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPCS_APIs {
	public static final int ERROR_PPCS_TIME_OUT = -3;
	public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
	public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
	public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
	public static final int DEFAULT_PORT = 32100;
	private static final int CHANNELS = 5;
	private static final Map<Integer, Session> sSessions = new ConcurrentHashMap<Integer, Session>();
	private static final AtomicInteger sNextHandle = new AtomicInteger();

	public static int PPCS_Initialize(byte[] initString) {
		return 0;
	}

	public static int PPCS_DeInitialize() {
		for (Integer handle : sSessions.keySet()) {
			PPCS_Close(handle);
		}
		return 0;
	}

	public static int PPCS_Connect_Break() {
		return 0;
	}

	public static int PPCS_Connect(String did, byte enableLanSearch, int udpPort) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(System.getProperty("ppcs.host", "127.0.0.1"),
					Integer.getInteger("ppcs.port", DEFAULT_PORT)), 3000);
			Session session = new Session(did, socket);
			session.mOut.writeUTF(did);
			session.mOut.flush();
			if (session.mIn.readInt() != 0) {
				socket.close();
				return ERROR_PPCS_DEVICE_NOT_ONLINE;
			}
			int handle = sNextHandle.getAndIncrement();
			sSessions.put(handle, session);
			session.start();
			return handle;
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			return ERROR_PPCS_DEVICE_NOT_ONLINE;
		}
	}

	/** The server string only tells the real library where to look; the stand-in has one camera. */
	public static int PPCS_ConnectByServer(String did, byte enableLanSearch, int udpPort,
			String serverString) {
		return PPCS_Connect(did, enableLanSearch, udpPort);
	}

	public static int PPCS_Close(int handle) {
		Session session = sSessions.remove(handle);
		if (session == null) {
			return ERROR_PPCS_INVALID_SESSION_HANDLE;
		}
		session.close();
		return 0;
	}

	public static int PPCS_Check(int handle, st_PPCS_Session info) {
		Session session = sSessions.get(handle);
		if (session == null) {
			return ERROR_PPCS_INVALID_SESSION_HANDLE;
		}
		return session.mClosed ? ERROR_PPCS_SESSION_CLOSED_REMOTE : 0;
	}

	public static int PPCS_Write(int handle, byte channel, byte[] data, int size) {
		Session session = sSessions.get(handle);
		if (session == null || channel < 0 || channel >= CHANNELS) {
			return ERROR_PPCS_INVALID_SESSION_HANDLE;
		}
		try {
			synchronized (session.mOut) {
				session.mOut.writeByte(channel);
				session.mOut.writeInt(size);
				session.mOut.write(data, 0, size);
				session.mOut.flush();
			}
			return size;
		} catch (IOException e) {
			session.close();
			return ERROR_PPCS_SESSION_CLOSED_REMOTE;
		}
	}

	/**
	 * Reads up to size[0] bytes of the channel into buf, waiting at most timeoutMs for them all;
	 * size[0] becomes the count read. 0 when all came, -3 when fewer came in time.
	 */
	public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
		Session session = sSessions.get(handle);
		if (session == null || channel < 0 || channel >= CHANNELS) {
			size[0] = 0;
			return ERROR_PPCS_INVALID_SESSION_HANDLE;
		}
		ChannelBuffer in = session.mChannels[channel];
		int want = size[0];
		synchronized (in) {
			long end = System.currentTimeMillis() + timeoutMs;
			long left = timeoutMs;
			while (in.mLength < want && !session.mClosed && left > 0) {
				try {
					in.wait(left);
				} catch (InterruptedException e) {
					break;
				}
				left = end - System.currentTimeMillis();
			}
			int n = Math.min(want, in.mLength);
			System.arraycopy(in.mData, 0, buf, 0, n);
			System.arraycopy(in.mData, n, in.mData, 0, in.mLength - n);
			in.mLength -= n;
			size[0] = n;
			if (n == want) {
				return 0;
			}
			return session.mClosed && n == 0 ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_TIME_OUT;
		}
	}

	/** Bytes received on one channel and not read yet. */
	private static class ChannelBuffer {
		byte[] mData = new byte[4096];
		int mLength;

		synchronized void append(byte[] data) {
			if (mLength + data.length > mData.length) {
				byte[] bigger = new byte[Math.max(mData.length * 2, mLength + data.length)];
				System.arraycopy(mData, 0, bigger, 0, mLength);
				mData = bigger;
			}
			System.arraycopy(data, 0, mData, mLength, data.length);
			mLength += data.length;
			notifyAll();
		}
	}

	/** One connection; its thread sorts the camera's frames into the channel buffers. */
	private static class Session extends Thread {
		final Socket mSocket;
		final DataInputStream mIn;
		final DataOutputStream mOut;
		final ChannelBuffer[] mChannels = new ChannelBuffer[CHANNELS];
		volatile boolean mClosed = false;

		Session(String did, Socket socket) throws IOException {
			super("PPCS_" + did);
			setDaemon(true);
			mSocket = socket;
			mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			for (int i = 0; i < CHANNELS; i++) {
				mChannels[i] = new ChannelBuffer();
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					int channel = mIn.readUnsignedByte();
					byte[] data = new byte[mIn.readInt()];
					mIn.readFully(data);
					mChannels[channel].append(data);
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			mClosed = true;
			try {
				mSocket.close();
			} catch (IOException ignored) {
			}
			for (ChannelBuffer channel : mChannels) {
				synchronized (channel) {
					channel.notifyAll();
				}
			}
		}
	}
}
