/*
 * Builds a PlayBackView, a FrameView whose stream calls start and close the device's playback,
 * from the alarm data AlarmDidActivity leaves in statics, and opens and closes it through
 * FrameView.openAll and closeAll like a live stream. start() consumes isPush, so each alarm plays
 * once; close() hides the player and shows the hint. Pause sends the pause state both to the local
 * decoder and, off the main thread, to the device.
 */
package com.velleno.szw.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.activity.AlarmDidActivity;
import com.velleno.szw.activity.MainActivity;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Playback: opened after an alarm (AlarmDidActivity.isPush), it plays that device channel from the
 * alarm's time (AlarmDidActivity's statics), with pause/resume and close; otherwise it shows that
 * playback starts from an alarm. The playback is closed when the section is hidden or destroyed.
 */
public class PlayBackFragment extends BaseFragment implements View.OnClickListener
{
	/** All kinds of recording. */
	private static final String RECORD_TYPE = "0";

	private ImageView mLeftBtn;
	private TextView mTitle;
	private TextView mHintTv;
	private View mPlayLayout;
	private TextView mNameTv;
	private ImageView mImageView;
	private TextView mTimeTv;
	private Button mPauseBtn;
	/**
	 * Set only while a playback is open; close() clears it.
	 */
	private PlayBackView mPlayer;
	private boolean mPaused;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_playback, container, false);
		mLeftBtn = (ImageView) view.findViewById(R.id.iv_left_back);
		mTitle = (TextView) view.findViewById(R.id.tv_top_title);
		mHintTv = (TextView) view.findViewById(R.id.frag_playback_hint);
		mPlayLayout = view.findViewById(R.id.frag_playback_layout);
		mNameTv = (TextView) view.findViewById(R.id.frag_playback_name);
		mImageView = (ImageView) view.findViewById(R.id.frag_playback_iv);
		mTimeTv = (TextView) view.findViewById(R.id.frag_playback_time);
		mPauseBtn = (Button) view.findViewById(R.id.frag_playback_pause);
		view.findViewById(R.id.frag_playback_close).setOnClickListener(this);
		return view;
	}

	@Override
	protected void initData()
	{
		mTitle.setText(R.string.playback);
		mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
		mLeftBtn.setOnClickListener(this);
		mPauseBtn.setOnClickListener(this);
		if (!isHidden()) {
			start();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Hiding closes the playback; showing again starts one only if a new alarm arrived, since
		// start() consumes isPush.
		if (hidden) {
			close();
		} else {
			start();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		close();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.iv_left_back:
			((MainActivity) mActivity).toggleStatus();
			break;
		case R.id.frag_playback_pause:
			mPaused = !mPaused;
			// did and paused are copied into finals for use on the pool thread.
			final String did = mPlayer.mDid;
			final boolean paused = mPaused;
			// the decoder holds back the frames it has, the camera stops sending
			DevicesManage.getInstance().myPlaybackPause(did, paused);
			// The device request runs off the main thread; the local pause call above takes effect
			// at once.
			DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					DevicesManage.getInstance().playbackPause(did, String.valueOf(paused));
				}
			});
			// The label names what the next tap will do.
			mPauseBtn.setText(mPaused ? R.string.resume : R.string.pause);
			break;
		case R.id.frag_playback_close:
			close();
			break;
		}
	}

	/** Plays the alarm's device channel from its time, once per alarm; else shows the hint. */
	private void start()
	{
		// Closing first keeps at most one playback open.
		close();
		if (!AlarmDidActivity.isPush) {
			return;
		}
		// Clearing the flag makes each alarm play once; a later start() without a new alarm only
		// shows the hint.
		AlarmDidActivity.isPush = false;
		Calendar calendar = Calendar.getInstance();
		// Calendar months count from 0, hence month - 1, e.g. 3 becomes index 2; milliseconds keep
		// the current value.
		calendar.set(AlarmDidActivity.year, AlarmDidActivity.month - 1, AlarmDidActivity.day,
				AlarmDidActivity.hour, AlarmDidActivity.minute, AlarmDidActivity.sec);
		mPlayer = new PlayBackView(AlarmDidActivity.did, AlarmDidActivity.channel, calendar.getTime());
		// Channels are shown counting from 1: channel 0 appears as 1.
		mNameTv.setText(AlarmDidActivity.did + " " + getString(R.string.channel) + " " + (AlarmDidActivity.channel + 1));
		mTimeTv.setText(format(calendar.getTime()));
		// Clears the last frame of any earlier playback.
		mImageView.setImageDrawable(null);
		mPaused = false;
		mPauseBtn.setText(R.string.pause);
		mHintTv.setVisibility(View.GONE);
		mPlayLayout.setVisibility(View.VISIBLE);
		// Opened off the main thread like a live stream: connect, register for frames, then
		// startStream(), which PlayBackView overrides to start playback.
		LiveViewFragment.FrameView.openAll(Collections.singletonList(mPlayer));
	}

	private void close()
	{
		if (mPlayer != null) {
			LiveViewFragment.FrameView.closeAll(Collections.singletonList(mPlayer));
			mPlayer = null;
		}
		// The hint shows whenever no playback is open.
		mHintTv.setVisibility(View.VISIBLE);
		mPlayLayout.setVisibility(View.GONE);
	}

	private static String format(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	/** The recording of a device channel from a time, shown as live view shows a stream. */
	private class PlayBackView extends LiveViewFragment.FrameView
	{
		private final String mStartTime;
		private final String mEndTime;

		PlayBackView(String did, int channel, Date start)
		{
			// The fragment's image view and time field receive the frames and info, so the time
			// field switches from the start time to each frame's time.
			super(did, channel, mImageView, mTimeTv);
			mStartTime = format(start);
			Calendar end = Calendar.getInstance();
			end.setTime(start);
			// The window runs from the alarm time to the end of that same day, e.g. 14:05:00 to
			// 23:59:59.
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);
			mEndTime = format(end.getTime());
		}

		@Override
		void startStream()
		{
			DevicesManage.getInstance().playbackStart(mDid, String.valueOf(mChannel), RECORD_TYPE, mStartTime, mEndTime, mChannel);
		}

		@Override
		void stopStream()
		{
			// The decoder is unpaused before closing, so a paused playback leaves nothing held
			// back.
			DevicesManage.getInstance().myPlaybackPause(mDid, false);
			DevicesManage.getInstance().playbackClose(mDid, mChannel);
		}

		@Override
		void showInfo(TextView infoTv, int width, int height, int time)
		{
			// time is in seconds, widened to long milliseconds: 60 becomes 60000, formatted in
			// local time.
			infoTv.setText(format(new Date(time * 1000L)) + "  " + width + "x" + height);
		}
	}
}
