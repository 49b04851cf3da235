/*
 * Tests live view against a Camera server holding one device of two channels, the same server's
 * direct device, and the SDK's stream table. queue() opens section 2, taps + and hands a
 * "channelInfos" result straight to MainActivity without building the chooser, returning the
 * container of live items. awaitChangingPicture waits for a picture of a given size, then for the
 * frame index drawn into it to change, which shows frames keep arriving. tearDown switches to
 * section 1 so live view closes its streams, then closeDevice waits for the SDK to drop the DID
 * before disconnecting and stopping the server.
 */
package com.velleno.szw.fragment;

import static com.velleno.szw.activity.MainActivityDriver.await;
import static com.velleno.szw.activity.MainActivityDriver.click;
import static com.velleno.szw.activity.MainActivityDriver.idle;
import static com.velleno.szw.activity.MainActivityDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.AddMoreChannelActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.activity.MainActivityDriver;
import com.velleno.szw.model.ChannelInfo;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.Camera;
import standin.CameraDevice;

/** Live view against the camera stand-in, with a device of two channels. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewFragmentTest {
	/**
	 * Registered on the server with two channels in setUp.
	 */
	static final String DID = "BZWYZN-000004-TWOCH";
	Camera mCamera;
	/**
	 * tearDown passes it to open(), so every test assigns it.
	 */
	MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		mCamera = Camera.start(0);
		mCamera.add(new CameraDevice(DID, 2));
		System.setProperty("ppcs.port", String.valueOf(mCamera.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		// Leaving live view is what closes its streams, which closeDevice then waits for.
		open(mMain, 1);
		DevicesManage.getInstance().disconnectDevice(mCamera.direct.did());
		closeDevice(mCamera);
	}

	static ViewGroup queueBothChannels(MainActivity main) {
		return queue(main, new ChannelInfo(DID, 0, true, "Channel 1"), new ChannelInfo(DID, 1, true, "Channel 2"));
	}

	/** Waits until the SDK has no stream of the device left (leaving its section closes them), then ends it all. */
	static void closeDevice(Camera camera) throws Exception {
		await(30, new Callable<Boolean>() {
			public Boolean call() {
				// The SDK keeps its read streams keyed by DID; the key's absence means no stream
				// of the device is left.
				return !P2PNewDev.getInstance().m_fifoReadStream.containsKey(DID);
			}
		});
		DevicesManage.getInstance().disconnectDevice(DID);
		camera.stop();
	}

	/** The frame index that a shown picture of the camera tells, in its top row of blocks. */
	static int frameIndex(ImageView view) {
		// Reads six 16-pixel blocks across row 8, sampling each block's centre at x = 16b + 8 (8,
		// 24 … 88).
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int index = 0;
		for (int b = 0; b < 6; b++) {
			// The low byte of the ARGB pixel is its blue value; each block brighter than 128 sets
			// bit b, so bright blocks 0 and 2 give 1 + 4 = 5, and six blocks give at most 63.
			index |= (bitmap.getPixel(16 * b + 8, 8) & 0xFF) > 128 ? 1 << b : 0;
		}
		return index;
	}

	/** Waits until the view shows a picture of the given size that then changes. */
	static void awaitChangingPicture(final ImageView view, final TextView info, final String size) throws Exception {
		await(30, new Callable<Boolean>() {
			public Boolean call() {
				// The size label ends with the picture's size, for example "160x120".
				return view.getDrawable() != null && info.getText().toString().endsWith(size);
			}
		});
		final int first = frameIndex(view);
		await(30, new Callable<Boolean>() {
			public Boolean call() {
				// A different index than the first picture means a newer frame was drawn.
				return frameIndex(view) != first;
			}
		});
	}

	/** Opens live view and queues the channels through + and the chooser's result. */
	static ViewGroup queue(MainActivity main, ChannelInfo... channels) {
		View live = open(main, 2).getView();
		// The empty view must still show, so queue() only works on a live view with nothing
		// queued.
		assertTrue(live.findViewById(R.id.frag_live_empty).isShown());
		click(live.findViewById(R.id.ll_right_back));
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AddMoreChannelActivity.class.getName(), chooser.intent.getComponent().getClassName());
		ArrayList<ChannelInfo> chosen = new ArrayList<ChannelInfo>(Arrays.asList(channels));
		// Uses result code 200 and the list under "channelInfos", the same result the Favourites
		// tests receive from the real chooser.
		shadowOf(main).receiveResult(chooser.intent, 200, new Intent().putExtra("channelInfos", (Serializable) chosen));
		idle();
		// Each queued channel becomes one child of this container, in the order given.
		return (ViewGroup) live.findViewById(R.id.frag_live_channels);
	}

	@Test
	public void queuedChannelsStreamWhileShownAndCloseWhenLeft() throws Exception {
		MainActivity main = mMain = MainActivityDriver.start(null);
		final ViewGroup channels = queueBothChannels(main);
		assertEquals(2, channels.getChildCount());
		// The name label joins the DID and the channel's name.
		assertEquals(DID + " Channel 2", ((TextView) channels.getChildAt(1).findViewById(R.id.item_live_name)).getText().toString());
		for (int i = 0; i < 2; i++) {
			View item = channels.getChildAt(i);
			awaitChangingPicture((ImageView) item.findViewById(R.id.item_live_iv),
					(TextView) item.findViewById(R.id.item_live_size), "160x120");
		}
		// Both channels hold their own stream on the server.
		assertEquals(2, mCamera.openStreams());

		open(main, 1);
		await(30, new Callable<Boolean>() {
			public Boolean call() {
				return mCamera.openStreams() == 0;
			}
		});
		// Leaving live view also empties its container.
		assertEquals(0, channels.getChildCount());
		// back in live view, the queue streams again
		open(main, 2);
		// The queue is kept, so coming back rebuilds both items and reopens both streams.
		assertEquals(2, channels.getChildCount());
		await(30, new Callable<Boolean>() {
			public Boolean call() {
				return mCamera.openStreams() == 2;
			}
		});
	}

	@Test
	public void aDirectDeviceStreamsBesideAP2PDevice() throws Exception {
		MainActivity main = mMain = MainActivityDriver.start(null);
		ViewGroup channels = queue(main, new ChannelInfo(DID, 0, true, "Channel 1"),
				new ChannelInfo(mCamera.direct.did(), 0, true, "Channel 1"));
		for (int i = 0; i < 2; i++) {
			View item = channels.getChildAt(i);
			awaitChangingPicture((ImageView) item.findViewById(R.id.item_live_iv),
					(TextView) item.findViewById(R.id.item_live_size), "160x120");
		}
		assertEquals(2, mCamera.openStreams());
	}

	@Test
	public void twoQuickSnapshotsOfOneDeviceAreSavedAsJpegsUnderItAndListedInFiles() throws Exception {
		MainActivity main = mMain = MainActivityDriver.start(null);
		final ViewGroup channels = queueBothChannels(main);
		// Waits until the second channel shows a picture before taking both snapshots.
		await(30, new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) channels.getChildAt(1).findViewById(R.id.item_live_iv)).getDrawable() != null;
			}
		});
		final File dir = FileManagerFragment.getImageDir(main, DID);
		click(channels.getChildAt(0).findViewById(R.id.item_live_snapshot));
		// Taken back to back, so both saves run close together.
		click(channels.getChildAt(1).findViewById(R.id.item_live_snapshot));
		await(30, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == 2;
			}
		});
		// Two separate files show the second snapshot did not overwrite the first.
		assertEquals(2, dir.list().length);
		// The saved JPEG is as wide as the 160-pixel stream.
		assertEquals(160, ImageIO.read(dir.listFiles()[0]).getWidth());
		assertEquals(main.getString(R.string.snapshot_saved), ShadowToast.getTextOfLatestToast());
		AdapterView<?> devices = (AdapterView<?>) open(main, 5).getView().findViewById(R.id.frag_file_device_lv);
		// The files section counts the two snapshots under the device's label.
		assertEquals(DID + " (2)", devices.getItemAtPosition(0));
	}
}
