/*
 * Checks AddMoreChannelActivity's expandable list. Each favourite from FavoriteFile and each FList
 * device is a group, its channels are the children, and the confirm button returns the checked
 * channels. addDevices puts the online Yard and the offline Door into FList before each test, so
 * device groups start with those two and come after any favourite groups. The public static
 * helpers tap check boxes, press the button and read its result, answer alert dialogs and compare
 * toasts.
 */
package com.velleno.szw.activity;

import static com.velleno.szw.activity.MainActivityDriver.click;
import static com.velleno.szw.activity.MainActivityDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleno.szw.MyApplication;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The channel chooser, with one online 4-channel device and one offline device in FList. */
@RunWith(RobolectricTestRunner.class)
public class AddMoreChannelActivityTest {
	public static final String ONLINE = "AGLSPZ-000002-FGHIJ";
	public static final String OFFLINE = "OFFLNE-000009-ZZZZZ";
	/** "user&name" + YARD + "n" is a favourite's line for channel n of the online device. */
	public static final String YARD = "&" + ONLINE + "$";

	@Before
	public void addDevices() {
		DeviceInfo online = new DeviceInfo(ONLINE, "Yard", 4, "", "");
		// Status 1 marks the device online. The Door keeps its default status and shows as
		// offline.
		online.setStatus(1);
		FList.getInstance().add(online);
		FList.getInstance().add(new DeviceInfo(OFFLINE, "Door", 1, "", ""));
	}

	/**
	 * Each call appends one line to the favourites file, in the order given.
	 */
	public static void writeFavorites(String... lines) {
		for (String line : lines) {
			FileOperation.writeToFile(MyApplication.app, FileOperation.FavoriteFile, line);
		}
	}

	private static ExpandableListView list(Activity chooser) {
		return (ExpandableListView) chooser.findViewById(R.id.ex_listview_channels);
	}

	/**
	 * A group view is built fresh from the adapter with no view to reuse, so it shows the
	 * adapter's current state. Clicks on its check box reach the adapter's own listeners.
	 */
	private static View group(Activity chooser, int group) {
		ExpandableListView lv = list(chooser);
		return lv.getExpandableListAdapter().getGroupView(group, false, null, lv);
	}

	public static void checkGroup(Activity chooser, int group) {
		click(group(chooser, group).findViewById(R.id.cb_group_check));
	}

	public static void checkChild(Activity chooser, int group, int child) {
		ExpandableListView lv = list(chooser);
		click(lv.getExpandableListAdapter().getChildView(group, child, false, null, lv).findViewById(R.id.cb_child_check));
	}

	/**
	 * Reads which drawable resource the group's check box background was made from:
	 * list_checkbox_btn, its _sel or its _half_sel form in these tests.
	 */
	private static int groupBox(Activity chooser, int group) {
		return shadowOf(((ImageView) group(chooser, group).findViewById(R.id.cb_group_check)).getBackground()).getCreatedFromResId();
	}

	private static String button(Activity chooser) {
		return ((Button) chooser.findViewById(R.id.bt_next_play)).getText().toString();
	}

	/** Taps the button and returns what the chooser hands back, or null when it stays open. */
	public static Intent confirm(Activity chooser) {
		click(chooser.findViewById(R.id.bt_next_play));
		// The chooser finishes only when the selection passes its checks. Otherwise it stays open
		// after showing a toast.
		if (!chooser.isFinishing()) {
			return null;
		}
		// 200 is the result code the chooser sets on success.
		assertEquals(200, shadowOf(chooser).getResultCode());
		return shadowOf(chooser).getResultIntent();
	}

