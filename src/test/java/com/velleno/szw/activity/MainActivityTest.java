/*
 * Checks MainActivity's navigation and start-up. The device list is the first section, each menu
 * entry swaps in its tagged fragment, and back returns to the device list. Back on the device list
 * asks before exiting, and a push-permission guide walks through maker-specific settings screens.
 * Sections are found by tag in the support fragment manager, using the same TAGS array the menu is
 * indexed by. The guide test makes two IntentUtils.IntentLists screens resolve in the shadow
 * package manager, then answers each offer and reads the per-screen and overall flags kept in the
 * default preferences.
 */
package com.velleno.szw.activity;

import static com.velleno.szw.activity.MainActivityDriver.idle;
import static com.velleno.szw.activity.MainActivityDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.velleno.szw.R;
import com.velleno.szw.util.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The default preferences, fetched again before each test; MainActivity keeps
	 * isSetAllPermission and the isSetPermission flags in this store.
	 */
	private SharedPreferences session;

	@Before
	public void setUp() {
		session = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static Fragment section(MainActivity activity, String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void back(MainActivity activity) {
		// onKeyDown must report the key as handled. The looper is then drained so fragment changes
		// and dialogs caused by the key have run before the next check.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void startsOnTheDeviceListWithTheMenuAndEveryEntryOpensItsSection() {
		MainActivity activity = start(null);
		assertTrue(section(activity, "DEVICE").isVisible());
		assertFalse(activity.getmSlidingMenu().isMenuShowing());
		// no maker's screen resolves here: the push guide has nothing to show
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With no screen to guide through, start-up marks all permissions as set.
		assertTrue(session.getBoolean("isSetAllPermission", false));

		ListView menu = (ListView) section(activity, "MENU").getView().findViewById(R.id.lv_menu);
		assertEquals(MainActivity.TAGS.length, menu.getCount());
		assertEquals("DEMO", MainActivity.TAGS[8]);
		// Position 0 starts the log-in screen instead of showing a section, which is checked after
		// the loop. After each back, mLastPosition is 1 while DEVICE shows.
		for (int position = 2; position < MainActivity.TAGS.length; position++) {
			// toggleStatus opens the sliding menu first, so each pass also checks that picking an
			// entry closes it.
			activity.toggleStatus();
			assertTrue(activity.getmSlidingMenu().isMenuShowing());
			menu.performItemClick(null, position, position);
			idle();
			assertFalse(activity.getmSlidingMenu().isMenuShowing());
			assertTrue(MainActivity.TAGS[position], section(activity, MainActivity.TAGS[position]).isVisible());
			assertFalse(section(activity, "DEVICE").isVisible());

			back(activity);
			assertTrue(section(activity, "DEVICE").isVisible());
			assertFalse(section(activity, MainActivity.TAGS[position]).isVisible());
			assertEquals(1, activity.mLastPosition);
		}

		// the account entry asks for a log-in first
		menu.performItemClick(null, 0, 0);
		idle();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("logIn", false));
	}

	@Test
	public void aSectionsMenuButtonOpensTheMenuAndBackClosesItFirst() {
		MainActivity activity = start(null);
		ListView menu = (ListView) section(activity, "MENU").getView().findViewById(R.id.lv_menu);
		menu.performItemClick(null, 6, 6);
		idle();
		MainActivityDriver.click(section(activity, "FAVO").getView().findViewById(R.id.iv_left_back));
		assertTrue(activity.getmSlidingMenu().isMenuShowing());

		// The first back only closes the menu and leaves FAVO showing; only the second back leaves
		// the section.
		back(activity);
		assertFalse(activity.getmSlidingMenu().isMenuShowing());
		assertTrue(section(activity, "FAVO").isVisible());
		back(activity);
		assertTrue(section(activity, "DEVICE").isVisible());
	}

	@Test
	public void backOnTheDeviceListAsksToExitAndOkEndsTheAppAfterHalfASecond() {
		MainActivity activity = start(null);
		back(activity);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_exit), shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertFalse(activity.isFinishing());

		back(activity);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		// Uptime read before the OK click gives the lower bound for the queued exit's due time;
		// uptime read after it gives the upper bound.
		long okAt = SystemClock.uptimeMillis();
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertFalse(ask.isShowing());
		Dialog exiting = ShadowDialog.getLatestDialog();
		assertTrue(exiting.isShowing());
		// The dialog shown while exiting cannot be cancelled, so back cannot dismiss it during the
		// wait.
		assertFalse(shadowOf(exiting).isCancelable());
		assertFalse(activity.isFinishing());
		// The exit (finish, then System.exit) is queued for 500 ms after OK; running it would end
		// the test JVM, so the test finds it in the main queue and leaves it there.
		Message exit = null;
		// Walks the main queue's private message chain by reflection. A message whose callback
		// class is an inner class of MainActivity is taken as the exit, and the last such message
		// found wins.
		Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
		for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
			if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
				exit = m;
			}
		}
		// Example: OK clicked at an uptime of 1000 ms with the clock not moving gives an exit due
		// at 1500 ms, and both bounds are then 1500.
		assertTrue(exit.getWhen() >= okAt + 500 && exit.getWhen() <= SystemClock.uptimeMillis() + 500);
	}

	private static ComponentName screenOf(IntentUtils screen) {
		// Reads IntentUtils's private mIntent by reflection to get the component its screen opens,
		// which is the component the guide must start.
		return ReflectionHelpers.<Intent>getField(screen, "mIntent").getComponent();
	}

	/** Confirms the guide's dialog for one screen, comes back from it and answers the question. */
	private void guideThrough(MainActivity activity, IntentUtils screen, int answer) {
		AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(guide.isShowing());
		assertTrue(shadowOf(guide).getTitle().toString().contains(activity.getString(R.string.push_important)));
		click(guide, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(screenOf(screen), opened.intent.getComponent());
		// The screen is started for a result with this request code, and its result is what brings
		// up the confirm question.
		assertEquals(0x1111, opened.requestCode);

		// The result code given is RESULT_CANCELED, and the confirm question still follows.
		shadowOf(activity).receiveResult(opened.intent, MainActivity.RESULT_CANCELED, null);
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_push_permission), shadowOf(confirm).getMessage().toString());
		// The answer sets this screen's isSetPermission flag: negative leaves it false, positive
		// sets it true.
		click(confirm, answer);
	}

	@Test
	public void thePushGuideShowsEachMakersScreenOnceUntilAllAreConfirmed() {
		session.edit().putInt("country", 1).commit();
		IntentUtils first = IntentUtils.IntentLists.get(0);
		IntentUtils second = IntentUtils.IntentLists.get(1);
		// Both screens are made to resolve. Without this, start-up offers none and sets
		// isSetAllPermission, as the first test shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(screenOf(first));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(screenOf(second));

		MainActivity activity = start(null);
		// The guide offers the second screen before the first.
		guideThrough(activity, second, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(session.getBoolean("isSetPermission1", true));
		guideThrough(activity, first, DialogInterface.BUTTON_POSITIVE);
		assertTrue(session.getBoolean("isSetPermission0", false));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// One refused screen keeps isSetAllPermission false, so the guide runs again at the next
		// start.
		assertFalse(session.getBoolean("isSetAllPermission", false));

		// the screen left unconfirmed is offered again at the next start
		activity = start(null);
		// On the next start both screens are offered again, second then first.
		guideThrough(activity, second, DialogInterface.BUTTON_POSITIVE);
		assertTrue(session.getBoolean("isSetPermission1", false));
		guideThrough(activity, first, DialogInterface.BUTTON_POSITIVE);

		// Clearing the latest dialog lets the null check below prove that this start opened no
		// dialog at all.
		ShadowAlertDialog.reset();
		activity = start(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With every screen confirmed, the overall flag is set and later starts show no guide.
		assertTrue(session.getBoolean("isSetAllPermission", false));
		ShadowAlertDialog.reset();
		start(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
