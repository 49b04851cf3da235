/*
 * Walks one log-in session through the main menu. A missing password keeps the log-in screen open
 * with a toast. A full one stores isLogin and account in the default preferences and makes
 * MainActivity finish and restart. A favourite is then made under that account, and logging out
 * sets the account to "local" and restarts the app with an empty favourites list. Each restart is
 * built from the intent the finishing activity started, so the next MainActivity gets what the
 * previous one passed on. It also checks that a log-in screen started without extras only forwards
 * to MainActivity.
 */
package com.velleno.szw.activity;

import static com.velleno.szw.activity.MainActivityDriver.click;
import static com.velleno.szw.activity.MainActivityDriver.open;
import static com.velleno.szw.activity.MainActivityDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.model.ChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static int favourites(MainActivity main) {
		// Opens menu position 6 through the driver each time, so the count is read from the
		// favourites section as it shows after the latest start.
		return ((ListView) open(main, 6).getView().findViewById(R.id.frag_favorite_lv)).getCount();
	}

	@Test
	public void logInShowsTheAccountAndLogOutLeavesItsFavourites() {
		SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		MainActivity main = start(null);
		open(main, 0);
		// While logged out, the account entry (position 0) starts LoginActivity instead of showing
		// a section. That intent is taken from the main activity's started queue and built here.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.et_account)).setText("bob");
		click(login.findViewById(R.id.btn_login));
		// With only the account filled in, the log-in is refused with the login_empty toast, the
		// screen stays and nothing is written.
		assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(session.getBoolean("isLogin", false));

		((EditText) login.findViewById(R.id.et_password)).setText("secret");
		click(login.findViewById(R.id.btn_login));
		assertTrue(session.getBoolean("isLogin", false));
		assertEquals("bob", session.getString("account", null));
		assertTrue(login.isFinishing());
		assertTrue(main.isFinishing()); // on LOGIN_SUCCESS
		// The intent LoginActivity started after success seeds the new MainActivity, which then
		// shows "bob" in the account section.
		main = start(shadowOf(login).getNextStartedActivity());
		assertEquals("bob", ((TextView) open(main, 0).getView().findViewById(R.id.tv_account)).getText().toString());

		// bob makes a favourite
		click(open(main, 6).getView().findViewById(R.id.iv_right_back));
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.dialog_favorite_et)).setText("home");
		click(name.findViewById(R.id.dialog_favorite_ok));
		// Confirming the favourite's name starts a channel chooser for a result. Answering it with
		// one ChannelInfo under "channelInfos" saves the favourite, giving one row.
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		ArrayList<ChannelInfo> chosen = new ArrayList<ChannelInfo>();
		chosen.add(new ChannelInfo("BZWYZN-000001-ABCDE", 0, true, "Channel 1"));
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("channelInfos", chosen));
		assertEquals(1, favourites(main));

		// an alarm notification opens the log-in screen without extras: it goes on to the app
		LoginActivity fromPush = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Built with no intent at all, the screen finishes at once and starts MainActivity instead
		// of asking for a log-in.
		assertTrue(fromPush.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(fromPush).getNextStartedActivity().getComponent().getClassName());

		click(open(main, 0).getView().findViewById(R.id.btn_logout));
		assertFalse(session.getBoolean("isLogin", true));
		// Logging out writes "local" into account rather than removing the key, and turns isLogin
		// off.
		assertEquals("local", session.getString("account", null));
		assertTrue(main.isFinishing());
		main = start(shadowOf(main).getNextStartedActivity());
		// No rows after bob's favourite was saved: the list shown follows the account stored now.
		assertEquals(0, favourites(main));
	}
}
