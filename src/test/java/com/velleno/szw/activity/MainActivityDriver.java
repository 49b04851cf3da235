package com.velleno.szw.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.velleno.szw.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts MainActivity and picks its sections through the menu, as a user does; waits for replies. */
public class MainActivityDriver {

	public static MainActivity start(Intent intent) {
		SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		if (!session.contains("update_server")) {
			session.edit().putString("update_server", "127.0.0.1:9").commit(); // closed: no update
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	public static Fragment open(MainActivity main, int position) {
		View menu = main.getSupportFragmentManager().findFragmentByTag("MENU").getView();
		((ListView) menu.findViewById(R.id.lv_menu)).performItemClick(null, position, position);
		idle();
		return main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAGS[position]);
	}

	/** Settings, then one of its entries: the intent it starts. */
	public static Intent openSetting(MainActivity main, int entry) {
		click(open(main, 7).getView().findViewById(entry));
		return shadowOf(main).getNextStartedActivity();
	}

	/** A tap that comes after the double-click window. */
	public static void click(View view) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		view.performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the check holds (replies come on other threads), for at most the given seconds. */
	public static void await(int seconds, Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}
}
