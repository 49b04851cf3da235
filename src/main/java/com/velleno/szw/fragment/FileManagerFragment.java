/*
 * Lists the devices whose image folder holds at least one .jpg, each with its image count, and
 * switches to a grid of one device's images when a device is tapped; a tapped image opens the
 * pager at that index. reload() rebuilds everything from the file system each time: the device
 * list, the images of mCurDid, the title, the left button and which view shows. mCurDid is the
 * state shared by the click handlers, the broadcast receiver and reload(), and showDevices() is
 * the one path that clears it and tells MainActivity. initData() uses the views found in
 * initView() and registers the receiver that onDestroyView() unregisters.
 */
package com.velleno.szw.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.szw.MyApplication;
import com.velleno.szw.R;
import com.velleno.szw.activity.ImagePagerActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.util.DimensionConvert;
import com.welteren.gcd10000.global.FList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The files section: the devices that have saved images (getImageDir(context, did), where live
 * view saves its snapshots), and a tapped device's images, newest first; a tapped image opens
 * ImagePagerActivity over all of that device's images.
 */
public class FileManagerFragment extends BaseFragment implements View.OnClickListener
{
	/** Sent by ImagePagerActivity after it deleted a file. */
	private static final String DEL_IMAGE_SUCCESS = "MP4PlayActivity_DEL_VIDEO_SUCCESS";

	private ImageView mLeftBtn;
	private TextView mTitle;
	private TextView mEmptyTv;
	private ListView mDeviceLv;
	private GridView mImageGv;
	private ArrayAdapter<String> mDeviceAdapter;
	private ImageAdapter mImageAdapter;
	/**
	 * Folder names of the devices with at least one image, in the same order as the rows of
	 * mDeviceAdapter, so a tapped row's position indexes this list directly.
	 */
	private List<String> mDids = new ArrayList<String>();
	/**
	 * Paths shown by the grid and handed whole to the pager; reload() assigns a new list each time
	 * rather than refilling this one.
	 */
	private ArrayList<String> mImages = new ArrayList<String>();
	/** The device whose images are shown; null while the device list shows. */
	private String mCurDid;

	/** The folder of a device's saved images (did null: the folder of all devices). */
	public static File getImageDir(Context context, String did)
	{
		// getExternalFilesDir returns null when shared storage is unavailable; the internal files
		// folder is used then, so the base folder can differ from one call to the next.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File images = new File(base, "images");
		return did == null ? images : new File(images, did);
	}

