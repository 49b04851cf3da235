// Part of the camera stand-in (standin.Camera): one device (DID) and its state. It answers the
// command codes that carry settings and device control from that state; the codes of a media
// session (streams, talk, play-back, download, snapshot) are answered by Camera.Session.
// Replies without data are the word "ok" or "error"; replies with data are JSON.
package standin;

import com.welteren.core.utils.PwdPolicyUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;

public class CameraDevice {
	public static final String OK = "ok";
	public static final String ERROR = "error";
	public static final String FIRMWARE = "V1.0.0";
	public static final String NEW_FIRMWARE = "V1.1.0";
	/** What a get answers before its set was ever sent, by get code. */
	private static final Map<Integer, String> DEFAULTS = new HashMap<Integer, String>();
	static {
		DEFAULTS.put(204, "{\"video\":{\"codec\":\"h264\",\"quality\":\"2\"},\"audio\":{}}");
		DEFAULTS.put(206, "{\"streamtype\":\"0\",\"switch\":\"1\",\"streamformat\":\"0\",\"schedule\":[]}");
		DEFAULTS.put(208, "{\"mode\":\"0\",\"start_hour\":\"18\",\"start_min\":\"0\",\"start_sec\":\"0\","
				+ "\"stop_hour\":\"6\",\"stop_min\":\"0\",\"stop_sec\":\"0\"}");
		DEFAULTS.put(210, "{\"mode\":\"0\"}");
		DEFAULTS.put(214, "{\"sensitivity\":\"3\"}");
		DEFAULTS.put(218, "{\"video\":{\"codec\":\"h264\",\"resolution\":\"640x360\",\"fps\":\"25\"}}");
		DEFAULTS.put(220, "{\"osd_name_show\":\"1\",\"osd_name_text\":\"\",\"osd_time_show\":\"1\"}");
		DEFAULTS.put(900, "{\"switch\":\"1\"}");
		DEFAULTS.put(905, "{\"switch\":\"0\"}");
	}

	public final String did;
	public final int channels;
	public final SdCard sdCard = new SdCard();
	public String user = Camera.USER;
	public String password = Camera.PASSWORD;
	/** The alarm push state the app last sent (command 800), "0" off. */
	public String push = "0";
	private final Map<String, JSONObject> mSettings = new HashMap<String, JSONObject>();
	private final Set<String> mPresets = new HashSet<String>();
	private long mTimeOffset = 0;
	private int mTzOffset = 0;
	private String mFirmware = FIRMWARE;
	/** Progress of a firmware upgrade, -1 when none runs. */
	private int mUpgrade = -1;
	private int mBootCount = 0;
	private long mBootTime = System.currentTimeMillis();
	private boolean mApMode = false;

	public CameraDevice(String did, int channels) {
		this.did = did;
		this.channels = channels;
	}

	/** The reply to a command: its payload, sent back under the same code. */
	public synchronized String answer(int code, String request) {
		try {
			if (code == 902) {
				return cgi(request);
			}
			return reply(code, request.length() == 0 ? new JSONObject() : new JSONObject(request));
		} catch (JSONException e) {
			return ERROR;
		} catch (RuntimeException e) {
			return ERROR;
		}
	}

	/** A channel the request names, numeric and not one the device has. */
	public boolean badChannel(JSONObject request) {
		String channel = request.optString("channel");
		return channel.matches("\\d+") && Integer.parseInt(channel) >= channels;
	}

