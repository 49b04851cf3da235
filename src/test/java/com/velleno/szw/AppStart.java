/*
 * Brings up a Camera and an UpdateServer on local ports and points the app at them through system
 * properties and the "update_server" preference. It fills FList with the camera's devices, each
 * named by its DID, then starts MainActivity, and prints and draws what it shows. The looper is
 * drained over several rounds because status answers arrive on the camera's own threads after
 * setup() has returned.
 */
package com.velleno.szw;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.model.DeviceInfo;
import com.welteren.gcd10000.global.FList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.Camera;
import standin.CameraDevice;
import standin.UpdateServer;

/**
 * The README's start command (mvn -B test -Dtest=AppStart): starts the camera and update-server
 * stand-ins on 127.0.0.1, the stand-in's devices in the device list, then the app's launcher
 * screen under Robolectric; prints what the screen shows, draws it to target/first-screen.png,
 * then opens the sliding menu and prints its entries.
 */
@RunWith(HttpsTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Camera camera = Camera.start(0);
		// Version code 1 is the app's own, as AboutActivityTest notes, so the server offers
		// nothing newer and no update dialog covers the first screen.
		UpdateServer updates = new UpdateServer(0, 1, "1.0.2");
		// ppcs.port and the shake host and port all point at the one camera port.
		System.setProperty("ppcs.port", "" + camera.getPort());
		System.setProperty("shake.host", "127.0.0.1");
		System.setProperty("shake.port", "" + camera.getPort());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("update_server", "127.0.0.1:" + updates.getPort()).commit();
		for (CameraDevice device : camera.devices.values()) {
			FList.getInstance().add(new DeviceInfo(device.did, device.did, device.channels, "", ""));
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Thirty rounds of 100 ms give the camera threads about 3 s, and each round runs what they
		// have posted to the main looper.
		for (int i = 0; i < 30; i++) { // the status replies come from the camera's threads
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = main.getWindow().getDecorView();
		System.out.println("== " + main.getClass().getSimpleName() + " shows:");
		print(screen);
		try {
			// The decor view is measured and laid out at exactly 480x800 before draw. A view never
			// laid out has zero size and draws nothing.
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/first-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("== drawn to " + png.getAbsolutePath());
		} catch (Throwable e) {
			System.out.println("== no picture: Robolectric's graphics can't draw here (" + e + ")");
		}
		// toggleStatus opens the sliding menu, whose fragment is found under the tag "MENU" once
		// the looper has run.
		main.toggleStatus();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== its sliding menu:");
		print(main.getSupportFragmentManager().findFragmentByTag("MENU").getView());
		updates.stop();
		camera.stop();
	}

	/**
	 * Depth-first walk that prints every non-empty TextView. An invisible view stops the walk for
	 * its whole subtree, so hidden panels print nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
