/*
 * Walks each reply with a pull parser, one event at a time, and copies the text of known child
 * elements into the model objects. On a parse error it logs the error and returns whatever it has
 * filled so far.
 */
package com.velleno.szw.util;

import android.util.Log;
import android.util.Xml;

import com.velleno.szw.model.xmlconfig.DISK;
import com.velleno.szw.model.xmlconfig.RESPONSESTATUS;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the device's XML replies: &lt;DiskList&gt;&lt;Disk&gt;&lt;TotalCapacity&gt;... and
 * &lt;ResponseStatus&gt;&lt;requestURL&gt;...&lt;statusCode&gt;...; the child elements carry the
 * names of the fields they fill.
 */
public class XmlUtils {

	private static final String TAG = "XmlUtils";

	public static List<DISK> parseDiskList(String xml) {
		// The list is returned even when parsing fails, empty if nothing was read.
		List<DISK> list = new ArrayList<DISK>();
		try {
			XmlPullParser parser = newParser(xml);
			// Stays null until the first Disk element, so child elements that come before any Disk
			// are ignored.
			DISK disk = null;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// Each Disk start adds a new DISK to the list at once, and the child elements that
				// follow fill it. For example, two Disk elements give two entries, each filled by
				// its own children.
				if ("Disk".equals(name)) {
					disk = new DISK();
					list.add(disk);
				} else if (disk != null) {
					if ("TotalCapacity".equals(name)) {
						// nextText reads the element's text and leaves the parser on its end tag.
						// If the element holds child elements, nextText throws, which ends the
						// whole parse.
						disk.TotalCapacity = parser.nextText();
					} else if ("AvailableCapacity".equals(name)) {
						disk.AvailableCapacity = parser.nextText();
					} else if ("DiskTypeName".equals(name)) {
						disk.DiskTypeName = parser.nextText();
					} else if ("DiskStorageAttribute".equals(name)) {
						disk.DiskStorageAttribute = parser.nextText();
					} else if ("DiskFormatStatus".equals(name)) {
						disk.DiskFormatStatus = parser.nextText();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return list;
	}

	public static RESPONSESTATUS parseResponse(String xml) {
		// Each field keeps its "" default when the reply lacks that element or parsing stops
		// early.
		RESPONSESTATUS status = new RESPONSESTATUS();
		try {
			XmlPullParser parser = newParser(xml);
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				if ("requestURL".equals(parser.getName())) {
					status.requestURL = parser.nextText();
				} else if ("statusCode".equals(parser.getName())) {
					status.statusCode = parser.nextText();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return status;
	}

	/**
	 * A null xml makes StringReader throw, and the callers' catch turns that into an empty result.
	 */
	private static XmlPullParser newParser(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}
}
