/*
 * Exercises DevicesManage's media paths against one connected DID: live video, recovery from a
 * lost frame, live audio decoding, talk, snapshot, remote record listing and playback with pause
 * and seek, local recording and playback, and file download. setUp starts a Camera and publishes
 * its port. It then builds SdkCalls, which becomes the setting listener and queues every reply,
 * connects, and registers Viewer on channel 0. tearDown closes the stream and playback,
 * unregisters, disconnects, and only then stops the camera. Viewer turns each decoded frame into
 * an int[] record on a queue, and tests poll it with timeouts while awaiting command replies by
 * name on SdkCalls. media() reaches a camera session to inject frame loss or count talk bytes.
 */
package com.welteren.gcd10000.core.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.welteren.core.AdpcmCodec;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.SdkCalls;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import standin.Camera;
import standin.Frames;
import standin.Media;

/**
 * Drives the SDK's media side as the app does: DevicesManage with a listener and IAVListeners,
 * against the camera stand-in over the PPCS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PNewDevMediaTest {
	private static final String DID = "BZWYZN-000001-ABCDE";
	/**
	 * Both the playbackStart and playbackSeek calls format times in this pattern; format takes
	 * milliseconds, so callers multiply their seconds by 1000.
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * DevicesManage is a singleton shared by every test in the JVM, so tearDown has to undo what
	 * each test opened.
	 */
	private final DevicesManage mManager = DevicesManage.getInstance();
	private final Viewer mViewer = new Viewer();
	private SdkCalls mCalls;
	private Camera mCamera;

	@Before
	public void setUp() throws Exception {
		mCamera = Camera.start(0);
		System.setProperty("ppcs.port", String.valueOf(mCamera.getPort()));
		mCalls = new SdkCalls(ISettingListener.class);
		// connectDevice returns 0 on success, and the Viewer is registered only after the
		// connection exists.
		assertEquals(0, DevicesManage.connectDevice(DID));
		mManager.regAVListener(DID, 0, mViewer);
	}

	@After
	public void tearDown() throws Exception {
		// Every close runs in every test, including for streams a test never opened; the camera is
		// stopped last, after the SDK has let go of the DID.
		mManager.closeVideoStream(DID, "0");
		mManager.playbackClose(DID, 0);
		mManager.unregAVListener(DID, 0, mViewer);
		mManager.disconnectDevice(DID);
		mCamera.stop();
	}

	@Test
	public void liveVideoReachesTheListenerUntilClosed() throws Exception {
		mManager.openVideoStream(DID, "0", "1", null);
		int[] first = mViewer.next();
		// The first frame must have index 0 at the camera's size; the time, position and hash
		// fields are not checked here.
		assertArrayEquals(new int[] { 0, Frames.WIDTH, Frames.HEIGHT }, Arrays.copyOf(first, 3));
		int[] second = mViewer.next();
		assertEquals(1, second[0]);
		// Field 5 is the luma hash, so two consecutive frames must differ in picture content, not
		// only in index.
		assertNotEquals(first[5], second[5]);
		assertEquals(1, mCamera.openStreams());
		mManager.closeVideoStream(DID, "0");
		// assertQuiet drains frames still in flight; only after that must the camera report no
		// open stream.
		mViewer.assertQuiet();
		assertEquals(0, mCamera.openStreams());
	}

	@Test
	public void aFrameThatFailsToDecodeIsSkippedToTheNextIFrame() throws Exception {
		mManager.openVideoStream(DID, "0", "1", null);
		mViewer.next();
		media().lose(5, true);
		// With frame 5 dropped, the decoder must go straight from frame 4 to frame 0, the start of
		// the next group, without showing anything in between.
		assertTrue(mViewer.pair(4, 0));
	}

	@Test
	public void liveAudioIsDecodedToTheAudioTrack() throws Exception {
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// The listener is called on whichever thread writes the AudioTrack, so both the writer and
		// the test lock pcm.
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				synchronized (pcm) {
					pcm.write(data, 0, data.length);
				}
			}
		});
		mManager.openVideoStream(DID, "0", "1", null);
		mManager.openAudioStream(DID, "0");
		mManager.openAudioDecode(DID);
		long end = System.currentTimeMillis() + 15000;
		// G.711 µ-law decodes each byte to a 16-bit sample, so two times AUDIO_BYTES of PCM is one
		// decoded audio frame; the loop waits up to 15 s for it.
		while (pcm.size() < 2 * Frames.AUDIO_BYTES && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		mManager.closeAudioDecode(DID);
		mManager.closeAudioStream(DID, "0");
		byte[] written;
		synchronized (pcm) {
			// copyOf pads with zeros if less arrived, so a short capture fails the comparison
			// below instead of throwing.
			written = Arrays.copyOf(pcm.toByteArray(), 2 * Frames.AUDIO_BYTES);
		}
		byte[] decoded = new byte[2 * Frames.AUDIO_BYTES];
		boolean found = false;
		// Which audio frame was played first is not known, so frame indices 1 to 1999 are each
		// decoded with a fresh one-element state array. Any decode that equals the captured PCM
		// proves the tone passed through.
		for (int i = 1; i < 2000 && !found; i++) {
			AdpcmCodec.G711U_AudioDecode(decoded, new int[1], Frames.audio(i), Frames.AUDIO_BYTES);
			found = Arrays.equals(decoded, written);
		}
		assertTrue("the camera's tone, decoded", found);
	}

	@Test
	public void talkAudioReachesTheCamera() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					// Every read fills the whole request with the pattern i*37 and returns size,
					// so the recorder never runs dry.
					data[offset + i] = (byte) (i * 37);
				}
				return size;
			}
		});
		mManager.startTalk(DID);
		assertEquals("ok", mCalls.await("startTalk")[1]);
		mManager.speak(DID, "start");
		long end = System.currentTimeMillis() + 15000;
		// Waits up to 15 s until the session has counted at least 1000 talk bytes.
		while (media().talkBytes() < 1000 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		mManager.speak(DID, "stop");
		mManager.stopTalk(DID);
		// The stopTalk reply is awaited before the final count, so talk has ended when it is read.
		mCalls.await("stopTalk");
		assertTrue("talk bytes " + media().talkBytes(), media().talkBytes() >= 1000);
	}

	@Test
	public void snapshotIsAJpegOfThePicture() throws Exception {
		mManager.snapshot(DID, "0", "1");
		// Argument 1 of retSnapshot is the JPEG, already copied by SdkCalls.
		byte[] jpeg = (byte[]) mCalls.await("retSnapshot")[1];
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The size is compared as one "WxH" string so a mismatch shows both numbers.
		assertEquals(Frames.WIDTH + "x" + Frames.HEIGHT, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Test
	public void recordingsPlayBackPauseAndSeek() throws Exception {
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is 0-based, hence +1; May gives "5".
		mManager.getRecordinfoByMonth(DID, "0", "0", "" + now.get(Calendar.YEAR), "" + (now.get(Calendar.MONTH) + 1));
		JSONArray days = new JSONObject((String) mCalls.await("retGetRecordInfoByMonth")[1]).getJSONArray("list");
		// The list of days with records must end with today.
		assertEquals(now.get(Calendar.DAY_OF_MONTH), days.getInt(days.length() - 1));
		mManager.getRecordInfoByDay(DID, "0", "0", "" + now.get(Calendar.YEAR),
				"" + (now.get(Calendar.MONTH) + 1), "" + now.get(Calendar.DAY_OF_MONTH));
		JSONArray list = new JSONObject((String) mCalls.await("retGetRecordinfoByDay")[1]).getJSONArray("list");
		// The camera lists one record per hour from midnight through the current hour, so at 14:xx
		// there are 15 entries, the first starting at 00:00:00.
		assertEquals(now.get(Calendar.HOUR_OF_DAY) + 1, list.length());
		assertTrue(list.getJSONObject(0).getString("start_time").endsWith(" 00:00:00"));

		// Start is one hour ago in epoch seconds; frame field 3 must then fall within the first 5
		// s after it.
		long start = now.getTimeInMillis() / 1000 - 3600;
		playback(start);
		int[] frame = mViewer.next();
		assertTrue(frame[3] >= start && frame[3] < start + 5);
		// Pause and resume take the strings "true" and "false"; no frame may come while paused,
		// and one must come after resuming.
		mManager.playbackPause(DID, "true");
		mViewer.assertQuiet();
		mManager.playbackPause(DID, "false");
		mViewer.next();
		mManager.playbackSeek(DID, TIME.format((start + 1800) * 1000));
		long end = System.currentTimeMillis() + 15000;
		// Frames still carrying position 1 from before the seek are skipped for up to 15 s. The
		// first other frame must have position 2 and a time within 5 s of start+1800.
		do {
			frame = mViewer.next();
		} while (frame[4] == 1 && System.currentTimeMillis() < end);
		assertEquals(2, frame[4]);
		assertTrue(frame[3] >= start + 1800 && frame[3] < start + 1805);
	}

	@Test
	public void aLostPlaybackFrameIsSkippedToTheNextIFrame() throws Exception {
		// Playback starts ten minutes back so there is recorded video to play.
		playback(System.currentTimeMillis() / 1000 - 600);
		mViewer.next();
		media().lose(5, false);
		assertTrue(mViewer.pair(4, 0));
	}

	@Test
	public void recordedLiveVideoPlaysBackLocally() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "record.h264");
		mManager.openVideoStream(DID, "0", "1", null);
		mViewer.next();
		// Recording runs until a frame time reaches now+3 s, so the file holds a few seconds.
		long recorded = System.currentTimeMillis() / 1000 + 3;
		mManager.startRecord(DID, 0, file.getPath());
		while (mViewer.next()[3] < recorded) {
			// a frame of that second shows the 2 s of frames before it went into the record
		}
		mManager.stopRecord(DID);
		// Waits up to 5 s for isRecording to clear, so the file is complete before the stream
		// closes and the file is read.
		for (int i = 0; i < 100 && P2PNewDev.getInstance().isRecording; i++) {
			Thread.sleep(50);
		}
		mManager.closeVideoStream(DID, "0");
		byte[] data = Files.readAllBytes(file.toPath());
		// The record starts with the 19-byte LOCAL_FILE_HEAD.
		assertArrayEquals(ConstantsCore.LOCAL_FILE_HEAD, Arrays.copyOf(data, 19));
		assertTrue(mManager.getLocalPlayTotolTime(DID, file.getPath()) >= 1);

		Viewer local = new Viewer();
		// Local playback has its own listener registry, so a second Viewer keeps its frames apart
		// from the live ones.
		mManager.regAVListenerPlayBack(DID, 0, local);
		mManager.startLocalPalyBack(DID, file.getPath());
		local.next();
		mManager.setLocalPause(DID, true);
		Thread.sleep(1000); // the file is read ahead while the picture stands
		mManager.stopLocalPalyBack(DID);
		// Stopping a paused playback must still send the finish callback.
		mCalls.await("retLocalPlaybackFinish");
		// Up to 5 s for isLocalPlaying to return 0, so the second start does not overlap the
		// first.
		for (int i = 0; i < 100 && mManager.isLocalPlaying(DID) != 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, mManager.isLocalPlaying(DID));

		mManager.startLocalPalyBack(DID, file.getPath());
		// Fields 1 and 2 of the replayed frame are its width and height, which must match the live
		// video's.
		assertArrayEquals(new int[] { Frames.WIDTH, Frames.HEIGHT }, Arrays.copyOfRange(local.next(), 1, 3));
		// This time playback runs to the end of the file and reports that it finished.
		mCalls.await("retLocalPlaybackFinish");
		mManager.unregAVListenerPlayBack(DID, 0, local);
	}

	@Test
	public void aRecordFileThatCannotBeOpenedLeavesLiveVideoRunning() throws Exception {
		mManager.openVideoStream(DID, "0", "1", null);
		mViewer.next();
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		// The folder does not exist, so the record file cannot be created. The test passes if
		// frames keep arriving for 2 more seconds; a stalled stream makes next() fail after 15 s.
		mManager.startRecord(DID, 0, new File(cache, "no-such-folder/record.h264").getPath());
		long later = System.currentTimeMillis() / 1000 + 2;
		while (mViewer.next()[3] < later) {
			// frames go on coming
		}
		mManager.stopRecord(DID);
	}

	@Test
	public void downloadSavesTheCamerasFile() throws Exception {
		// Media.file(path) gives the bytes the camera serves for this path, which the saved file
		// must equal.
		String path = "/mnt/sdcard/record/2016/06/30/110000_120000_LOCAL_BY_TIME_MANUAL.h264";
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.h264");
		final AtomicLong progress = new AtomicLong();
		mManager.regFileDownloadListener(DID, new IFileDownloadListener() {
			@Override
			public void updateFileDownProgress(String did, int length) {
				// Lengths are summed over both downloads, and the total must equal the file's
				// length.
				progress.addAndGet(length);
			}
		});
		mManager.startDownload(DID, path, "LOCAL_BY_TIME_MANUAL", "0",
				new File(file.getParentFile(), "no-such-folder/download.h264").getPath());
		mCalls.await("retRemoteImageDownloadFinish");
		Thread.sleep(500); // the finished download lets go of its thread
		mManager.startDownload(DID, path, "LOCAL_BY_TIME_MANUAL", "0", file.getPath());
		// The reply to the second download carries task_id "1".
		assertEquals("1", new JSONObject((String) mCalls.await("retStartDownload")[1]).getString("task_id"));
		mCalls.await("retRemoteImageDownloadFinish");
		byte[] expected = Media.file(path);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		assertEquals(expected.length, progress.get());
	}

	private void playback(long start) throws Exception {
		// The end time is now; the channel is "0", and the last argument is passed as 0.
		mManager.playbackStart(DID, "0", "0", TIME.format(start * 1000),
				TIME.format(System.currentTimeMillis()), 0);
		assertEquals("ok", mCalls.await("retPlaybackStart")[1]);
	}

	private Media media() {
		// Takes whichever session the camera's collection yields first.
		return mCamera.sessions.iterator().next().media;
	}

	/** Each frame shown: {frame index, width, height, time, position, hash of the luma}. */
	private static class Viewer implements IAVListener {
		/**
		 * Filled on the SDK's callback threads and drained by the test thread.
		 */
		private final BlockingQueue<int[]> mFrames = new LinkedBlockingQueue<int[]>();
		/**
		 * These hold the values of the latest date callback and are attached to every frame after
		 * it until the next one.
		 */
		private int mTime;
		private byte mPosition;

		@Override
		public void updateMoreDataAVInfo(String did, int channel, byte[] data, int dataSize,
				int frameType, int width, int height, int fps, int codecId) {
		}

		@Override
		public void updateMoreDataAVInfoDate(String did, int channel, int time, byte positionId) {
			mTime = time;
			mPosition = positionId;
		}

		@Override
		public void updateMoreYUVFrame(String did, int channel, byte[] yuv, int width, int height,
				int codeRate, String key) {
			// The hash covers the first width*height bytes, the Y plane of the YUV buffer, so it
			// tracks picture content.
			mFrames.add(new int[] { Frames.indexOf(yuv, width), width, height, mTime, mPosition,
					Arrays.hashCode(Arrays.copyOf(yuv, width * height)) });
		}

		int[] next() throws InterruptedException {
			// If no frame comes within 15 s, poll returns null and the assertion fails with "no
			// frame".
			int[] frame = mFrames.poll(15, TimeUnit.SECONDS);
			assertNotNull("no frame", frame);
			return frame;
		}

		/** Whether a frame with index a came straight before one with index b (within 10 s). */
		boolean pair(int a, int b) throws InterruptedException {
			List<Integer> indices = new ArrayList<Integer>();
			long end = System.currentTimeMillis() + 10000;
			int last = -1;
			int[] frame;
			// The remaining time shrinks on each poll, so the loop gives up 10 s after the call.
			// For indices 3, 4, 0, pair(4, 0) returns true at the 0.
			while ((frame = mFrames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				indices.add(frame[0]);
				if (last == a && frame[0] == b) {
					return true;
				}
				last = frame[0];
			}
			// On failure, the indices seen are printed to help read what the decoder showed.
			System.err.println("frame indices " + indices);
			return false;
		}

		/** No frame comes for a second, after the ones on their way. */
		void assertQuiet() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			// Each poll waits up to 1 s, so this returns after the first silent second; frames
			// still arriving after 10 s fail the test.
			while (mFrames.poll(1, TimeUnit.SECONDS) != null) {
				assertFalse("frames still come", System.currentTimeMillis() > end);
			}
		}
	}
}
