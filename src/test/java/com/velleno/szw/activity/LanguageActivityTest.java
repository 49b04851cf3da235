/*
 * Drives the language list opened from the settings section. A tap must move the single check
 * mark, store a language code under local_language in the "P2PViewCam" preferences and show the
 * language_set_toast, while a tap that comes too soon after the previous one is ignored.
 * checkedRow builds every row through the adapter instead of reading laid-out children, so all 15
 * rows are checked. tap clicks and then drains the main looper, so the click's work has run before
 * the asserts.
 */
package com.velleno.szw.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.velleno.szw.R;
import com.velleno.szw.util.LanguageTypeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

	/** The only row whose check mark shows. */
	private static int checkedRow(ListView list) {
		// -1 means no row is checked yet; the assert inside the loop fails on a second visible
		// check mark, so a returned index proves exactly one.
		int checked = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.item_language_check).getVisibility() == View.VISIBLE) {
				assertEquals("one row checked", -1, checked);
				checked = i;
			}
		}
		return checked;
	}

	private static void tap(ListView list, int row) {
		list.performItemClick(null, row, row);
		MainActivityDriver.idle();
	}

	@Test
	public void settingsOpensTheListAndATapStoresTheChoiceUnlessItCameTooSoon() {
		Context app = RuntimeEnvironment.getApplication();
		MainActivity main = MainActivityDriver.start(null);
		LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class,
				MainActivityDriver.openSetting(main, R.id.tv_set_language)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_language);
		assertEquals(15, list.getCount());
		assertEquals(2, checkedRow(list)); // the en-US locale: English

		// performItemClick does not move the clock, so each tap that must count is preceded by its
		// own one-second advance.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		tap(list, 1);
		assertEquals(1, checkedRow(list));
		assertEquals("TW", app.getSharedPreferences("P2PViewCam", 0).getString("local_language", null));
		// initLanguageActivity reads the stored code back; "TW" comes back as TRADITIONAL_CHINESE.
		assertEquals(LanguageTypeUtils.LanguageType.TRADITIONAL_CHINESE, LanguageTypeUtils.initLanguageActivity(app));
		assertEquals(activity.getString(R.string.language_set_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());

		// a second tap inside the double-click window is dropped
		tap(list, 2);
		assertEquals(1, checkedRow(list));
		// The count staying at 1 shows the early tap showed no toast either, not just that the
		// mark kept its row.
		assertEquals(1, ShadowToast.shownToastCount());

		// the checked row again: nothing moves, the toast still shows
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		tap(list, 1);
		assertEquals(1, checkedRow(list));
		// The count rises to 2 although the stored choice is the same.
		assertEquals(2, ShadowToast.shownToastCount());

		// a row after English: Japanese
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		tap(list, 3);
		assertEquals(3, checkedRow(list));
		assertEquals("JP", app.getSharedPreferences("P2PViewCam", 0).getString("local_language", null));
	}
}
