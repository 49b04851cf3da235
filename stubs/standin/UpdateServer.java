// Stand-in for the app's update server, which MainActivity and AboutActivity ask at
// https://<update_server>/api/mgr/userDevice/getAPPUpdateInfo?...&ApkVersion=<versionCode>.
// It holds the newest version it is given (code, name, features) and answers whether the sent
// ApkVersion is older: update_available "1" with apk_version, download_url and version_feature
// [{feature}], else "0". HTTPS on 127.0.0.1 with the self-signed certificate for 127.0.0.1 in
// update-server.p12 beside this file (password "standin"), which the test JVM trusts as its
// javax.net.ssl.trustStore (pom.xml); port 0 picks a free port.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
	private static final String KEYSTORE = "stubs/standin/update-server.p12";
	private static final char[] PASSWORD = "standin".toCharArray();
	private final HttpsServer server;
	private volatile int versionCode;
	private volatile String versionName;
	private volatile String[] features;

	public UpdateServer(int port, int versionCode, String versionName, String... features) throws IOException {
		setVersion(versionCode, versionName, features);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/api/mgr/userDevice/getAPPUpdateInfo", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	private static SSLContext tls() throws IOException {
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(KEYSTORE);
			try {
				keys.load(in, PASSWORD);
			} finally {
				in.close();
			}
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(managers.getKeyManagers(), null, null);
			return tls;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public void setVersion(int versionCode, String versionName, String... features) {
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.features = features;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String answer(String query) {
		String sent = null;
		for (String pair : query.split("&")) {
			if (pair.startsWith("ApkVersion=")) {
				sent = pair.substring("ApkVersion=".length());
			}
		}
		JSONObject json = new JSONObject();
		try {
			if (Integer.parseInt(sent) < versionCode) {
				JSONArray list = new JSONArray();
				for (String feature : features) {
					list.put(new JSONObject().put("feature", feature));
				}
				json.put("update_available", "1").put("apk_version", versionName)
						.put("download_url", "https://127.0.0.1:" + getPort() + "/apk/" + versionName + ".apk")
						.put("version_feature", list);
			} else {
				json.put("update_available", "0");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}
}
