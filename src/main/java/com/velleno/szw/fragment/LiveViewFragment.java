package com.velleno.szw.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.AddMoreChannelActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.model.ChannelInfo;
import com.velleno.szw.util.DoubleClickAble;
import com.velleno.szw.util.ToastUtil;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Live view: the channels queued in FList, each showing its live picture. The streams are open
 * while the section shows and are closed when it is hidden or destroyed. + chooses the queue in
 * AddMoreChannelActivity; a channel's snapshot is saved as a JPEG in its device's image folder
 * (FileManagerFragment.getImageDir).
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener
{
	private static final String TAG = "LiveViewFragment";
	private static final int REQUEST_CHANNELS = 1;
	private static final String RET_SNAPSHOT = "com.welteren.gcd10000.RET_SNAPSHOT";
	/** The stream and snapshot quality asked for. */
	private static final String QUALITY = "1";

	private ImageView mLeftBtn, mRightBtn;
	private TextView mTitle;
	private TextView mEmptyTv;
	private LinearLayout mChannelLayout;
	private final List<FrameView> mFrameViews = new ArrayList<FrameView>();
	/** The device of each snapshot request whose reply is awaited, once per request. */
	private final List<String> mSnapshotDids = new ArrayList<String>();

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_live_view, container, false);
		mLeftBtn = (ImageView) view.findViewById(R.id.iv_left_back);
		mRightBtn = (ImageView) view.findViewById(R.id.iv_right_back);
		mTitle = (TextView) view.findViewById(R.id.tv_top_title);
		mEmptyTv = (TextView) view.findViewById(R.id.frag_live_empty);
		mChannelLayout = (LinearLayout) view.findViewById(R.id.frag_live_channels);
		view.findViewById(R.id.ll_right_back).setOnClickListener(this);
		return view;
	}

	@Override
	protected void initData()
	{
		mTitle.setText(R.string.menu_live_view);
		mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
		mRightBtn.setBackgroundResource(R.drawable.top_select_right_selector);
		mLeftBtn.setOnClickListener(this);
		mActivity.registerReceiver(receiver, new IntentFilter(RET_SNAPSHOT));
		if (!isHidden()) {
			startLive();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (hidden) {
			stopLive();
		} else {
			startLive();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		stopLive();
		mActivity.unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v)
	{
		if (DoubleClickAble.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_left_back:
			((MainActivity) mActivity).toggleStatus();
			break;
		case R.id.ll_right_back:
			// the favourite now playing: its channels can be ticked in the chooser
			startActivityForResult(new Intent(mActivity, AddMoreChannelActivity.class).putExtra("favo_name",
					PreferenceManager.getDefaultSharedPreferences(mActivity).getString("favo_name", "NONE")),
					REQUEST_CHANNELS);
			break;
		case R.id.item_live_snapshot:
			final FrameView frameView = (FrameView) v.getTag();
			mSnapshotDids.add(frameView.mDid);
			DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					DevicesManage.getInstance().snapshot(frameView.mDid, String.valueOf(frameView.mChannel), QUALITY);
				}
			});
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHANNELS && resultCode == 200 && data != null) {
			@SuppressWarnings("unchecked")
			List<ChannelInfo> infos = (List<ChannelInfo>) data.getSerializableExtra("channelInfos");
			FList.getInstance().clearLiveViews();
			for (ChannelInfo info : infos) {
				FList.getInstance().addLiveViewData(info);
			}
			if (!isHidden()) {
				startLive();
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String did = intent.getStringExtra("deviceId");
			if (mSnapshotDids.remove(did)) {
				boolean saved = saveSnapshot(mActivity, did, intent.getByteArrayExtra("result"));
				ToastUtil.showToast(mActivity, getString(saved ? R.string.snapshot_saved : R.string.snapshot_failed));
			}
		}
	};

	/** Shows a view for each queued channel and opens their streams. */
	private void startLive()
	{
		stopLive();
		List<ChannelInfo> infos = FList.getInstance().getLiveViews();
		mEmptyTv.setVisibility(infos.isEmpty() ? View.VISIBLE : View.GONE);
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		for (ChannelInfo info : infos) {
			View item = inflater.inflate(R.layout.item_live_view, mChannelLayout, false);
			((TextView) item.findViewById(R.id.item_live_name)).setText(info.getDid() + " " + info.getName());
			FrameView frameView = new FrameView(info.getDid(), info.getChannel(),
					(ImageView) item.findViewById(R.id.item_live_iv), (TextView) item.findViewById(R.id.item_live_size));
			View snapshot = item.findViewById(R.id.item_live_snapshot);
			snapshot.setTag(frameView);
			snapshot.setOnClickListener(this);
			mChannelLayout.addView(item);
			mFrameViews.add(frameView);
		}
		FrameView.openAll(mFrameViews);
	}

	private void stopLive()
	{
		FrameView.closeAll(mFrameViews);
		mFrameViews.clear();
		mChannelLayout.removeAllViews();
	}

	/** Saves a snapshot reply in the device's image folder; false when it is no JPEG or can't be written. */
	private static boolean saveSnapshot(Context context, String did, byte[] jpeg)
	{
		if (jpeg == null || jpeg.length < 2 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
			return false;
		}
		File dir = FileManagerFragment.getImageDir(context, did);
		dir.mkdirs();
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		// two replies in one millisecond each keep their file
		File file = new File(dir, name + ".jpg");
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + ".jpg");
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(jpeg);
			return true;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}

	/** An I420 picture as a bitmap (BT.601 video range). */
	private static Bitmap toBitmap(byte[] yuv, int width, int height)
	{
		int chromaWidth = (width + 1) / 2;
		int uStart = width * height;
		int vStart = uStart + chromaWidth * ((height + 1) / 2);
		if (width <= 0 || height <= 0 || yuv.length < vStart + vStart - uStart) {
			return null;
		}
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = 298 * ((yuv[y * width + x] & 0xFF) - 16) + 128;
				int uv = (y / 2) * chromaWidth + x / 2;
				int d = (yuv[uStart + uv] & 0xFF) - 128;
				int e = (yuv[vStart + uv] & 0xFF) - 128;
				argb[y * width + x] = 0xFF000000 | clamp(c + 409 * e) << 16 | clamp(c - 100 * d - 208 * e) << 8
						| clamp(c + 516 * d);
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value)
	{
		return Math.max(0, Math.min(255, value >> 8));
	}

	/**
	 * Shows the I420 frames of one device channel in an ImageView, with the stream's size. open()
	 * connects, registers for the frames and starts the stream; close() undoes it. Both talk to the
	 * device, so openAll and closeAll run them off the main thread.
	 */
	static class FrameView implements IAVListener
	{
		final String mDid;
		final int mChannel;
		private final ImageView mImageView;
		private final TextView mInfoTv;
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		/** False once the view is left: no more frames are shown. */
		volatile boolean mShowing = true;
		/** A frame waits for the main thread: the next ones are dropped until it is shown. */
		private volatile boolean mPending;
		private volatile int mTime;
		private boolean mOpen;

		FrameView(String did, int channel, ImageView imageView, TextView infoTv)
		{
			mDid = did;
			mChannel = channel;
			mImageView = imageView;
			mInfoTv = infoTv;
		}

		static void openAll(List<? extends FrameView> frameViews)
		{
			final List<FrameView> views = new ArrayList<FrameView>(frameViews);
			// one after the other: two channels of a device must share one connection
			DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					for (FrameView view : views) {
						view.open();
					}
				}
			});
		}

		static void closeAll(List<? extends FrameView> frameViews)
		{
			final List<FrameView> views = new ArrayList<FrameView>(frameViews);
			for (FrameView view : views) {
				view.mShowing = false;
			}
			DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					for (FrameView view : views) {
						view.close();
					}
				}
			});
		}

		synchronized void open()
		{
			// a direct device (p6s---HOST:PORT) needs no P2P connection: its stream calls connect
			if (mShowing && (mDid.startsWith("p6s---") || DevicesManage.connectDevice(mDid) >= 0)) {
				DevicesManage.getInstance().regAVListener(mDid, mChannel, this);
				startStream();
				mOpen = true;
			}
		}

		synchronized void close()
		{
			mShowing = false;
			if (mOpen) {
				mOpen = false;
				stopStream();
				DevicesManage.getInstance().unregAVListener(mDid, mChannel, this);
			}
		}

		void startStream()
		{
			DevicesManage.getInstance().openVideoStream(mDid, String.valueOf(mChannel), QUALITY, null);
		}

		void stopStream()
		{
			DevicesManage.getInstance().closeVideoStream(mDid, String.valueOf(mChannel));
		}

		/** Shows what goes with a frame: here the stream's size. time is the frame's time in seconds. */
		void showInfo(TextView infoTv, int width, int height, int time)
		{
			infoTv.setText(width + "x" + height);
		}

		@Override
		public void updateMoreDataAVInfo(String did, int channel, byte[] data, int dataSize, int frameType,
				int width, int height, int fps, int codecId)
		{
		}

		@Override
		public void updateMoreDataAVInfoDate(String did, int channel, int time, byte positionId)
		{
			mTime = time;
		}

		@Override
		public void updateMoreYUVFrame(String did, int channel, byte[] yuv, final int width, final int height,
				int codeRate, String key)
		{
			if (!mShowing || mPending) {
				return;
			}
			final Bitmap bitmap = toBitmap(yuv, width, height);
			if (bitmap == null) {
				return;
			}
			final int time = mTime;
			mPending = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mPending = false;
					if (mShowing) {
						mImageView.setImageBitmap(bitmap);
						showInfo(mInfoTv, width, height, time);
					}
				}
			});
		}
	}
}
