/*
 * Exercises the Favourites section of MainActivity and FavoriteDetailActivity, checking both what
 * the lists show and the exact text of the favourites file after each change. setUp starts a
 * Camera server, seeds devices through AddMoreChannelActivityTest.addDevices() and sets ONLINE to
 * status 0; each test then writes favourite lines and calls openFavourites(), which starts
 * MainActivity once and waits for ONLINE to reach status 1. The expected text shows lines of the
 * form local&name&did$channel, with the stored channel one more than the chooser's child index.
 * Lines not of that form are never listed, yet survive renames and deletes unchanged.
 */
package com.velleno.szw.fragment;

import static com.velleno.szw.activity.AddMoreChannelActivityTest.OFFLINE;
import static com.velleno.szw.activity.AddMoreChannelActivityTest.ONLINE;
import static com.velleno.szw.activity.AddMoreChannelActivityTest.YARD;
import static com.velleno.szw.activity.AddMoreChannelActivityTest.answer;
import static com.velleno.szw.activity.AddMoreChannelActivityTest.checkChild;
import static com.velleno.szw.activity.AddMoreChannelActivityTest.confirm;
import static com.velleno.szw.activity.AddMoreChannelActivityTest.toast;
import static com.velleno.szw.activity.AddMoreChannelActivityTest.writeFavorites;
import static com.velleno.szw.activity.MainActivityDriver.click;
import static com.velleno.szw.activity.MainActivityDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.szw.MyApplication;
import com.velleno.szw.R;
import com.velleno.szw.activity.AddMoreChannelActivity;
import com.velleno.szw.activity.AddMoreChannelActivityTest;
import com.velleno.szw.activity.FavoriteDetailActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.activity.MainActivityDriver;
import com.velleno.szw.model.ChannelInfo;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.util.FileOperation;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Camera;
import standin.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {
	/**
	 * Default preferences, read to check which favourite name live view stores.
	 */
	private SharedPreferences session;
	/**
	 * Null until the first openFavourites(); later calls reuse the same activity.
	 */
	private MainActivity main;
	private Camera mCamera;

	@Before
	public void setUp() throws Exception {
		mCamera = Camera.start(0);
		System.setProperty("ppcs.port", String.valueOf(mCamera.getPort()));
		// addDevices is an instance method of the other test class, so a throwaway instance runs
		// the shared seeding.
		new AddMoreChannelActivityTest().addDevices();
		// the device list's status check at start finds it online
		FList.getInstance().getDeviceInfoById(ONLINE).setStatus(0);
		session = PreferenceManager.getDefaultSharedPreferences(MyApplication.app);
	}

	@After
	public void tearDown() throws Exception {
		// Disconnected before the server stops, so no connection is left to it.
		DevicesManage.getInstance().disconnectDevice(ONLINE);
		mCamera.stop();
	}

	/** Starts the app and opens Favourites from the menu. */
	private Fragment openFavourites() throws Exception {
		// Only the first call starts the activity; later calls just switch sections.
		if (main == null) {
			main = MainActivityDriver.start(null);
			// Clears what MainActivity started by itself, so later getNext… checks see only what a
			// test triggers, as the null check after a duplicate name needs.
			shadowOf(main).clearNextStartedActivities();
			// Waits until the start-time status check has moved ONLINE from 0 to 1.
			MainActivityDriver.await(20, new Callable<Boolean>() {
				public Boolean call() {
					return FList.getInstance().getDeviceInfoById(ONLINE).getStatus() == 1;
				}
			});
		}
		return MainActivityDriver.open(main, 6);
	}

	private static List<String> names(Fragment favourites) {
		ListView lv = (ListView) favourites.getView().findViewById(R.id.frag_favorite_lv);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// The adapter's items are the favourite names themselves, one per favourite however
			// many lines it has.
			names.add((String) lv.getAdapter().getItem(i));
		}
		return names;
	}

	/** Taps a favourite's row, then the given entry of the dialog it opens. */
	private static void rowAction(Fragment favourites, int row, int action) {
		ListView lv = (ListView) favourites.getView().findViewById(R.id.frag_favorite_lv);
		// Clicks a freshly built row's layout, which opens the dialog whose entry is clicked next.
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.item_favorite_layout).performClick();
		click(ShadowDialog.getLatestDialog().findViewById(action));
	}

	/** Types a name into the name dialog and taps OK; returns whether the dialog stays open. */
	private static boolean enter(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.dialog_favorite_et)).setText(name);
		click(dialog.findViewById(R.id.dialog_favorite_ok));
		// True means the name was refused and the dialog is still waiting.
		return dialog.isShowing();
	}

	private static String file() {
		// Reads the whole file, so assertions compare every line, including ones no favourite
		// uses.
		return FileOperation.readFromFile(MyApplication.app, FileOperation.FavoriteFile);
	}

	@Test
	public void plusAsksANameAndTheChosenChannelsBecomeTheFavourite() throws Exception {
		writeFavorites("local&home" + YARD + "1");
		Fragment favourites = openFavourites();
		assertEquals(Arrays.asList("home"), names(favourites));

		click(favourites.getView().findViewById(R.id.iv_right_back));
		Dialog ask = ShadowDialog.getLatestDialog();
		// A blank name and one holding the separator & are both refused, and the null toast shows
		// neither was explained.
		assertTrue(enter(ask, " "));
		assertTrue(enter(ask, "a&b"));
		assertNull(ShadowToast.getTextOfLatestToast());
		// An existing name is refused with a toast, and no chooser starts.
		assertTrue(enter(ask, "home"));
		toast(R.string.collection_tips_file_name_same);
		assertNull(shadowOf(main).getNextStartedActivity());

		// An accepted name closes the dialog and starts AddMoreChannelActivity for a result.
		assertFalse(enter(ask, "yard"));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AddMoreChannelActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity chooser = Robolectric.buildActivity(AddMoreChannelActivity.class, started.intent).setup().get();
		// groups: home, Yard, Door
		checkChild(chooser, 1, 1);
		// Children 1 and 3 of Yard are stored as channels 2 and 4, one more than the index.
		checkChild(chooser, 1, 3);
		// 200 is the result code the app acts on, with the intent the chooser builds on confirm.
		shadowOf(main).receiveResult(started.intent, 200, confirm(chooser));
		idle();
		assertEquals(Arrays.asList("home", "yard"), names(favourites));
		// The new favourite's lines are appended after the existing ones.
		assertEquals("local&home" + YARD + "1\nlocal&yard" + YARD + "2\nlocal&yard" + YARD + "4\n", file());
	}

	@Test
	public void aFavouritesRowStartsLiveViewRenamesAndDeletes() throws Exception {
		// A second favourite plus three lines not of the listed form; all four must stay in the
		// file as they are.
		String others = "local&home2" + YARD + "4\nxlocal&home" + YARD + "2\nlocal&short\nother&theirs" + YARD + "1\n";
		// home is split around the others, its channel 3 line written before its channel 1 line.
		writeFavorites("local&home" + YARD + "3", others.trim(), "local&home" + YARD + "1");
		Fragment favourites = openFavourites();
		assertEquals(Arrays.asList("home", "home2"), names(favourites));

		rowAction(favourites, 0, R.id.dialog_favo_edit_live);
		List<ChannelInfo> live = FList.getInstance().getLiveViews();
		// The file has $3 before $1, yet live view gets channels 0 then 2, each one less than the
		// stored number.
		assertEquals(2, live.size());
		assertEquals(ONLINE, live.get(0).getDid());
		assertEquals(0, live.get(0).getChannel());
		assertEquals(2, live.get(1).getChannel());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("REALTIME").isVisible());
		// The chosen favourite's name is stored under favo_name.
		assertEquals("home", session.getString("favo_name", ""));
		// +Ch in live view: the favourite playing comes ticked in the chooser
		List<ChannelInfo> playing = new ArrayList<ChannelInfo>(live);
		click(main.getSupportFragmentManager().findFragmentByTag("REALTIME").getView().findViewById(R.id.ll_right_back));
		ShadowActivity.IntentForResult plus = shadowOf(main).getNextStartedActivityForResult();
		Intent chosen = confirm(Robolectric.buildActivity(AddMoreChannelActivity.class, plus.intent).setup().get());
		// Confirming the chooser unchanged returns both playing channels, each tagged with the
		// favourite's name.
		assertEquals(2, AddMoreChannelActivityTest.chosen(chosen).size());
		for (ChannelInfo info : AddMoreChannelActivityTest.chosen(chosen)) {
			assertEquals("home", info.favoName);
		}
		shadowOf(main).receiveResult(plus.intent, 200, chosen);
		idle();
		// Returning the same channels leaves the live view list equal to before.
		assertEquals(playing, FList.getInstance().getLiveViews());

		// Opened again, because the live view action switched sections.
		favourites = openFavourites();
		rowAction(favourites, 0, R.id.dialog_favo_edit_rename);
		Dialog ask = ShadowDialog.getLatestDialog();
		// Renaming to another favourite's name is refused.
		assertTrue(enter(ask, "home2"));
		assertFalse(enter(ask, "garden"));
		assertEquals(Arrays.asList("garden", "home2"), names(favourites));
		// Both home lines are renamed in place; the other lines keep their text and position.
		assertEquals("local&garden" + YARD + "3\n" + others + "local&garden" + YARD + "1\n", file());

		rowAction(favourites, 0, R.id.dialog_favo_edit_delete);
		// Cancelling the delete keeps the favourite.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("garden", "home2"), names(favourites));
		rowAction(favourites, 0, R.id.dialog_favo_edit_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("home2"), names(favourites));
		// Only the lines of other favourites and the unlisted lines remain.
		assertEquals(others, file());
	}

	@Test
	public void deletingChannelOneInTheEditScreenKeepsChannelsTenAndUp() throws Exception {
		final String nvr = "NVRABC-000012-QWERT";
		// Added to both the server and the device list, so the chooser shows twelve channels for
		// it.
		mCamera.add(new CameraDevice(nvr, 12));
		FList.getInstance().add(new DeviceInfo(nvr, "NVR", 12, "", ""));
		Fragment favourites = openFavourites();
		// openFavourites only waits for ONLINE, so the NVR's own status is waited on here.
		MainActivityDriver.await(20, new Callable<Boolean>() {
			public Boolean call() {
				return FList.getInstance().getDeviceInfoById(nvr).getStatus() == 1;
			}
		});
		click(favourites.getView().findViewById(R.id.iv_right_back));
		assertFalse(enter(ShadowDialog.getLatestDialog(), "Hall"));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		Activity chooser = Robolectric.buildActivity(AddMoreChannelActivity.class, started.intent).setup().get();
		// groups: Yard, Door, NVR
		checkChild(chooser, 2, 0);
		checkChild(chooser, 2, 9);
		// Children 0, 9 and 10 are stored as $1, $10 and $11.
		checkChild(chooser, 2, 10);
		shadowOf(main).receiveResult(started.intent, 200, confirm(chooser));
		idle();

		rowAction(favourites, 0, R.id.dialog_favo_edit_edit);
		Activity detail = Robolectric.buildActivity(FavoriteDetailActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ListView lv = (ListView) detail.findViewById(R.id.frag_favorite_lv);
		assertEquals(Arrays.asList("NVR 1", "NVR 10", "NVR 11"), rows(lv));
		// Deleting the $1 entry must leave $10 and $11, as the expected file text shows.
		longPress(lv, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("NVR 10", "NVR 11"), rows(lv));
		assertEquals("local&Hall&" + nvr + "$10\nlocal&Hall&" + nvr + "$11\n", file());
	}

	/** Each entry of the edit screen as "device channel". */
	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			// Joins the device label and channel label with a space, for example "Yard 3".
			rows.add(((TextView) row.findViewById(R.id.item_favo_detail_dev_tv)).getText() + " "
					+ ((TextView) row.findViewById(R.id.item_favo_detail_tv)).getText());
		}
		return rows;
	}

	private static void longPress(ListView lv, int position, int button) {
		// Calls the listener directly with a null view and the position as id, which the detail
		// screen accepts.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		// Answers the confirm dialog the long press opened.
		answer(button);
	}

	@Test
	public void editListsSortedEntriesAddsWithoutDuplicatesAndLongPressDeletes() throws Exception {
		String door = "local&home&" + OFFLINE + "$1\n";
		// The home lines are written as Yard 3, Door 1, Yard 1, with a home2 line after.
		writeFavorites("local&home" + YARD + "3", door.trim(), "local&home" + YARD + "1", "local&home2" + YARD + "4");
		Fragment favourites = openFavourites();
		rowAction(favourites, 0, R.id.dialog_favo_edit_edit);
		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		Activity detail = Robolectric.buildActivity(FavoriteDetailActivity.class, edit.intent).setup().get();
		ListView lv = (ListView) detail.findViewById(R.id.frag_favorite_lv);
		assertEquals("home", ((TextView) detail.findViewById(R.id.tv_top_title)).getText().toString());
		// The screen shows Yard 1, Yard 3, Door 1, not the file's order.
		assertEquals(Arrays.asList("Yard 1", "Yard 3", "Door 1"), rows(lv));

		// + opens the chooser; channels 1 and 2 of the yard come back, 1 is there already
		click(detail.findViewById(R.id.iv_right_back));
		ShadowActivity.IntentForResult add = shadowOf(detail).getNextStartedActivityForResult();
		Activity chooser = Robolectric.buildActivity(AddMoreChannelActivity.class, add.intent).setup().get();
		// groups: home, home2, Yard, Door
		checkChild(chooser, 2, 0);
		// Channels 1 and 2 of Yard come back; 1 is already in the favourite, so only $2 is added.
		checkChild(chooser, 2, 1);
		shadowOf(detail).receiveResult(add.intent, 200, confirm(chooser));
		idle();
		assertEquals(Arrays.asList("Yard 1", "Yard 2", "Yard 3", "Door 1"), rows(lv));
		// The added line goes to the end of the file.
		assertEquals("local&home" + YARD + "3\n" + door + "local&home" + YARD + "1\nlocal&home2" + YARD + "4\nlocal&home"
				+ YARD + "2\n", file());

		longPress(lv, 1, DialogInterface.BUTTON_NEGATIVE);
		// The negative answer keeps Yard 2, the positive one removes it.
		longPress(lv, 1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Yard 1", "Yard 3", "Door 1"), rows(lv));
		longPress(lv, 0, DialogInterface.BUTTON_POSITIVE);
		// Position 0 twice removes Yard 1, then Yard 3 which moved up.
		longPress(lv, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Door 1"), rows(lv));
		assertFalse(detail.isFinishing());
		// the last entry closes the screen, and the favourite leaves the list
		longPress(lv, 0, DialogInterface.BUTTON_POSITIVE);
		// Removing the last entry finishes the screen.
		assertTrue(detail.isFinishing());
		// The detail screen returns RESULT_CANCELED with no data, and the Favourites list still
		// drops the emptied favourite.
		shadowOf(main).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(Arrays.asList("home2"), names(favourites));
		assertEquals("local&home2" + YARD + "4\n", file());
	}
}