	private String reply(int code, JSONObject req) throws JSONException {
		if (badChannel(req)) {
			return ERROR;
		}
		switch (code) {
		case 11:
			return user.equals(req.optString("username")) && PwdPolicyUtils.md5(did.toUpperCase()
					+ ":" + user + ":" + password).equals(req.optString("auth")) ? OK : ERROR;
		case 12:
			return modifyPassword(req);
		case 13:
			JSONArray list = new JSONArray();
			if (!NEW_FIRMWARE.equals(mFirmware)) {
				list.put(new JSONObject().put("version", NEW_FIRMWARE).put("package_md5",
						PwdPolicyUtils.md5(NEW_FIRMWARE)));
			}
			return new JSONObject().put("version", mFirmware).put("list", list).toString();
		case 14:
			return PwdPolicyUtils.md5(NEW_FIRMWARE).equals(req.optString("package_md5"))
					? startUpgrade() : ERROR;
		case 903:
			return startUpgrade();
		case 15:
			if (mUpgrade < 0) {
				return ERROR;
			}
			mUpgrade = -1;
			return OK;
		case 16:
			if (mUpgrade >= 0) {
				mUpgrade += 50;
				if (mUpgrade >= 100) {
					mFirmware = NEW_FIRMWARE;
				}
			}
			JSONObject upgrade = new JSONObject().put("status", mUpgrade < 0 ? "idle"
					: mUpgrade < 100 ? "upgrading" : "done").put("progress", "" + Math.max(mUpgrade, 0))
					.put("version", mFirmware);
			if (mUpgrade >= 100) {
				mUpgrade = -1;
			}
			return upgrade.toString();
		case 17:
			mSettings.clear();
			mPresets.clear();
			user = Camera.USER;
			password = Camera.PASSWORD;
			mTimeOffset = 0;
			mTzOffset = 0;
			mApMode = false;
			return OK;
		case 200:
			return new JSONObject().put("did", did).put("channel_count", "" + channels)
					.put("version", mFirmware).put("boot_count", "" + mBootCount)
					.put("uptime", "" + (System.currentTimeMillis() - mBootTime) / 1000).toString();
		case 201:
			return new JSONObject().put("channel_count", "" + channels).put("ptz", "1")
					.put("audio", "1").put("talk", "1").put("sdcard", "1").toString();
		case 202:
			Calendar now = Calendar.getInstance(new SimpleTimeZone(mTzOffset * 1000, "device"));
			now.setTimeInMillis(System.currentTimeMillis() + mTimeOffset);
			return new JSONObject().put("year", "" + now.get(Calendar.YEAR))
					.put("month", "" + (now.get(Calendar.MONTH) + 1))
					.put("day", "" + now.get(Calendar.DAY_OF_MONTH))
					.put("hour", "" + now.get(Calendar.HOUR_OF_DAY))
					.put("minute", "" + now.get(Calendar.MINUTE))
					.put("second", "" + now.get(Calendar.SECOND))
					.put("tz_offset", "" + mTzOffset).toString();
		case 203:
			int tz = Integer.parseInt(req.getString("tz_offset"));
			Calendar set = Calendar.getInstance(new SimpleTimeZone(tz * 1000, "device"));
			set.clear();
			set.set(Integer.parseInt(req.getString("year")), Integer.parseInt(req.getString("month")) - 1,
					Integer.parseInt(req.getString("day")), Integer.parseInt(req.getString("hour")),
					Integer.parseInt(req.getString("minute")), Integer.parseInt(req.getString("second")));
			mTimeOffset = set.getTimeInMillis() - System.currentTimeMillis();
			mTzOffset = tz;
			return OK;
		case 300:
			return new JSONObject().put("channel", req.optString("channel")).put("ptz", "1")
					.put("presets", new JSONArray(mPresets)).toString();
		case 302:
			String preset = req.optString("channel") + ":" + req.optString("id");
			String cmd = req.optString("cmd");
			if ("set".equals(cmd)) {
				mPresets.add(preset);
				return OK;
			}
			return ("clear".equals(cmd) ? mPresets.remove(preset) : mPresets.contains(preset))
					? OK : ERROR;
		case 301:
		case 303:
		case 304:
			return OK;
		case 501:
			mBootCount++;
			mBootTime = System.currentTimeMillis();
			return OK;
		case 502:
			return new JSONObject().put("type", mApMode ? "ap" : "wired").put("link", "1").toString();
		case 600:
		case 602:
			return new JSONObject().put("total", "" + SdCard.TOTAL_MB)
					.put("free", "" + sdCard.availableMb()).put("status", sdCard.status()).toString();
		case 601:
			return sdCard.format() ? OK : ERROR;
		case 702:
			mApMode = true;
			return OK;
		case 705:
		case 1102:
			return new JSONObject().put("list", new JSONArray()).toString();
		case 800:
			push = req.getString("state");
			return OK;
		case 1104:
			JSONArray status = new JSONArray();
			for (int i = 0; i < channels; i++) {
				status.put(new JSONObject().put("channel", "" + i).put("status", "1"));
			}
			return new JSONObject().put("list", status).toString();
		case 205: case 207: case 209: case 211: case 213: case 215: case 217: case 219: case 221:
		case 701: case 704: case 901: case 906: case 1101:
			mSettings.put(key(code - 1, req), req);
			return OK;
		case 204: case 206: case 208: case 210: case 212: case 214: case 216: case 218: case 220:
		case 700: case 703: case 900: case 905: case 1100:
			JSONObject stored = mSettings.get(key(code, req));
			String value = stored != null ? stored.toString()
					: DEFAULTS.containsKey(code) ? DEFAULTS.get(code) : "{}";
			JSONObject got = new JSONObject(value);
			if (req.has("channel")) {
				got.put("channel", req.get("channel"));
			}
			return got.toString();
		default:
			return ERROR;
		}
	}

	private static String key(int getCode, JSONObject req) {
		return getCode + ":" + req.optString("channel") + ":" + req.optString("which_stream");
	}

	private String startUpgrade() {
		if (mUpgrade >= 0 || NEW_FIRMWARE.equals(mFirmware)) {
			return ERROR;
		}
		mUpgrade = 0;
		return OK;
	}

	/** auth is Base64 of "DID:user:old password", the new passwords are Base64 too. */
	private String modifyPassword(JSONObject req) {
		Base64.Decoder base64 = Base64.getMimeDecoder();
		String auth = new String(base64.decode(req.optString("auth")));
		String newPassword = new String(base64.decode(req.optString("new_password")));
		if (!auth.regionMatches(true, 0, did, 0, did.length())
				|| !auth.substring(did.length()).equals(":" + user + ":" + password)
				|| newPassword.length() == 0
				|| !newPassword.equals(new String(base64.decode(req.optString("confirm_password"))))) {
			return ERROR;
		}
		password = newPassword;
		return OK;
	}

	/** An HTTP request carried by command 902, answered from the SD card. */
	private String cgi(String request) {
		String[] line = request.split("[\r\n]", 2)[0].split(" ");
		String[] answer = sdCard.http(line[0], line[1]);
		return "HTTP/1.0 " + answer[0] + ("200".equals(answer[0]) ? " OK" : " Error")
				+ "\r\nContent-Type: application/xml\r\nContent-Length: " + answer[1].length()
				+ "\r\n\r\n" + answer[1];
	}
}
