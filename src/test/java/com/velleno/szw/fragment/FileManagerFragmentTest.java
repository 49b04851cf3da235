/*
 * Checks the files section from disk to viewer: JPEG files written under
 * FileManagerFragment.getImageDir for one DID make that device appear as "DID (count)", tapping it
 * shows a grid of its images, and tapping an image starts ImagePagerActivity with the list of
 * paths and the start index. The test then drives the viewer through paging, sharing and deletion.
 * After each deletion it checks the disk, the pager's indicator and count, the grid and the device
 * label together, ending at the empty device list.
 */
package com.velleno.szw.fragment;

import static com.velleno.szw.activity.MainActivityDriver.click;
import static com.velleno.szw.activity.MainActivityDriver.idle;
import static com.velleno.szw.activity.MainActivityDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.ImagePagerActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.activity.MainActivityDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FileManagerFragmentTest {
	/**
	 * Images are written under this DID's directory, and the device row is labelled with it.
	 */
	private static final String DID = "BZWYZN-000001-ABCDE";

	/**
	 * Taps delete, confirms with the positive button, then idles so the lists update before the
	 * next assertion.
	 */
	private static void deleteAndConfirm(ImagePagerActivity pager) {
		click(pager.findViewById(R.id.ll_del_photo));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void devicesWithImagesOpenTheViewerWhichPagesSharesAndDeletes() throws Exception {
		File dir = FileManagerFragment.getImageDir(RuntimeEnvironment.getApplication(), DID);
		dir.mkdirs();
		for (int i = 1; i <= 3; i++) {
			// Three small JPEG files whose names end in 1, 2 and 3.
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "2024010" + i + ".jpg"));
		}
		MainActivity main = MainActivityDriver.start(null);
		// Section 5 is the files section.
		Fragment files = open(main, 5);
		AdapterView<?> devices = (AdapterView<?>) files.getView().findViewById(R.id.frag_file_device_lv);
		AdapterView<?> images = (AdapterView<?>) files.getView().findViewById(R.id.frag_file_image_gv);
		assertEquals(1, devices.getCount());
		// The label is the DID followed by its image count.
		assertEquals(DID + " (3)", devices.getItemAtPosition(0));

		devices.performItemClick(null, 0, 0);
		idle();
		assertEquals(3, images.getCount());
		assertTrue(images.isShown());
		// MainActivity's back key now closes the device's images, and the section stays
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(files.isVisible());
		assertTrue(devices.isShown());
		// Opens the device again, since the back key returned to the device list.
		devices.performItemClick(null, 0, 0);
		idle();

		images.performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// a copy: the viewer gets the same list here, not a parcelled one
		ArrayList<String> paths = new ArrayList<String>(intent.getStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGE_URLS));
		// The file whose name ends in 3 comes first in the viewer's list.
		assertEquals(new File(dir, "20240103.jpg").getPath(), paths.get(0));
		assertEquals(0, intent.getIntExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, -1));

		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		// Idles so the pager lays out its first page before it is read.
		idle();
		TextView indicator = (TextView) pager.findViewById(R.id.indicator);
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals("1/3", indicator.getText().toString());
		ImageView page = (ImageView) viewPager.getChildAt(0).findViewById(R.id.image);
		// A drawable on the first page shows the JPEG was decoded.
		assertNotNull(page.getDrawable());

		viewPager.setCurrentItem(1);
		idle();
		assertEquals("2/3", indicator.getText().toString());
		click(pager.findViewById(R.id.ll_share_photo));
		Intent chooser = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share is wrapped in a chooser; the inner intent carries the second image as a file
		// Uri.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", share.getType());
		assertEquals(Uri.fromFile(new File(paths.get(1))), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// delete the middle page: the next image takes its place
		click(pager.findViewById(R.id.ll_del_photo));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancelling leaves the file on disk.
		assertTrue(new File(paths.get(1)).exists());
		deleteAndConfirm(pager);
		assertFalse(new File(paths.get(1)).exists());
		// Deleting the middle of three moves the third image to index 1, so the indicator reads
		// 2/2.
		assertEquals("2/2", indicator.getText().toString());
		assertEquals(2, viewPager.getAdapter().getCount());
		assertEquals(2, images.getCount());
		// The grid and the device label drop to two along with the pager.
		assertEquals(DID + " (2)", devices.getItemAtPosition(0));

		// delete the last page: the one before shows
		deleteAndConfirm(pager);
		assertFalse(new File(paths.get(2)).exists());
		assertEquals("1/1", indicator.getText().toString());
		// Deleting the last page moves back to index 0.
		assertEquals(0, viewPager.getCurrentItem());

		// the last image closes the viewer, and the files section is back at its empty device list
		deleteAndConfirm(pager);
		assertTrue(pager.isFinishing());
		assertEquals(0, dir.list().length);
		assertTrue(devices.isShown());
		assertEquals(0, devices.getCount());
		// Deleting the only image left finishes the viewer and empties the directory, so the files
		// section shows its empty view.
		assertTrue(files.getView().findViewById(R.id.frag_file_empty).isShown());
	}
}
