// Part of the camera stand-in (standin.Camera): answers the app's LAN search (ShakeManager). It
// listens on UDP 127.0.0.1 at the number of the camera's port and answers each "SEARCH" with one
// datagram per DID, the JSON {"ip": "127.0.0.1", "DID", "chum": its channel count}.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class LanSearch extends Thread {
	private final Camera mCamera;
	private final DatagramSocket mSocket;

	public LanSearch(Camera camera) throws IOException {
		super("Camera-lan-search");
		setDaemon(true);
		mCamera = camera;
		mSocket = new DatagramSocket(camera.getPort(), InetAddress.getLoopbackAddress());
		start();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[256];
		try {
			while (true) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				mSocket.receive(request);
				if (!"SEARCH".equals(new String(buffer, 0, request.getLength(), "UTF-8").trim())) {
					continue;
				}
				for (CameraDevice device : mCamera.devices.values().toArray(new CameraDevice[0])) {
					byte[] answer = new JSONObject().put("ip", "127.0.0.1").put("DID", device.did)
							.put("chum", "" + device.channels).toString().getBytes("UTF-8");
					mSocket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
				}
			}
		} catch (IOException e) {
			// closed by Camera.stop()
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void close() {
		mSocket.close();
	}
}
