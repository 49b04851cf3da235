/*
 * Checks the app's version check against an UpdateServer on a local port, at MainActivity's start,
 * from AboutActivity's update row, and after the server is gone. setUp writes the server's address
 * into the "update_server" preference before any activity starts. tearDown stops the server after
 * each test. Dialogs are found through ShadowDialog.getLatestDialog, so each check looks at
 * whichever dialog was opened last.
 */
package com.velleno.szw.activity;

import static com.velleno.szw.activity.MainActivityDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velleno.szw.HttpsTestRunner;
import com.velleno.szw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.UpdateServer;

@RunWith(HttpsTestRunner.class)
public class AboutActivityTest {

	private SharedPreferences session;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		// the app is version code 1; the server holds 2
		server = new UpdateServer(0, 2, "1.0.3", "Faster live view", "Alarm snapshots");
		session = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		session.edit().putString("update_server", "127.0.0.1:" + server.getPort()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The update dialog is told apart from other dialogs, such as the waiting dialog, by its
	 * feature text view.
	 */
	private static Callable<Boolean> updateDialog() {
		return new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_version_feature) != null;
			}
		};
	}

	private static AboutActivity openAbout(MainActivity main) {
		Intent about = MainActivityDriver.openSetting(main, R.id.tv_set_about);
		return Robolectric.buildActivity(AboutActivity.class, about).setup().get();
	}

	@Test
	public void aNewerVersionIsOfferedAtStartAndInAboutUntilTheServerIsDown() throws Exception {
		MainActivity main = MainActivityDriver.start(null);
		MainActivityDriver.await(20, updateDialog());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The server's feature strings come back one per line, each ended by a newline, the last
		// one included.
		assertEquals("Faster live view\nAlarm snapshots\n", ((TextView) dialog.findViewById(R.id.tv_version_feature)).getText().toString());
		// The tap saves isNoPrompt as true at once, before the dialog is closed.
		click(dialog.findViewById(R.id.ll_no_prompt));
		assertTrue(session.getBoolean("isNoPrompt", false));
		click(dialog.findViewById(R.id.negativeButton));
		assertFalse(dialog.isShowing());

		AboutActivity about = openAbout(main);
		assertEquals("1.0.3", ((TextView) about.findViewById(R.id.tv_vesion)).getText().toString());
		click(about.findViewById(R.id.rl_version_update));
		MainActivityDriver.await(20, updateDialog());
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Faster live view\nAlarm snapshots\n", ((TextView) dialog.findViewById(R.id.tv_version_feature)).getText().toString());
		// The check box shows the isNoPrompt value saved from the first dialog.
		assertTrue(((CheckBox) dialog.findViewById(R.id.cb_no_prompt)).isChecked()); // remembered
		click(dialog.findViewById(R.id.positiveButton));
		Intent download = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The positive button opens the download by URL, ending in the offered version name plus
		// ".apk".
		assertTrue(download.getDataString().endsWith("/1.0.3.apk"));

		// With the server stopped, the next check fails and the check_network toast is awaited.
		server.stop();
		click(about.findViewById(R.id.rl_version_update));
		final String checkNetwork = about.getString(R.string.check_network);
		MainActivityDriver.await(20, new Callable<Boolean>() {
			public Boolean call() {
				return checkNetwork.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the waiting dialog is gone
	}

	@Test
	public void withNoNewerVersionAboutSaysItIsTheLatest() throws Exception {
		// an earlier check had found 1.0.3; now the app is the newest
		session.edit().putBoolean("isNewVersion", true).putString("versionName", "1.0.3").commit();
		// Version code 1 equals the app's, so nothing newer is offered.
		server.setVersion(1, "1.0.2");
		MainActivity main = MainActivityDriver.start(null);
		MainActivityDriver.await(20, new Callable<Boolean>() {
			public Boolean call() {
				// The start-up check writes an empty versionName when the server has nothing
				// newer, and the wait ends once that write is seen.
				return "".equals(session.getString("versionName", null));
			}
		});
		assertNull(ShadowDialog.getLatestDialog());

		AboutActivity about = openAbout(main);
		String latest = about.getString(R.string.new_version);
		// AboutActivity then shows the new_version string in place of a version name, and its
		// update row only toasts that string.
		assertEquals(latest, ((TextView) about.findViewById(R.id.tv_vesion)).getText().toString());
		click(about.findViewById(R.id.rl_version_update));
		assertEquals(latest, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
