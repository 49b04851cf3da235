/*
 * Tests the SD card screen, opened from the device list's row dialog, against a local camera
 * server that holds the card. Shared setup comes from DeviceFragmentTest: startCamera and
 * stopCamera around each test, start and restart for MainActivity, and the list and awaitStatus
 * for a row's status text. openCard taps the first row, picks item 0 in its dialog, builds
 * DeviceSDCardActivity from the started intent, and waits until the total shows or the screen
 * finishes. format confirms the question and waits for the formatting dialog, and awaitResult then
 * waits for a result dialog with a given title.
 */
package com.velleno.szw.fragment;

import static com.velleno.szw.fragment.DeviceFragmentTest.DID;
import static com.velleno.szw.fragment.DeviceFragmentTest.UNKNOWN;
import static com.velleno.szw.fragment.DeviceFragmentTest.awaitStatus;
import static com.velleno.szw.fragment.DeviceFragmentTest.camera;
import static com.velleno.szw.fragment.DeviceFragmentTest.list;
import static com.velleno.szw.fragment.DeviceFragmentTest.start;
import static com.velleno.szw.activity.MainActivityDriver.await;
import static com.velleno.szw.activity.MainActivityDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.DeviceSDCardActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.model.DeviceInfo;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The SD card screen, opened from the device list, against the camera stand-in's card (cmd902 over P2P and HTTP). */
@RunWith(RobolectricTestRunner.class)
public class DeviceCGISDCardFragmentTest {

	@Before
	public void setUp() throws Exception {
		DeviceFragmentTest.startCamera();
	}