	/** The paths of the device's images, newest first. */
	private static ArrayList<String> getImages(Context context, String did)
	{
		ArrayList<String> paths = new ArrayList<String>();
		// listFiles returns null when the folder does not exist, such as for a device with no
		// snapshot yet, or can't be read; the result is then an empty list.
		File[] files = getImageDir(context, did).listFiles();
		if (files != null) {
			for (File file : files) {
				// Only regular files ending in .jpg, in any letter case, count; subfolders and
				// other files are skipped.
				if (file.isFile() && file.getName().toLowerCase().endsWith(".jpg")) {
					paths.add(file.getPath());
				}
			}
		}
		// Snapshot names start with a yyyyMMdd_HHmmss_SSS stamp, so a later stamp compares greater
		// and comes first; a suffixed name_1.jpg sorts ahead of name.jpg because '_' is greater
		// than '.'.
		Collections.sort(paths, Collections.reverseOrder());
		return paths;
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_file_manager, container, false);
		mLeftBtn = (ImageView) view.findViewById(R.id.iv_left_back);
		mTitle = (TextView) view.findViewById(R.id.tv_top_title);
		mEmptyTv = (TextView) view.findViewById(R.id.frag_file_empty);
		mDeviceLv = (ListView) view.findViewById(R.id.frag_file_device_lv);
		mImageGv = (GridView) view.findViewById(R.id.frag_file_image_gv);
		return view;
	}

	@Override
	protected void initData()
	{
		mLeftBtn.setOnClickListener(this);
		mDeviceAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1);
		mDeviceLv.setAdapter(mDeviceAdapter);
		mDeviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCurDid = mDids.get(position);
				// MainActivity is told first so its back key leads to the device list; reload()
				// then fills mImages for this device and swaps the list for the grid.
				setImageByDevice(true);
				reload();
			}
		});
		mImageAdapter = new ImageAdapter();
		mImageGv.setAdapter(mImageAdapter);
		mImageGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mActivity, ImagePagerActivity.class);
				// The whole list goes to the pager with the tapped index, so it can page through
				// every image of the device.
				intent.putStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGE_URLS, mImages);
				intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, position);
				startActivity(intent);
			}
		});
		// A deletion in the pager triggers a reload, which drops the file and may leave the
		// device; MainActivity's close action returns to the device list.
		IntentFilter filter = new IntentFilter();
		filter.addAction(DEL_IMAGE_SUCCESS);
		filter.addAction(MainActivity.SET_IMAGE_BY_DEVICE_CLOSE);
		mActivity.registerReceiver(receiver, filter);
		reload();
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Leaving the section resets it to the device list, so it never reopens inside a device;
		// showing it again rereads the folders, which may hold new snapshots.
		if (hidden) {
			showDevices();
		} else {
			reload();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		mActivity.unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v)
	{
		// Inside a device the left button acts as back; at the device list it goes to
		// MainActivity.toggleStatus().
		if (mCurDid != null) {
			showDevices();
		} else {
			((MainActivity) mActivity).toggleStatus();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MainActivity.SET_IMAGE_BY_DEVICE_CLOSE.equals(intent.getAction())) {
				showDevices();
			} else {
				reload();
			}
		}
	};

	/** Tells MainActivity whether its back key should close the images of one device. */
	private void setImageByDevice(boolean isImageTrue)
	{
		Intent intent = new Intent(MainActivity.SET_IMAGE_BY_DEVICE_TRUE);
		intent.putExtra("isImageTrue", isImageTrue);
		MyApplication.app.sendBroadcast(intent);
	}

	private void showDevices()
	{
		// MainActivity is told only when a device is actually left, so calls made at the device
		// list send no broadcast.
		if (mCurDid != null) {
			mCurDid = null;
			setImageByDevice(false);
		}
		reload();
	}

	private void reload()
	{
		mDids.clear();
		List<String> labels = new ArrayList<String>();
		// Each subfolder of the image folder is one device; sorting by name keeps the order
		// stable, and a device is listed only while a full getImages scan finds at least one
		// image.
		String[] dirs = getImageDir(mActivity, null).list();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (String did : dirs) {
				int count = getImages(mActivity, did).size();
				if (count > 0) {
					mDids.add(did);
					labels.add(getDeviceName(did) + " (" + count + ")");
				}
			}
		}
		// showDevices() clears mCurDid before it reloads, so this branch runs at most once per
		// reload.
		if (mCurDid != null && !mDids.contains(mCurDid)) {
			// the last image of the device was deleted
			showDevices();
			return;
		}
		mDeviceAdapter.clear();
		mDeviceAdapter.addAll(labels);
		// The grid is empty while the device list shows.
		mImages = mCurDid == null ? new ArrayList<String>() : getImages(mActivity, mCurDid);
		mImageAdapter.notifyDataSetChanged();
		mLeftBtn.setBackgroundResource(mCurDid == null ? R.drawable.top_menu_left_selector : R.drawable.top_back_left_selector);
		mTitle.setText(mCurDid == null ? getString(R.string.menu_file) : getDeviceName(mCurDid));
		// The empty hint depends only on whether any device has images, not on which view shows.
		mEmptyTv.setVisibility(mDids.isEmpty() ? View.VISIBLE : View.GONE);
		mDeviceLv.setVisibility(mCurDid == null ? View.VISIBLE : View.GONE);
		mImageGv.setVisibility(mCurDid == null ? View.GONE : View.VISIBLE);
	}

	private static String getDeviceName(String did)
	{
		DeviceInfo info = FList.getInstance().getDeviceInfoById(did);
		// Falls back to the folder name when FList knows no device with that id or its nickname is
		// null or empty.
		return info == null || info.getNickName() == null || info.getNickName().length() == 0 ? did : info.getNickName();
	}

	private class ImageAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mImages.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each cell is 100 dp tall in pixels; decodeImage doubles the sample while both halved
			// sides stay at or above size, e.g. a 1920x1080 file for a 200 px cell gives sample 4,
			// decoded at 480x270.
			int size = DimensionConvert.dip2px(mActivity, 100);
			// A recycled cell keeps its layout and scale type; only its bitmap is replaced.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(mActivity);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			imageView.setImageBitmap(ImageDetailFragment.decodeImage(mImages.get(position), size, size));
			return imageView;
		}
	}
}
