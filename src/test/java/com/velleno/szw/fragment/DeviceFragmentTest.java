/*
 * Drives MainActivity's device list under Robolectric against a local Camera server whose port
 * reaches the app through system properties set before each test. start() caches the device
 * ListView in the static list field, which row(), awaitStatus() and addDialog() then read, so
 * start() or restart() must run before any of them. The tests add a device by DID through the add
 * dialog, refresh through AddMoreChannelActivity, and add a device found by
 * DeviceLanSearchActivity. tearDown stops any search, disconnects every DID the tests use and
 * stops the server.
 */
package com.velleno.szw.fragment;

import static com.velleno.szw.activity.MainActivityDriver.await;
import static com.velleno.szw.activity.MainActivityDriver.click;
import static com.velleno.szw.activity.MainActivityDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.AddMoreChannelActivity;
import com.velleno.szw.activity.DeviceLanSearchActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.activity.MainActivityDriver;
import com.velleno.szw.model.DeviceInfo;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.Camera;
import standin.CameraDevice;

/** The device list against the camera stand-in on 127.0.0.1 (PPCS and LAN search). */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
	/**
	 * Comes online in the first test without being added to the server, so the server answers for
	 * it from the start.
	 */
	static final String DID = "BZWYZN-000001-ABCDE";
	static final String LAN_DID = "AGLSPZ-000002-FGHIJ";
	/**
	 * Never added to the server; the refresh test expects its row to read Offline.
	 */
	static final String UNKNOWN = "NOSUCH-999999-ZZZZZ";
	/**
	 * Static so that the static helpers and stopCamera reach the server of the running test.
	 */
	static Camera camera;
	/**
	 * Set by start(); stale after a restart until start() assigns the new activity's list.
	 */
	static ListView list;

	@Before
	public void setUp() throws Exception {
		// Must run before MainActivity starts, because the app reads the port properties when it
		// connects.
		startCamera();
	}

	@After
	public void tearDown() throws Exception {
		stopCamera();
	}

	static void startCamera() throws Exception {
		camera = Camera.start(0);
		// The properties are built from getPort() rather than from the argument to start, so they
		// carry the port the server actually uses.
		System.setProperty("ppcs.port", "" + camera.getPort());
		// The shake properties point ShakeManager at the same server on loopback, which the LAN
		// search test relies on.
		System.setProperty("shake.host", "127.0.0.1");
		System.setProperty("shake.port", "" + camera.getPort());
	}

	static void stopCamera() throws Exception {
		// Stops any search first, so nothing is still sending when the server goes away below.
		ShakeManager.getInstance().stopShaking();
		// All three DIDs go in one call, whether or not a test connected them.
		DevicesManage.getInstance().disconnectDevice(DID, LAN_DID, UNKNOWN);
		DevicesManage.getInstance().disconnectDevice(camera.direct.did());
		// Stopped last, after every connection to it has been closed.
		camera.stop();
	}

	static MainActivity start() {
		MainActivity main = MainActivityDriver.start(null);
		// The DEVICE fragment must already have its view, which MainActivityDriver.start provides.
		list = (ListView) main.getSupportFragmentManager().findFragmentByTag("DEVICE").getView().findViewById(R.id.frag_device_lv);
		return main;
	}

	static String row(int position, int id) {
		// Builds a fresh row with a null convertView, so the text reflects the adapter's data at
		// this moment rather than a recycled view.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static void awaitStatus(final int position, final String status) throws Exception {
		await(20, new Callable<Boolean>() {
			public Boolean call() {
				// Checks the count first so row() is never asked for a position past the end.
				return list.getCount() > position && status.equals(row(position, R.id.item_device_status));
			}
		});
	}

	static Dialog addDialog() {
		// The add button sits in the fragment layout beside the list, so it is reached through the
		// list's parent.
		click(((View) list.getParent()).findViewById(R.id.iv_right_back));
		return ShadowDialog.getLatestDialog();
	}

	/** MainActivity again, with the device list read back from the preferences. */
	static MainActivity restart() throws Exception {
		// Nulling FList's private static instance makes the next getInstance() build a new list,
		// so the assertions after a restart check what was stored rather than what was held in
		// memory.
		Field instance = FList.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return start();
	}

	@Test
	public void aDeviceAddedByDidComesOnlineStaysAfterARestartAndIsDeleted() throws Exception {
		MainActivity main = start();
		Dialog add = addDialog();
		((EditText) add.findViewById(R.id.dialog_device_add_did)).setText(" " + DID + " ");
		((EditText) add.findViewById(R.id.dialog_device_add_name)).setText("Door");
		// The DID was typed with a space on each side; the DID row asserted below shows it without
		// them, so the dialog trims the input.
		add.findViewById(R.id.dialog_device_add_ok).performClick();
		idle();
		// An accepted add closes the dialog.
		assertFalse(add.isShowing());
		awaitStatus(0, "Online");
		assertEquals("Door", row(0, R.id.item_device_name));
		assertEquals(DID, row(0, R.id.item_device_did));
		// the channel count comes with the device's info reply
		await(20, new Callable<Boolean>() {
			public Boolean call() {
				// Waited on because the count arrives later than the Online status.
				return FList.getInstance().get(0).getChannelSize() == 1;
			}
		});

		// the same DID again is refused
		add = addDialog();
		((EditText) add.findViewById(R.id.dialog_device_add_did)).setText(DID);
		add.findViewById(R.id.dialog_device_add_ok).performClick();
		// A refused add leaves the dialog open and shows the toast instead.
		assertTrue(add.isShowing());
		assertEquals(main.getString(R.string.dev_has_been_exist), ShadowToast.getTextOfLatestToast());

		restart();
		assertEquals(1, list.getCount());
		assertEquals("Door", row(0, R.id.item_device_name));
		// The channel count learned before the restart was stored with the device.
		assertEquals(1, FList.getInstance().get(0).getChannelSize());
		awaitStatus(0, "Online");

		list.performItemClick(null, 0, 0);
		idle();
		// Item 1 of the row's menu, then the positive button, removes the device, as the count of
		// zero afterwards shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getCount());
		// A second restart checks that the deletion was stored too.
		restart();
		assertEquals(0, list.getCount());
	}

	@Test
	public void theRefreshAnswersTheChooserOnceEveryDeviceHasAnswered() throws Exception {
		// Seeded before start(); DID is stored with zero channels and UNKNOWN with one.
		FList.getInstance().add(new DeviceInfo(DID, "Door", 0, "", ""));
		FList.getInstance().add(new DeviceInfo(UNKNOWN, "Gate", 1, "", ""));
		start();
		Activity chooser = Robolectric.buildActivity(AddMoreChannelActivity.class).setup().get();
		// The chooser's right button starts the refresh and shows the loading dialog read on the
		// next line.
		click(chooser.findViewById(R.id.iv_right_back));
		final Dialog loading = ShadowDialog.getLatestDialog();
		// only the answer closes it: the chooser's own 5 s limit is on a clock that stands still
		await(20, new Callable<Boolean>() {
			public Boolean call() {
				return !loading.isShowing();
			}
		});
		ExpandableListAdapter channels = ((ExpandableListView) chooser.findViewById(R.id.ex_listview_channels)).getExpandableListAdapter();
		// DID's group gains its one channel from the refresh, while UNKNOWN, stored with one
		// channel, shows none and reads Offline.
		assertEquals(1, channels.getChildrenCount(0));
		assertEquals(0, channels.getChildrenCount(1));
		assertEquals("Online", row(0, R.id.item_device_status));
		assertEquals("Offline", row(1, R.id.item_device_status));
	}

	@Test
	public void lanSearchListsOnlyNewDevicesOncePerIpAndAddsTheChosenOne() throws Exception {
		// Already in the list, so the search must leave it out.
		FList.getInstance().add(new DeviceInfo(DID, "Door", 1, "", ""));
		// The server's devices are replaced by these six; only LAN_DID is expected in the result.
		camera.devices.clear();
		for (String did : new String[] { "AB", "P2PP0000000000000001", DID, LAN_DID, "CZWYZN-000009-PQRST", "SZWAAA-000003-KLMNO" }) {
			camera.add(new CameraDevice(did, 1));
		}
		MainActivity main = start();
		// The LAN entry of the add dialog starts DeviceLanSearchActivity for a result, and that
		// intent is used to build the screen.
		addDialog().findViewById(R.id.dialog_device_add_lan).performClick();
		ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
		final Activity lan = Robolectric.buildActivity(DeviceLanSearchActivity.class, search.intent).setup().get();
		final ListView found = (ListView) lan.findViewById(R.id.lan_search_listview);
		await(20, new Callable<Boolean>() {
			public Boolean call() {
				return found.getCount() > 0;
			}
		});
		// Waits a little beyond the first row so that later replies would have been listed; the
		// count of one then shows that nothing else was.
		Thread.sleep(300);
		idle();
		assertEquals(1, found.getCount());
		assertEquals("DID:" + LAN_DID, ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.tv_uid)).getText().toString());
		assertEquals("1 device(s) found", ((TextView) lan.findViewById(R.id.acti_lan_search_count)).getText().toString());

		found.performItemClick(null, 0, 0);
		// Choosing a row ends the search with RESULT_OK and the device's IP in the result.
		assertEquals(Activity.RESULT_OK, shadowOf(lan).getResultCode());
		Intent chosen = shadowOf(lan).getResultIntent();
		assertEquals("127.0.0.1", chosen.getStringExtra(DeviceLanSearchActivity.IP));
		// Hands the result to MainActivity as if the search screen had returned it.
		shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, chosen);
		// The new device follows DID, so it lands at position 1.
		awaitStatus(1, "Online");
		assertEquals(LAN_DID, row(1, R.id.item_device_did));

		// once added, the same device is refused
		found.performItemClick(null, 0, 0);
		assertEquals(lan.getString(R.string.dev_has_been_exist), ShadowToast.getTextOfLatestToast());
	}
}
