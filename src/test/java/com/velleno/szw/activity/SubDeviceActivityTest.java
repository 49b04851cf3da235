package com.velleno.szw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.model.DeviceInfo;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.Camera;

/** The subscribe switch against the camera stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SubDeviceActivityTest {
	/**
	 * The device connected before the screen opens and switched in the test.
	 */
	private static final String DID = "BZWYZN-000001-ABCDE";
	/**
	 * Never connected, so its switch takes the offline path.
	 */
	private static final String OFFLINE = "AGLSPZ-000002-FGHIJ";
	private Camera camera;

	@After
	public void tearDown() throws Exception {
		DevicesManage.getInstance().disconnectDevice(DID);
		camera.stop();
	}

	private static void awaitToast(final String text) throws Exception {
		MainActivityDriver.await(20, new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so the reset between the two identical awaits
				// keeps the second from passing on the first reply.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void theSwitchTurnsTheCamerasPushOnAndOffAndShowsItsReply() throws Exception {
		camera = Camera.start(0);
		// Port 0 lets the system pick a free port. The real one is read back and set before any
		// connection is made.
		System.setProperty("ppcs.port", "" + camera.getPort());
		FList.getInstance().add(new DeviceInfo(DID, "Garage camera", 1, "", ""));
		FList.getInstance().add(new DeviceInfo(OFFLINE, "Porch", 4, "", ""));
		// the device list's status check connects the device
		assertEquals(0, DevicesManage.connectDevice(DID));
		SubDeviceActivity activity = Robolectric.buildActivity(SubDeviceActivity.class).setup().get();
		SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(activity);
		ListView lv = (ListView) activity.findViewById(R.id.sub_device_lv);
		assertEquals(2, lv.getCount());
		// Rows are read as laid-out children; index 0 is the first device added to FList.
		assertEquals(DID, ((TextView) lv.getChildAt(0).findViewById(R.id.item_sub_did)).getText().toString());
		Switch sw = (Switch) lv.getChildAt(0).findViewById(R.id.item_sub_switch);
		assertFalse(sw.isChecked());

		sw.performClick();
		awaitToast("Garage camera: ok");
		assertEquals("1", camera.device(DID).push);
		assertTrue(session.getBoolean("push_sub" + DID, false));
		assertTrue(((Switch) lv.getChildAt(0).findViewById(R.id.item_sub_switch)).isChecked());
		// The next reply has the same text, so the old toast must not remain latest.
		ShadowToast.reset();
		((Switch) lv.getChildAt(0).findViewById(R.id.item_sub_switch)).performClick();
		awaitToast("Garage camera: ok");
		// The second click sends "0" and clears the stored flag.
		assertEquals("0", camera.device(DID).push);
		assertFalse(session.getBoolean("push_sub" + DID, true));

		// a device that no session reaches: the offline toast, and the switch stays off
		Switch offline = (Switch) lv.getChildAt(1).findViewById(R.id.item_sub_switch);
		offline.performClick();
		// A single drain is enough here: the offline toast does not wait on a reply.
		MainActivityDriver.idle();
		assertEquals(activity.getString(R.string.deviceoffline), ShadowToast.getTextOfLatestToast());
		assertFalse(((Switch) lv.getChildAt(1).findViewById(R.id.item_sub_switch)).isChecked());
		// No push_sub key is written for the device at all.
		assertFalse(session.contains("push_sub" + OFFLINE));
	}
}