	public static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	public static void toast(int text) {
		assertEquals(MyApplication.app.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * "channelInfos" holds a serialized list, so an unchecked cast is needed to read it back as
	 * ChannelInfo.
	 */
	@SuppressWarnings("unchecked")
	public static List<ChannelInfo> chosen(Intent result) {
		return (List<ChannelInfo>) result.getSerializableExtra("channelInfos");
	}

	private static Activity start() {
		Activity chooser = Robolectric.buildActivity(AddMoreChannelActivity.class).setup().get();
		idle();
		return chooser;
	}

	@Test
	public void groupsCheckTheirChannelsAndTheButtonReturnsTheCheckedOnes() {
		DeviceInfo invalid = new DeviceInfo("INVALD-000008-YYYYY", "Gate", 2, "", "");
		// A device with bIsValid false still gets a group, grey and without children.
		invalid.bIsValid = false;
		FList.getInstance().add(invalid);
		Activity chooser = start();
		ExpandableListAdapter adapter = list(chooser).getExpandableListAdapter();
		// Three groups: Yard, Door and Gate, in the order they were added to FList.
		assertEquals(3, adapter.getGroupCount());
		TextView yard = (TextView) group(chooser, 0).findViewById(R.id.tv_group_title);
		assertEquals("Yard", yard.getText().toString());
		assertEquals(0xff000000, yard.getCurrentTextColor());
		assertEquals(4, adapter.getChildrenCount(0));
		// the offline device: grey and without channels
		assertEquals(0xff888888, ((TextView) group(chooser, 1).findViewById(R.id.tv_group_title)).getCurrentTextColor());
		assertEquals(0, adapter.getChildrenCount(1));
		// a device that is not valid: no channels either
		assertEquals(0xff888888, ((TextView) group(chooser, 2).findViewById(R.id.tv_group_title)).getCurrentTextColor());

		// Checking a group checks every child, so the button counts 4. A second tap clears them
		// all.
		checkGroup(chooser, 0);
		assertTrue(((ChannelInfo) adapter.getChild(0, 3)).isCheck());
		assertEquals(R.drawable.list_checkbox_btn_sel, groupBox(chooser, 0));
		assertEquals("Start live view(4)", button(chooser));
		checkGroup(chooser, 0);
		assertEquals(R.drawable.list_checkbox_btn, groupBox(chooser, 0));
		assertEquals("Start live view", button(chooser));

		// one channel by a tap on its row, one by its check box: 2 of 4 give the half mark
		ExpandableListView lv = list(chooser);
		lv.expandGroup(0);
		idle();
		int row = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2));
		// row is the child's flat list position, which performItemClick takes. The tap on a child
		// row checks it just as its check box does.
		lv.performItemClick(adapter.getChildView(0, 2, false, null, lv), row, 2);
		idle();
		// One checked channel of four, and then two, each give the half mark.
		assertEquals(R.drawable.list_checkbox_btn_half_sel, groupBox(chooser, 0));
		checkChild(chooser, 0, 0);
		assertEquals(R.drawable.list_checkbox_btn_half_sel, groupBox(chooser, 0));
		assertEquals("Start live view(2)", button(chooser));

		// The result lists channels in list order, 0 before 2, though channel 2 was checked first.
		List<ChannelInfo> result = chosen(confirm(chooser));
		assertEquals(2, result.size());
		assertEquals(ONLINE, result.get(0).getDid());
		assertEquals(0, result.get(0).getChannel());
		assertEquals(2, result.get(1).getChannel());
	}

	@Test
	public void theButtonWantsOneToThirtyTwoChannelsOfOneFavourite() {
		// 40 channels, more than the 32 that one confirm may return.
		DeviceInfo big = new DeviceInfo("SZWAAA-000003-KLMNO", "Hall", 40, "", "");
		big.setStatus(1);
		FList.getInstance().add(big);
		// Both favourites point at Yard channels. Favourite groups come before device groups, so
		// these are groups 0 and 1.
		writeFavorites("local&home" + YARD + "1", "local&work" + YARD + "2");
		Activity chooser = start();
		// With nothing checked, the chooser stays open and shows the at-least-one toast.
		assertNull(confirm(chooser));
		toast(R.string.ple_add_channel_at_least);

		// groups: home, work, Yard, Door, Hall
		checkGroup(chooser, 4);
		assertNull(confirm(chooser));
		toast(R.string.channels_32);
		checkGroup(chooser, 4);

		// Two favourites checked at once are refused, since only one favourite may be returned.
		checkGroup(chooser, 0);
		checkGroup(chooser, 1);
		assertNull(confirm(chooser));
		toast(R.string.favo_one_tip);
		checkGroup(chooser, 1);

		// A returned favourite channel carries the favourite's name in favoName.
		assertEquals("home", chosen(confirm(chooser)).get(0).favoName);
	}

