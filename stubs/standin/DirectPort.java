// Part of the camera stand-in (standin.Camera): the device that the app reaches directly, by the
// id p6s---127.0.0.1:PORT (P2PNewDevProtocol). It listens on its own TCP port of 127.0.0.1; each
// connection is a Camera.Session of this device, answering commands and streaming media as on
// the P2P path, but written straight to the socket: replies with the 16-byte command header,
// media frames with the 28-byte P6S head in place of the 32-byte RealMediaHeader. Frames the app
// sends (talk audio) come with the P6S head too. HTTP on port 80 of 127.0.0.1 answers the SD card
// requests of cmd902 (GET /Disk, PUT /Record/Format/Call) with basic auth against the device's
// user and password.
package standin;

import com.p2p.protocol.Protocol_APIs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.entity.RealMediaHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

public class DirectPort implements HttpHandler {
	/** The port of a camera started as a program, as the app's LAN search names it. */
	public static final int DEFAULT_PORT = 6060;
	private static final int SYNC_CODE = 0xFF0001A3;
	public final CameraDevice device;
	private final Camera mCamera;
	private final ServerSocket mServer;
	private HttpServer mHttp;

	DirectPort(Camera camera, int port) throws IOException {
		mCamera = camera;
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		device = new CameraDevice("p6s---127.0.0.1:" + mServer.getLocalPort(), 1);
		Thread accept = new Thread("Camera-direct-accept") {
			@Override
			public void run() {
				try {
					while (true) {
						Direct session = new Direct(mServer.accept());
						mCamera.sessions.add(session);
						session.start();
					}
				} catch (IOException e) {
					// the server socket was closed by close()
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		try {
			mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			mHttp.createContext("/", this);
			mHttp.start();
		} catch (IOException e) {
			System.err.println("Camera stand-in: no HTTP on 127.0.0.1:80: " + e);
		}
	}

	/** The app's id of this device. */
	public String did() {
		return device.did;
	}

	public void close() throws IOException {
		mServer.close();
		if (mHttp != null) {
			mHttp.stop(0);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String auth = "Basic " + Base64.getEncoder().encodeToString((device.user + ":"
				+ device.password).getBytes("UTF-8"));
		String[] answer = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))
				? device.sdCard.http(exchange.getRequestMethod(), exchange.getRequestURI().getPath())
				: new String[] { "401", "Unauthorized" };
		if ("401".equals(answer[0])) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
		}
		byte[] body = answer[1].getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/xml");
		exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** One connection to the device. */
	class Direct extends Camera.Session {
		private final Socket mSocket;
		private final OutputStream mOut;
		/** A play-back runs: its frames' tv_msec are milliseconds, the P6S head's microseconds. */
		private boolean mPlayback = false;

		Direct(Socket socket) throws IOException {
			mCamera.super(socket);
			mSocket = socket;
			mOut = new BufferedOutputStream(socket.getOutputStream());
			device = DirectPort.this.device;
		}

		@Override
		public void run() {
			byte[] head = new byte[Protocol_APIs.HEAD_SIZE];
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
				while (true) {
					in.readFully(head, 0, 16);
					if (PublicFunction.byteToInt(head, 0) == SYNC_CODE) {
						byte[] command = new byte[16 + PublicFunction.byteToInt(head, 12)];
						System.arraycopy(head, 0, command, 0, 16);
						in.readFully(command, 16, command.length - 16);
						int code = PublicFunction.getLong(head, 4, 5);
						if (code == 402 || code == 406) {
							mPlayback = code == 402;
						}
						commands(command);
					} else {
						in.readFully(head, 16, Protocol_APIs.HEAD_SIZE - 16);
						byte[] talk = new byte[Protocol_APIs.getLocalPlayHead(head).media_length];
						in.readFully(talk);
						media.talk(talk);
					}
				}
			} catch (IOException e) {
				// the app closed the connection
			}
			close();
		}

		/** Writes replies (channel 0) as they are and media (channel 1) with the P6S head. */
		@Override
		public void send(int channel, byte[] data) throws IOException {
			if (channel == 1) {
				RealMediaHeader header = new RealMediaHeader();
				header.setData(data);
				int usec = mPlayback ? header.tv_msec * 1000 : header.tv_msec;
				byte[] head = Protocol_APIs.getInstance().P2PtoP6SHead(header.frameno,
						header.frametype, header.codec_id == 80 ? 4 : header.frametype == 8 ? 2 : 0,
						(int) ((header.tv_sec * 1000L + usec / 1000) * 90), header.tv_sec, usec,
						header.resevered[0], header.media_length);
				synchronized (mOut) {
					mOut.write(head);
					mOut.write(data, RealMediaHeader.SIZE, header.media_length);
					mOut.flush();
				}
			} else if (channel == 0) {
				synchronized (mOut) {
					mOut.write(data);
					mOut.flush();
				}
			}
		}
	}
}
