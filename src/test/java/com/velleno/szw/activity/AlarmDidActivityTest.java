/*
 * Checks AlarmDidActivity, the alarm list of one device, and the device list on MainActivity's
 * alarm tab, all over one alarm file seeded in setUp. Only lines with five '&' fields and this DID
 * are listed, the last written first. Deletions rewrite the file and keep every other line as it
 * was. Row 0 of each ListView is the pull header, so alarms start at row 1 and getCount is one
 * more than the alarms.
 */
package com.velleno.szw.activity;

import static com.velleno.szw.activity.MainActivityDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.model.ChannelInfo;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.util.FileOperation;
import com.welteren.gcd10000.global.FList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmDidActivityTest {
	private static final String DID = "BZWYZN-000001-ABCDE";
	private static final String FILE = FileOperation.AlarmFile + "local.txt";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * 4 channels. The status stays at its default, which shows as offline until the live-view test
	 * sets 1.
	 */
	private final DeviceInfo device = new DeviceInfo(DID, "Garage", 4, "", "");
	private AlarmDidActivity activity;
	private ListView lv;

	@Before
	public void setUp() {
		FList.getInstance().add(device);
		// Of these five lines only the first and last are listed. The second has four fields, the
		// third six, and the fourth belongs to another device. The last one's time does not parse,
		// but it is still listed.
		for (String line : new String[] { "1&Motion A&2026-12-17 10:15:00&" + DID + "&3",
				"2&four fields&2026-12-17 10:16:00&" + DID, "3&six fields&2026-12-17 10:17:00&" + DID + "&1&x",
				"4&other device&2026-12-17 10:18:00&AGLSPZ-000002-FGHIJ&1", "5&Motion B&not a time&" + DID + "&2" }) {
			FileOperation.writeToFile(app, FILE, line);
		}
	}

	private void start() {
		activity = Robolectric.buildActivity(AlarmDidActivity.class,
				new Intent(app, AlarmDidActivity.class).putExtra("alarm_did", DID)).setup().get();
		lv = (ListView) activity.findViewById(R.id.frag_push_xlv);
	}

	/**
	 * Laid out at 480x800 so the ListView creates its rows. Position 1 is the last-written alarm.
	 */
	private View row(int position) {
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(position);
	}

	private String title(int position) {
		return ((TextView) row(position).findViewById(R.id.item_alarm_title)).getText().toString();
	}

	private void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void open(int position, int button) {
		row(position).findViewById(R.id.item_alarm_iv).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog repeats the row's text. substring(9) drops the 9-character "[Garage] "
		// prefix, which the expected string adds back.
		assertEquals("[Garage] " + title(position).substring(9),
				((TextView) dialog.findViewById(R.id.dialog_alarm_content)).getText().toString());
		dialog.findViewById(button).performClick();
	}

	/**
	 * A 290-pixel drag down, then 1300 ms of looper time, let the refresh run and the header
	 * settle.
	 */
	private void pull() {
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 300, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
	}

	@Test
	public void listsTheDevicesWellFormedAlarmsNewestFirstAndLongPressDeletesOne() {
		start();
		assertEquals(3, lv.getCount());
		assertEquals("[Garage] Motion B", title(1));
		// A time that does not parse is shown as stored.
		assertEquals("not a time", ((TextView) row(1).findViewById(R.id.item_alarm_time)).getText().toString());
		assertEquals("[Garage] Motion A", title(2));

		// The long-press listener is called directly for row 2, Motion A, at position 2.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(2), 2, 2);
		confirm();
		assertEquals(2, lv.getCount());
		assertEquals("[Garage] Motion B", title(1));
		assertEquals(4, FileOperation.readFromFile(app, FILE).split("\n").length);
		assertTrue(FileOperation.readFromFile(app, FILE).startsWith("2&"));
	}

	@Test
	public void editModeSelectAllTogglesAndDeleteRemovesTheChosenLines() {
		start();
		// iv_right_back switches the list into edit mode, which shows the delete bar.
		activity.findViewById(R.id.iv_right_back).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frag_alarm_delete_layout).getVisibility());
		View selectAll = activity.findViewById(R.id.frag_alarm_select_all);
		selectAll.performClick();
		assertTrue(row(1).findViewById(R.id.item_alarm_iv).isSelected());
		selectAll.performClick();
		assertTrue(!row(1).findViewById(R.id.item_alarm_iv).isSelected());
		// In edit mode, a tap on the icon selects the row instead of opening the alarm dialog.
		row(2).findViewById(R.id.item_alarm_iv).performClick();
		activity.findViewById(R.id.frag_alarm_select_delete).performClick();
		confirm();
		assertEquals(2, lv.getCount());
		assertEquals("[Garage] Motion B", title(1));
		selectAll.performClick();
		activity.findViewById(R.id.frag_alarm_select_delete).performClick();
		confirm();
		assertEquals(1, lv.getCount());
		// Only the listed line is deleted. The malformed lines and the other device's line stay in
		// file order.
		assertEquals("2&four fields&2026-12-17 10:16:00&" + DID + "\n3&six fields&2026-12-17 10:17:00&" + DID
				+ "&1&x\n4&other device&2026-12-17 10:18:00&AGLSPZ-000002-FGHIJ&1\n",
				FileOperation.readFromFile(app, FILE));
	}

	@Test
	public void aLongPressInEditModeKeepsTheOtherChecksOnTheirAlarms() {
		start();
		activity.findViewById(R.id.iv_right_back).performClick();
		row(2).findViewById(R.id.item_alarm_iv).performClick(); // Motion A
		// Deleting Motion B shifts Motion A up to row 1. Its check moves with it, so the later
		// delete removes Motion A and leaves only the header.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(1), 1, 1); // Motion B goes
		confirm();
		activity.findViewById(R.id.frag_alarm_select_delete).performClick();
		confirm();
		assertEquals(1, lv.getCount());
		assertEquals(3, FileOperation.readFromFile(app, FILE).split("\n").length);
	}

	@Test
	public void aLongPressInTheDeviceListDeletesThatDevicesAlarms() {
		MainActivity main = MainActivityDriver.start(null);
		ListView devices = (ListView) MainActivityDriver.open(main, 4).getView().findViewById(R.id.frag_push_xlv);
		assertEquals(3, devices.getCount()); // this device and the other one
		// Position 1 is this device's row. Deleting it removes Motion A and Motion B, the lines
		// listed for it, and keeps the malformed lines that carry the same DID.
		devices.getOnItemLongClickListener().onItemLongClick(devices, null, 1, 1);
		confirm();
		assertEquals(2, devices.getCount());
		assertEquals("2&four fields&2026-12-17 10:16:00&" + DID + "\n3&six fields&2026-12-17 10:17:00&" + DID
				+ "&1&x\n4&other device&2026-12-17 10:18:00&AGLSPZ-000002-FGHIJ&1\n",
				FileOperation.readFromFile(app, FILE));
	}

	@Test
	public void anOnlineDevicesAlarmOpensLiveViewOrPlaybackAndAnOfflineOneToasts() {
		start();
		row(2).findViewById(R.id.item_alarm_iv).performClick();
		// With the device offline, the tap only toasts.
		assertEquals(app.getString(R.string.deviceoffline), ShadowToast.getTextOfLatestToast());

		device.setStatus(1);
		open(2, R.id.dialog_alarm_live);
		// Live view gives result 101 and queues one channel in FList's live views. The line's last
		// field 3 became channel 2, one less.
		assertEquals(101, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertEquals(1, FList.getInstance().getLiveViews().size());
		assertEquals(new ChannelInfo(DID, 2, false, ""), FList.getInstance().getLiveViews().get(0));

		start();
		open(2, R.id.dialog_alarm_playback);
		// Playback gives result 102 and leaves the alarm's DID, channel and time in
		// AlarmDidActivity's static fields.
		assertEquals(102, shadowOf(activity).getResultCode());
		assertTrue(AlarmDidActivity.isPush);
		assertEquals(DID + " 2 2026-12-17 10:15:00", AlarmDidActivity.did + " " + AlarmDidActivity.channel + " "
				+ String.format("%d-%02d-%02d %02d:%02d:%02d", AlarmDidActivity.year, AlarmDidActivity.month,
						AlarmDidActivity.day, AlarmDidActivity.hour, AlarmDidActivity.minute, AlarmDidActivity.sec));

		start();
		// Motion B's time does not parse, so playback falls back to today at midnight, with each
		// part unpadded. Its last field 2 becomes channel 1.
		open(1, R.id.dialog_alarm_playback);
		Calendar today = Calendar.getInstance();
		assertEquals(1, AlarmDidActivity.channel);
		assertEquals(String.format("%d-%d-%d 0:0:0", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
				today.get(Calendar.DAY_OF_MONTH)), AlarmDidActivity.year + "-" + AlarmDidActivity.month + "-"
				+ AlarmDidActivity.day + " " + AlarmDidActivity.hour + ":" + AlarmDidActivity.minute + ":"
				+ AlarmDidActivity.sec);
	}

	@Test
	public void pullToRefreshReloadsAndEveryThirdShowsTheMostText() {
		start();
		// Appended after the list was built, so it appears only after a pull refresh.
		FileOperation.writeToFile(app, FILE, "6&Motion C&2026-12-18 08:00:00&" + DID + "&1");
		TextView time = (TextView) row(0).findViewById(R.id.xlistview_header_time);
		pull();
		assertEquals(4, lv.getCount());
		assertEquals("[Garage] Motion C", title(1));
		assertTrue(time.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		pull();
		assertTrue(time.getText().toString().matches("\\d{4}-.*"));
		pull();
		// The header's time shows a timestamp after the first and second pulls, and the
		// push_alarm_most text after the third.
		assertEquals(app.getString(R.string.push_alarm_most), time.getText().toString());
	}
}