	@Test
	public void favouriteGroupsTakeOnlyTheirOwnWellFormedLines() {
		// Lines take the form user&name&DID$channel. home appears twice, and its lines merge into
		// one group. short, and the line whose first field is not local, give no group. nodollar,
		// nochannel and gone give groups with no children.
		writeFavorites("local&home" + YARD + "2", "local&home2" + YARD + "3", "local&home" + YARD + "1",
				"local&short", "local&nodollar&" + ONLINE, "local&nochannel&" + ONLINE + "$",
				"other&theirs" + YARD + "4", "local&gone&NOSUCH-999999-ZZZZZ$1");
		Activity chooser = start();
		ExpandableListAdapter adapter = list(chooser).getExpandableListAdapter();
		// Groups follow the favourites in order of first appearance, then the FList devices. A
		// favourite group's getDid is its name.
		String[] groups = { "home", "home2", "nodollar", "nochannel", "gone", ONLINE, OFFLINE };
		int[] children = { 2, 1, 0, 0, 0, 4, 0 };
		assertEquals(groups.length, adapter.getGroupCount());
		for (int i = 0; i < groups.length; i++) {
			assertEquals(groups[i], ((ChannelInfo) adapter.getGroup(i)).getDid());
			assertEquals(groups[i], children[i], adapter.getChildrenCount(i));
		}
		// home's two lines became two children, and the second has channel 1.
		assertEquals(1, ((ChannelInfo) adapter.getChild(0, 1)).getChannel());
	}

	@Test
	public void refreshShowsLoadingUntilTheDeviceListAnswers() {
		Activity chooser = start();
		checkGroup(chooser, 0);
		// The refresh asks the device list for fresh status by broadcast and blocks behind a
		// loading dialog that cannot be cancelled.
		click(chooser.findViewById(R.id.iv_right_back));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertFalse(shadowOf(loading).isCancelable());
		Intent asked = shadowOf(MyApplication.app).getBroadcastIntents().get(0);
		assertEquals(AddMoreChannelActivity.UPDATE_ALLDEVICE_STATUS_SUCCESS, asked.getAction());
		assertTrue(asked.getBooleanExtra("isSendStatus", false));

		// the device list's answer: the door came online, the yard went offline
		FList.getInstance().getDeviceInfoById(OFFLINE).setStatus(1);
		FList.getInstance().getDeviceInfoById(ONLINE).setStatus(0);
		MyApplication.app.sendBroadcast(new Intent(AddMoreChannelActivity.RET_UPDATE_ALLDEVICE_STATUS_SUCCESS));
		idle();
		assertFalse(loading.isShowing());
		ExpandableListAdapter adapter = list(chooser).getExpandableListAdapter();
		// The two groups keep their order, but now the Yard is offline with no channels and the
		// Door is online with one.
		assertEquals(2, adapter.getGroupCount());
		assertEquals(1, adapter.getChildrenCount(1));
		assertEquals(0, adapter.getChildrenCount(0));
		// Checks are dropped along with the channels that vanish, so the button loses its count.
		assertEquals("Start live view", button(chooser)); // the yard's checked channels are gone
		// Well past the 5 s timeout and still no toast, so the answer cancelled the pending
		// timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(ShadowToast.getTextOfLatestToast());

		// no answer: the dialog closes after 5 s with the timeout toast
		click(chooser.findViewById(R.id.ll_right_back));
		assertTrue(loading.isShowing());
		// ll_right_back starts the same refresh. With no answer, the dialog closes after 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(loading.isShowing());
		toast(R.string.channel_request_timeout);

		// With FList empty, the refresh only toasts channel_list_null.
		FList.getInstance().remove(ONLINE);
		FList.getInstance().remove(OFFLINE);
		click(chooser.findViewById(R.id.iv_right_back));
		toast(R.string.channel_list_null);
	}
}