	@After
	public void tearDown() throws Exception {
		DeviceFragmentTest.stopCamera();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits for the latest dialog to be the format result, and returns it. */
	private static Dialog awaitResult(int seconds, final String title) throws Exception {
		await(seconds, new Callable<Boolean>() {
			public Boolean call() {
				// tv is null while the latest dialog is a different one, such as the formatting
				// dialog, so polling goes on.
				TextView tv = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_format_result_tv);
				return tv != null && title.equals(tv.getText().toString());
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Format, then OK in the question: waits until the card has accepted and the formatting dialog shows. */
	private static void format(Activity screen) throws Exception {
		screen.findViewById(R.id.frag_sdcard_format).performClick();
		// The click is not followed by a drain; await below drains the looper between checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(20, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_format_tv) != null;
			}
		});
	}

	/** The first device's row, then SD card: the screen once it shows the card's total. */
	private static Activity openCard(MainActivity main) throws Exception {
		list.performItemClick(null, 0, 0);
		idle();
		// Item 0 of the row's dialog is the entry that starts DeviceSDCardActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		Intent open = shadowOf(main).getNextStartedActivity();
		final Activity screen = Robolectric.buildActivity(DeviceSDCardActivity.class, open).setup().get();
		await(20, new Callable<Boolean>() {
			public Boolean call() {
				// A finishing screen also ends the wait, so a refused log-in returns without a
				// timeout. The 29.7 G total is 30436 / 1024 ≈ 29.72.
				return "29.7 G".equals(text(screen, R.id.frag_sdcard_total)) || screen.isFinishing();
			}
		});
		return screen;
	}

	@Test
	public void theCardShowsItsSpaceFormatsToSuccessAndAnUnmountFailureOffersAReboot() throws Exception {
		FList.getInstance().add(new DeviceInfo(DID, "Door", 1, "", ""));
		MainActivity main = start();
		awaitStatus(0, "Online");
		final Activity screen = openCard(main);
		// 30436 MB, of which 12288 are used
		assertEquals("17.7 G", text(screen, R.id.frag_sdcard_use));
		assertEquals("SD", text(screen, R.id.frag_sdcard_name));
		assertEquals("Read/write", text(screen, R.id.frag_sdcard_status));

		// the card says formatting twice, then formatted: polls 10 s apart
		format(screen);
		// Sixty seconds covers two answers of formatting 10 s apart, then formatted, plus reply
		// time.
		Dialog done = awaitResult(60, screen.getString(R.string.tips_format_sdcard_success));
		// After the format the same field shows the whole card, 30436 / 1024 ≈ 29.7 G.
		assertEquals("29.7 G", text(screen, R.id.frag_sdcard_use));
		done.findViewById(R.id.dialog_format_result_sure).performClick();

		format(screen);
		camera.device(DID).sdCard.setFormatStatus("umount failure");
		Dialog reboot = awaitResult(20, screen.getString(R.string.dev_sdcard_umount_failure));
		// On the unmount failure dialog, the cancel button asks the camera to reboot, as the
		// dev_reboot_success toast confirms.
		reboot.findViewById(R.id.dialog_format_result_cancel).performClick();
		await(20, new Callable<Boolean>() {
			public Boolean call() {
				return screen.getString(R.string.dev_reboot_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void aFormatWithoutAFinalStatusTimesOutAndTheCardIsNoLongerAsked() throws Exception {
		FList.getInstance().add(new DeviceInfo(DID, "Door", 1, "", ""));
		MainActivity main = start();
		awaitStatus(0, "Online");
		Activity screen = openCard(main);
		format(screen);
		camera.device(DID).sdCard.setFormatStatus("unformatted");
		// Moves the looper clock 120 s so the screen's time limit passes at once while the card
		// still answers unformatted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		Dialog timeout = awaitResult(5, screen.getString(R.string.dev_sdcard_timeout));
		camera.device(DID).sdCard.setFormatStatus("formatted");
		Thread.sleep(12000); // longer than the 10 s between two looks at the card
		idle();
		// The timeout dialog is still the latest dialog, so the card turning formatted after the
		// timeout brought no success dialog.
		assertEquals(timeout, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aDirectDevicesCardTakesTheLoginGivenOnAddAlsoAfterARestart() throws Exception {
		String direct = camera.direct.did();
		MainActivity main = start();
		Dialog add = DeviceFragmentTest.addDialog();
		((EditText) add.findViewById(R.id.dialog_device_add_did)).setText(direct);
		((EditText) add.findViewById(R.id.dialog_device_add_user)).setText("admin");
		((EditText) add.findViewById(R.id.dialog_device_add_password)).setText("123456");
		// User and password are entered in the add dialog; this saved log-in is what the card
		// screen uses for the direct device.
		add.findViewById(R.id.dialog_device_add_ok).performClick();
		awaitStatus(0, "Online");
		Activity screen = openCard(main);
		assertEquals("17.7 G", text(screen, R.id.frag_sdcard_use));
		assertEquals("SD", text(screen, R.id.frag_sdcard_name));
		assertEquals("Read/write", text(screen, R.id.frag_sdcard_status));
		format(screen);
		camera.direct.device.sdCard.setFormatStatus("formatted");
		awaitResult(20, screen.getString(R.string.tips_format_sdcard_success));

		// the SDK forgets the login; the saved one is handed on again
		DevicesManage.getInstance().disconnectDevice(direct);
		main = DeviceFragmentTest.restart();
		awaitStatus(0, "Online");
		// After the restart the card opens again, using the log-in saved with the device.
		assertEquals("SD", text(openCard(main), R.id.frag_sdcard_name));

		// a refused login ends in the screen's failure message
		camera.direct.device.password = "654321";
		screen = openCard(main);
		// The changed password is refused, so the screen shows mirror_toast_unsupport and
		// finishes, which is what ends openCard's wait.
		assertEquals(screen.getString(R.string.mirror_toast_unsupport), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noReplyInTenSecondsClosesTheScreen() {
		// POSITION 0 points at this device in FList; it never replies.
		FList.getInstance().add(new DeviceInfo(UNKNOWN, "Gate", 1, "", ""));
		Activity screen = Robolectric.buildActivity(DeviceSDCardActivity.class,
				new Intent().putExtra(DeviceSDCardActivity.POSITION, 0)).setup().get();
		idle();
		// The waiting dialog is showing before any reply.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Ten seconds of looper time bring the channel_request_timeout toast and close the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(screen.getString(R.string.channel_request_timeout), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		// closed before the ten seconds are up: the wait ends with it
		Robolectric.buildActivity(DeviceSDCardActivity.class, new Intent().putExtra(DeviceSDCardActivity.POSITION, 0))
				.setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Still one toast: the destroyed screen's ten seconds passed without a second timeout
		// toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
