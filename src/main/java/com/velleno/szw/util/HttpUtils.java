package com.velleno.szw.util;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads the "HTTP/1.0 code ... \r\n\r\nXML" text of the device's cmd902 replies.
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";
	private static final String HEAD_END = "\r\n\r\n";

	/** True when the reply's status line carries a 2xx code, i.e. the device served the request. */
	public static boolean checkInvalid(String http) {
		if (http == null || !http.startsWith("HTTP/")) {
			return false;
		}
		String[] statusLine = http.split("[\r\n]", 2)[0].split(" ");
		try {
			int code = Integer.parseInt(statusLine[1].trim());
			return code >= 200 && code < 300;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The body after the header, or null when the reply has none. */
	public static String getResponseXML(String http) {
		if (http == null || http.indexOf(HEAD_END) == -1) {
			return null;
		}
		return http.substring(http.indexOf(HEAD_END) + HEAD_END.length()).trim();
	}

	/** The name of the XML's root element (DiskList, ResponseStatus ...), or null. */
	public static String getHttpXmlInfo(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG) {
					return parser.getName();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}
}
