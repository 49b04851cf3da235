/*
 * Drives the app's UI under Robolectric to check that choosing playback for a stored alarm opens
 * MainActivity's playback fragment. That fragment should name the device's channel and show moving
 * 160x120 pictures from the alarm's minute. Pausing must freeze the frame index, resuming must
 * start it again, and closing must leave only the hint. setUp starts a Camera holding a
 * two-channel device for DID and publishes its port in the "ppcs.port" system property before the
 * test connects anything. tearDown hands the camera to LiveViewFragmentTest.closeDevice. Picture
 * checks reuse LiveViewFragmentTest's awaitChangingPicture and frameIndex helpers.
 */
package com.velleno.szw.fragment;

import static com.velleno.szw.activity.MainActivityDriver.click;
import static com.velleno.szw.activity.MainActivityDriver.idle;
import static com.velleno.szw.activity.MainActivityDriver.open;
import static com.velleno.szw.fragment.LiveViewFragmentTest.DID;
import static com.velleno.szw.fragment.LiveViewFragmentTest.awaitChangingPicture;
import static com.velleno.szw.fragment.LiveViewFragmentTest.frameIndex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.AlarmDidActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.activity.MainActivityDriver;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.util.FileOperation;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Camera;
import standin.CameraDevice;

/** Playback from an alarm against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackFragmentTest {
	private Camera mCamera;

	@Before
	public void setUp() throws Exception {
		mCamera = Camera.start(0);
		mCamera.add(new CameraDevice(DID, 2));
		// The property is set in setUp, before the activity code runs, so any connection that
		// reads ppcs.port reaches this Camera rather than a default port.
		System.setProperty("ppcs.port", String.valueOf(mCamera.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		LiveViewFragmentTest.closeDevice(mCamera);
	}

	@Test
	public void anAlarmsPlaybackShowsFramesFromItsTimeAndPauseHoldsThem() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DeviceInfo device = new DeviceInfo(DID, "Porch", 2, "", "");
		device.setStatus(1);
		FList.getInstance().add(device);
		FileOperation.writeToFile(app, FileOperation.AlarmFile + "local.txt", "1&Motion&2024-05-06 07:08:09&" + DID + "&2");
		AlarmDidActivity alarms = Robolectric.buildActivity(AlarmDidActivity.class,
				new Intent(app, AlarmDidActivity.class).putExtra("alarm_did", DID)).setup().get();
		ListView list = (ListView) alarms.findViewById(R.id.frag_push_xlv);
		// The list is measured and laid out by hand at 480x800 so that it has child rows; without
		// a layout pass, getChildAt would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.getChildAt(1).findViewById(R.id.item_alarm_iv).performClick();
		// Clicking the row's image opens a dialog, and its playback entry is what leads to the
		// result handled below.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alarm_playback).performClick();

		// the alarm section hands the alarm's result (102) on to playback
		MainActivity main = MainActivityDriver.start(null);
		open(main, 4).onActivityResult(1005, 102, null);
		// idle() runs the work posted by onActivityResult, so the fragment's view exists before it
		// is looked up by the tag "REMOTE".
		idle();
		View view = main.getSupportFragmentManager().findFragmentByTag("REMOTE").getView();
		assertTrue(view.isShown());
		assertEquals(DID + " Channel 2", ((TextView) view.findViewById(R.id.frag_playback_name)).getText().toString());
		ImageView picture = (ImageView) view.findViewById(R.id.frag_playback_iv);
		TextView time = (TextView) view.findViewById(R.id.frag_playback_time);
		// Returns only once the picture has changed at the given size, so the time label read next
		// belongs to frames that are actually arriving.
		awaitChangingPicture(picture, time, "160x120");
		assertTrue(time.getText().toString(), time.getText().toString().startsWith("2024-05-06 07:08:"));

		TextView pause = (TextView) view.findViewById(R.id.frag_playback_pause);
		click(pause);
		assertEquals(main.getString(R.string.resume), pause.getText().toString());
		// The 500 ms wait plus idle() lets frames already on their way be shown first; otherwise
		// the index captured as held could still move.
		Thread.sleep(500);
		idle();
		int held = frameIndex(picture);
		Thread.sleep(1000);
		idle();
		// A full second after the pause, the frame index must still be the one captured.
		assertEquals(held, frameIndex(picture));
		click(pause);
		awaitChangingPicture(picture, time, "160x120");

		click(view.findViewById(R.id.frag_playback_close));
		// After close the picture view is hidden and the hint is shown in its place, on the same
		// fragment view.
		assertFalse(picture.isShown());
		assertTrue(view.findViewById(R.id.frag_playback_hint).isShown());
		// opened again from the menu, without an alarm, it only tells where playback starts
		open(main, 1);
		// The assertion uses the view reference taken earlier, so it checks that the same fragment
		// view shows the hint after switching to section 1 and back to section 3.
		open(main, 3);
		assertTrue(view.findViewById(R.id.frag_playback_hint).isShown());
	}
}
