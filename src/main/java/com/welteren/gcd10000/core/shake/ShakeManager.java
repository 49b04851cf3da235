package com.welteren.gcd10000.core.shake;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * LAN search: sends the search request by UDP to the address of the system property shake.host
 * (default the broadcast address) and port shake.port (default 32100), and until the search
 * time is over posts MSG_DEVICE_FOUND with each answer, the
 * JSON {"ip", "DID", "chum"} of one device, to the handler.
 */
public class ShakeManager {
	private static final String TAG = "ShakeManager";
	private static final String SEARCH_REQUEST = "SEARCH";
	public static final int MSG_DEVICE_FOUND = 18;

	private static ShakeManager instance;
	private Handler mHandler;
	private int mSearchTime = 10 * 1000;
	private ShakeThread mThread;

	public static synchronized ShakeManager getInstance() {
		if (instance == null) {
			instance = new ShakeManager();
		}
		return instance;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setSearchTime(int time) {
		mSearchTime = time;
	}

	/** Starts a new search, ending one that still runs. */
	public synchronized boolean shaking() {
		stopShaking();
		try {
			mThread = new ShakeThread(new DatagramSocket());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return false;
		}
		mThread.start();
		return true;
	}

	public synchronized void stopShaking() {
		if (mThread != null) {
			mThread.mSocket.close();
			mThread = null;
		}
	}

	private synchronized boolean isCurrent(ShakeThread thread) {
		return mThread == thread;
	}

	private class ShakeThread extends Thread {
		private final DatagramSocket mSocket;
		private final long mEnd = System.currentTimeMillis() + mSearchTime;

		ShakeThread(DatagramSocket socket) {
			super(TAG);
			mSocket = socket;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				mSocket.setBroadcast(true);
				InetAddress target = InetAddress.getByName(System.getProperty("shake.host", "255.255.255.255"));
				byte[] request = SEARCH_REQUEST.getBytes("UTF-8");
				mSocket.send(new DatagramPacket(request, request.length, target,
						Integer.getInteger("shake.port", 32100)));
				for (long now = System.currentTimeMillis(); now < mEnd; now = System.currentTimeMillis()) {
					mSocket.setSoTimeout((int) (mEnd - now));
					DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
					try {
						mSocket.receive(answer);
					} catch (SocketTimeoutException e) {
						continue;
					}
					Handler handler = mHandler;
					if (handler != null && isCurrent(this)) {
						handler.obtainMessage(MSG_DEVICE_FOUND,
								new String(answer.getData(), 0, answer.getLength(), "UTF-8")).sendToTarget();
					}
				}
			} catch (IOException e) {
				// stopShaking closed the socket, or the network refused the search
			}
			mSocket.close();
			synchronized (ShakeManager.this) {
				if (mThread == this) {
					mThread = null;
				}
			}
		}
	}
}
