/*
 * Checks which page the demo centre (menu position 8) loads for a stored language code. pageFor
 * writes local_language into the "P2PViewCam" preferences before starting MainActivity, so the
 * section sees the code when it opens. Nothing loads until the mobile-data question is answered
 * with OK.
 */
package com.velleno.szw.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.velleno.szw.R;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.activity.MainActivityDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DemonstratFragmentTest {

	/** Opens the demo centre with the stored language and agrees to load on mobile data. */
	private static String pageFor(String language) {
		RuntimeEnvironment.getApplication().getSharedPreferences("P2PViewCam", 0).edit()
				.putString("local_language", language).commit();
		MainActivity main = MainActivityDriver.start(null);
		WebView web = (WebView) MainActivityDriver.open(main, 8).getView().findViewById(R.id.activity_webview);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.dialog_net_check_message), shadowOf(ask).getMessage().toString());
		// No URL before OK shows that the load waits on the dialog's answer.
		assertNull(shadowOf(web).getLastLoadedUrl());
		// The driver's click moves the clock past the double-click window before tapping, so the
		// OK is not dropped.
		MainActivityDriver.click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void theDemoCentreLoadsThePageOfTheChosenLanguage() {
		// "UK" gets the /en/ page, and "CN" gets the page with no language path.
		assertEquals("http://demo.example/en/app", pageFor("UK"));
		assertEquals("http://demo.example/app", pageFor("CN"));
		// a language without a page of its own gets the English one
		assertEquals("http://demo.example/en/app", pageFor("JP"));
	}
}
