package com.velleno.szw.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Line-based text files in the app's private storage: the favourites and, per account, the
 * alarms (AlarmFile + account + ".txt").
 */
public class FileOperation {

	private static final String TAG = "FileOperation";

	public static final String FavoriteFile = "favorite.txt";
	public static final String AlarmFile = "alarm_";

	/** The whole text of the file, "" when it does not exist. */
	public static synchronized String readFromFile(Context context, String fileName) {
		InputStream in = null;
		try {
			in = context.openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} catch (FileNotFoundException e) {
			return "";
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return "";
		} finally {
			close(in);
		}
	}

	/** Appends one line. */
	public static synchronized void writeToFile(Context context, String fileName, String line) {
		write(context, fileName, line + "\n", Context.MODE_APPEND);
	}

	/** Removes every line that equals text, or that starts with it when text ends in "&". */
	public static synchronized void delete2File2(Context context, String fileName, String text) {
		StringBuilder kept = new StringBuilder();
		for (String line : readFromFile(context, fileName).split("\n")) {
			if (line.length() > 0 && !line.equals(text)
					&& !(text.endsWith("&") && line.startsWith(text))) {
				kept.append(line).append("\n");
			}
		}
		write(context, fileName, kept.toString(), Context.MODE_PRIVATE);
	}

	/** Replaces oldText by newText in every line that starts with it. */
	public static synchronized void replace2File(Context context, String fileName, String oldText,
			String newText) {
		StringBuilder result = new StringBuilder();
		for (String line : readFromFile(context, fileName).split("\n")) {
			if (line.length() > 0) {
				result.append(line.startsWith(oldText) ? newText + line.substring(oldText.length()) : line).append("\n");
			}
		}
		write(context, fileName, result.toString(), Context.MODE_PRIVATE);
	}

	private static void write(Context context, String fileName, String text, int mode) {
		OutputStream out = null;
		try {
			out = context.openFileOutput(fileName, mode);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} finally {
			close(out);
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}
}
