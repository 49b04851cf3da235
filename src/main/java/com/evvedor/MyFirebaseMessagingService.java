/*
 * Turns incoming Firebase Cloud Messaging notifications into device alarm records.
 * onMessageReceived parses the notification title and body with getInfo, appends a timestamped
 * record to a per-account alarm file, and then calls sendNotification. The record and the
 * notification share one '&'-separated string of four fields: display text, formatted time, device
 * id and channel. getInfo's output layout and the split indexes in onMessageReceived must stay in
 * step. After posting the system notification, sendNotification broadcasts the device id under
 * MainActivity.UPDATE_ALARM_MSG.
 */
package com.evvedor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velleno.szw.MyApplication;
import com.velleno.szw.R;
import com.velleno.szw.activity.LoginActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.util.FileOperation;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFirebaseMsgService";
	private SharedPreferences session;
	/**
	 * Called when message is received.
	 * 
	 * @param remoteMessage
	 *            Object representing the message received from Firebase Cloud
	 *            Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Fetched on each message, so the alarm file name follows whichever account is stored
		// under "account" at that moment, or "local" when none is.
		session =PreferenceManager.getDefaultSharedPreferences(this); 
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		// Data-only messages have no notification part, so info stays null and nothing is written
		// or shown.
		String info = notification == null ? null : getInfo(notification.getTitle(), notification.getBody());
		if (info != null) {
			// With account "user1" the record goes to AlarmFile + "user1.txt", prefixed by the
			// epoch milliseconds and '&', making five fields per stored record.
			FileOperation.writeToFile(this, FileOperation.AlarmFile + session.getString("account", "local") + ".txt",
					System.currentTimeMillis() + "&" + info);
			// The -1 limit keeps trailing empty fields: "text&&&" splits into four elements, while
			// the default split would give one and fields[2] would throw.
			String[] fields = info.split("&", -1);
			sendNotification(notification.getTitle(), fields[0], fields[2]);
		}
	}

	/**
	 * Create and show a simple notification containing the received FCM
	 * message.
	 *
	 * @param messageBody
	 *            FCM message body received.
	 */
	private void sendNotification(String title, String messageBody, String did) {
		// Logs the parsed display text at error level under the literal tag "TAG".
		Log.e("TAG",messageBody);
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Uses the low 32 bits of the clock as both notification id and request code, so messages
		// in different milliseconds stack as separate notifications instead of replacing one
		// another.
		int notifyID = (int) System.currentTimeMillis();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyID /*
																		 * Request
																		 * code: each notification its own
																		 */ ,
				intent, PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// setAutoCancel removes the notification when the user taps it, which opens LoginActivity.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notifyID, notificationBuilder.build());
		
		// The broadcast carries only an action, so every receiver registered for UPDATE_ALARM_MSG
		// gets the device id as "alarm_did".
		Intent redIntent = new Intent();
		redIntent.setAction(MainActivity.UPDATE_ALARM_MSG);
		redIntent.putExtra("alarm_did", did);
		MyApplication.app.sendBroadcast(redIntent);
	}
	
	
	
	/**
	 * Returns null unless the title is longer than 20 characters; otherwise always returns four
	 * '&'-joined fields, and any key missing from the body leaves its field empty.
	 */
	private String getInfo(String title, String messagebody) {// 解析报文
		String info = null;
		String push_title = "";
		String time = "";
		String did = "";
		String channel = "";
		if (title != null && title.length() > 20) {
			// Takes the text after the first ']' and up to the next ']', minus its first
			// character: "[0123456789][FrontDoor]" gives "FrontDoor".
			int end = title.indexOf("]");
			String temp = title.substring(end + 1, title.length());
			String str[] = temp.split("]");
			String name = str[0];
			if (name != null)
				push_title += name.substring(1, name.length());
			if (messagebody != null && messagebody.length() > 0) {
				if (messagebody.contains("CH=")) {
					int start = messagebody.indexOf("CH=");
					// The channel is exactly one character after "CH=".
					channel = messagebody.substring(start + 3, start + 4);
					push_title += " " + this.getString(R.string.dev_ircut_channel_show) + channel + " "
							+ this.getString(R.string.push_have_a) + " ";
				}
				if (messagebody.contains("ET=")) {
					int start = messagebody.indexOf("ET=");
					// The event code runs from "ET=" to "#CH=", so the body must carry "#CH="
					// after it: "ET=100#CH=2" gives code "100" and channel "2".
					int end2 = messagebody.indexOf("#CH=");
					String ET = messagebody.substring(start + 3, end2);
					push_title += getEventName(ET) + " " + this.getString(R.string.event);
				}
				if (messagebody.contains("TM=")) {
					int start = messagebody.indexOf("TM=");
					// Needs more than 18 characters from the "TM=" index. The 15 characters after
					// it are read as yyyyMMdd, one dropped separator character, then HHmmss, and
					// become "yyyy-MM-dd HH:mm:ss".
					if (messagebody.length() > start + 18) {
						time = messagebody.substring(start + 3, start + 18);
						String year = time.substring(0, 4);
						String month = time.substring(4, 6);
						String day = time.substring(6, 8);
						String hour = time.substring(9, 11);
						String min = time.substring(11, 13);
						String ss = time.substring(13, 15);
						time = year + "-" + month + "-" + day + " " + hour + ":" + min + ":" + ss;
					}
				}
				if (messagebody.contains("DID=")) {
					int start = messagebody.indexOf("DID=");
					// The device id is a fixed 19 characters after "DID=".
					did = messagebody.substring(start + 4, start + 23);
				}
			}
			info = push_title + "&" + time + "&" + did + "&" + channel;
		}
		
		return info;
	}

	/**
	 * Maps the event code to its localized name, for example "102" to push_Line_cross. Unknown
	 * codes give "", leaving only " " plus the event word in the title.
	 */
	private String getEventName(String ET) {
		return "0".equals(ET) ? this.getString(R.string.push_Device_Offline): "1".equals(ET) ? this.getString(R.string.push_Device_Online)
				: "2".equals(ET) ? this.getString(R.string.push_Device_Disk_Error)
						: "3".equals(ET) ? this.getString(R.string.push_Device_Disk_Full)
								: "4".equals(ET) ? this.getString(R.string.push_Device_Illeagal_Access)
										: "5".equals(ET) ? this.getString(R.string.push_Device_Restore_to_default)
												: "6".equals(ET) ? this.getString(R.string.push_Encode_Error)
														: "7".equals(ET) ? this.getString(R.string.push_IP_Conflict)
																: "100".equals(ET) ? this.getString(R.string.push_Motion)
																		: "101".equals(ET) ? this.getString(R.string.push_Video_Lost)
																				: "102".equals(ET) ? this.getString(R.string.push_Line_cross)
																						: "103".equals(ET) ? this.getString(R.string.push_Video_Exception)
																								: "104".equals(ET) ? this.getString(R.string.push_Alarm_In)
																										: "500".equals(ET) ? this.getString(R.string.push_System_message)
																												: "";
	}

}
