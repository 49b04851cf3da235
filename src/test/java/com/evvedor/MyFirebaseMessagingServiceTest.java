/*
 * Drives one push from delivery to the screens. push() starts MyFirebaseMessagingService with an
 * FCM intent, then the test reads the alarm file, the shown notifications, the per-device count
 * kept under "alarm_msg" + DID in the default preferences, and the device row on MainActivity's
 * alarm tab. A second push checks how a large count is shown and that both notifications still
 * open the app. Last, a tap on the row leads into AlarmDidActivity, and its live-view result is
 * fed back into MainActivity. The row's device name comes from the DeviceInfo put into FList.
 */
package com.evvedor;

import static com.velleno.szw.activity.MainActivityDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.AlarmDidActivity;
import com.velleno.szw.activity.LoginActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.activity.MainActivityDriver;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.util.FileOperation;
import com.welteren.gcd10000.global.FList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push as FCM delivers it, through the alarm file, MainActivity's count and the alarm list. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
	private static final String DID = "BZWYZN-000001-ABCDE";
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(app);

	private void push() {
		// The title is shown unchanged as the notification's title. The body's fields give the
		// stored line: CH=1 becomes "Channel1" and the line's last field, TM=20261217 101500
		// becomes 2026-12-17 10:15:00, and DID is copied.
		Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.n.e", "1")
				.putExtra("gcm.n.title", "[Camera][Garage camera]")
				.putExtra("gcm.n.body", "ET=100#CH=1#TM=20261217 101500#DID=" + DID);
		// startCommand passes flags 0 and start id 1. idle() follows so that work the service
		// posted to the main looper has run before anything is asserted.
		Robolectric.buildService(MyFirebaseMessagingService.class, fcm).create().startCommand(0, 1);
		idle();
	}

	/**
	 * A ListView creates its child rows only once it is measured and laid out, so it is laid out
	 * in a 480x800 box first. Child 0 is the list's pull header, so child 1 is the first real row.
	 */
	private static View row(ListView list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(1);
	}

	@Test
	public void pushAddsALineANotificationAndTheDevicesBadge() throws Exception {
		FList.getInstance().add(new DeviceInfo(DID, "Garage", 1, "", ""));
		MainActivity main = MainActivityDriver.start(null);
		ListView alarms = (ListView) MainActivityDriver.open(main, 4).getView().findViewById(R.id.frag_push_xlv);
		// With no alarms the count is 1, the header row alone.
		assertEquals(1, alarms.getCount());

		push();
		// The alarm file holds one line per alarm with '&' between fields: an id, the text, the
		// time, the DID and the CH value.
		String[] lines = FileOperation.readFromFile(app, FileOperation.AlarmFile + "local.txt").split("\n");
		assertEquals(1, lines.length);
		assertTrue(lines[0], lines[0].matches("\\d+&Garage camera Channel1 has a Motion detection event"
				+ "&2026-12-17 10:15:00&" + DID + "&1"));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, notifications.size());
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("[Camera][Garage camera]", shown.extras.getString(Notification.EXTRA_TITLE));
		// Each push adds one to this count, which reads as 0 while the key is absent.
		assertEquals(1, session.getInt("alarm_msg" + DID, 0));
		View row = row(alarms);
		assertEquals(DID, ((TextView) row.findViewById(R.id.item_alarm_dev_did)).getText().toString());
		assertEquals("Garage", ((TextView) row.findViewById(R.id.item_alarm_dev)).getText().toString());
		TextView badge = (TextView) row.findViewById(R.id.item_alarm_msg);
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		// Preset to 99 so that the next push makes it 100, which the badge must show as "99+".
		session.edit().putInt("alarm_msg" + DID, 99).commit();
		Thread.sleep(2); // a notification's id is its millisecond
		push();
		lines = FileOperation.readFromFile(app, FileOperation.AlarmFile + "local.txt").split("\n");
		assertEquals(2, lines.length);
		// The leading ids differ because each is taken from the push's millisecond, hence the
		// sleep above.
		assertFalse(lines[0].split("&")[0].equals(lines[1].split("&")[0]));
		assertEquals(100, session.getInt("alarm_msg" + DID, 0));
		row = row(alarms);
		badge = (TextView) row.findViewById(R.id.item_alarm_msg);
		assertEquals("99+", badge.getText().toString());
		// each notification opens the app when tapped, the second after the first too
		assertEquals(2, notifications.size());
		// Each pending intent is sent in turn and must start LoginActivity, so the second
		// notification left the first one's intent working.
		for (Notification each : notifications.getAllNotifications()) {
			each.contentIntent.send();
			assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}

		// tapping the device clears its badge and opens its alarms; live view there jumps the menu
		row.findViewById(R.id.item_alarm_did_layout).performClick();
		idle();
		// The tap removes the key outright rather than writing 0.
		assertFalse(session.contains("alarm_msg" + DID));
		assertEquals(View.GONE, ((TextView) row(alarms).findViewById(R.id.item_alarm_msg)).getVisibility());
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AlarmDidActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(DID, started.getStringExtra("alarm_did"));
		AlarmDidActivity list = Robolectric.buildActivity(AlarmDidActivity.class, started).setup().get();
		// Three rows: the header and the two pushed alarms.
		assertEquals(3, ((ListView) list.findViewById(R.id.frag_push_xlv)).getCount());
		// 101 is the result AlarmDidActivity sets when live view is chosen, as
		// AlarmDidActivityTest shows. MainActivity answers it by showing the REALTIME fragment and
		// storing "NONE" as favo_name.
		shadowOf(main).receiveResult(started, 101, new Intent());
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("REALTIME").isVisible());
		assertEquals("NONE", session.getString("favo_name", ""));
	}
}
