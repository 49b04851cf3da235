/*
 * Repeats the DevicesManage calls for a device whose DID comes from the camera's direct endpoint.
 * The calls check status, device info, HTTP over cmd902 with and without valid credentials, live
 * video, recording and local playback, remote playback with seek, audio and talk. A single
 * SdkCalls proxy implements the setting, protocol-setting and AV listener interfaces. Setting
 * replies, protocol replies and frame callbacks therefore land in one queue, and each test awaits
 * them by name and reads arguments by position. Each test ends by disconnecting the DID and
 * stopping the camera.
 */
package com.welteren.gcd10000.core.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListenerByProtocol;
import com.welteren.gcd10000.core.SdkCalls;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import standin.Camera;
import standin.Frames;

/**
 * Drives a device reached directly (p6s---127.0.0.1:PORT) through DevicesManage, as the app
 * does, against the camera stand-in's direct port and its HTTP port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PNewDevProtocolTest {
	private final DevicesManage mManager = DevicesManage.getInstance();
	private SdkCalls mCalls;
	private Object mListener;
	private Camera mCamera;
	private String mDid;

	@Before
	public void setUp() throws Exception {
		mCamera = Camera.start(0);
		mDid = mCamera.direct.did();
		mCalls = new SdkCalls(ISettingListener.class, ISettingListenerByProtocol.class, IAVListener.class);
		mListener = mCalls.listener;
		// The same proxy is already the setting listener through the SdkCalls constructor; here it
		// also becomes the protocol listener, and tests register it as IAVListener.
		mManager.setCallBackByProtocol((ISettingListenerByProtocol) mListener);
	}

	@After
	public void tearDown() throws Exception {
		mManager.disconnectDevice(mDid);
		mCamera.stop();
	}

	@Test
	public void deviceThatAnswersHasStatusZeroAndGivesItsInfo() throws Exception {
		mManager.checkStatus(mDid);
		// Status 0 means the device answered.
		assertArrayEquals(new Object[] { mDid, 0 }, mCalls.await("vRetGetDeviceStatus"));
		mManager.getDeviceInfo(mDid);
		JSONObject info = new JSONObject((String) mCalls.await("retDeviceInfo")[1]);
		// Both values are joined into one string so a mismatch shows both.
		assertEquals(mDid + " 1", info.getString("did") + " " + info.getString("channel_count"));
	}

	@Test
	public void portNobodyListensOnHasAnErrorStatus() throws Exception {
		// The port is bound and then released, so it is most likely unused when checked; the
		// status must then be negative.
		ServerSocket socket = new ServerSocket(0);
		String did = "p6s---127.0.0.1:" + socket.getLocalPort();
		socket.close();
		mManager.checkStatus(did);
		Object[] status = mCalls.await("vRetGetDeviceStatus");
		assertEquals(did, status[0]);
		assertTrue((Integer) status[1] < 0);
	}

	@Test
	public void verifiedUserReadsTheDiskOverHttp() throws Exception {
		mManager.verification(mDid, Camera.USER, Camera.PASSWORD);
		assertEquals("ok", mCalls.await("retAuth")[1]);
		mManager.cmd902(mDid, "GET /Disk", "disk-tag");
		// Argument 1 is the raw HTTP response text and argument 2 echoes the tag given to cmd902.
		Object[] reply = mCalls.await("getSetConfigByHttp");
		assertEquals("disk-tag", reply[2]);
		assertTrue((String) reply[1], ((String) reply[1]).startsWith("HTTP/1.0 200")
				&& ((String) reply[1]).contains("<DiskFormatStatus>formatted</DiskFormatStatus>"));
	}

	@Test
	public void wrongPasswordIsRefusedOverHttp() throws Exception {
		mManager.verification(mDid, Camera.USER, "wrong");
		assertEquals("error", mCalls.await("retAuth")[1]);
		mManager.cmd902(mDid, "GET /Disk", "disk-tag");
		Object[] reply = mCalls.await("getSetConfigByHttp");
		// After the refused verification, the same request is answered with 401.
		assertTrue((String) reply[1], ((String) reply[1]).startsWith("HTTP/1.0 401"));
	}

	@Test
	public void liveVideoComesInDecodedUntilItIsClosed() throws Exception {
		mManager.regAVListener(mDid, 0, (IAVListener) mListener);
		mManager.openVideoStream(mDid, "0", "1", null);
		assertEquals("ok", mCalls.await("retOpenStream")[1]);
		Object[] first = mCalls.await("updateMoreYUVFrame");
		Object[] second = mCalls.await("updateMoreYUVFrame");
		// updateMoreYUVFrame's arguments are did, channel, YUV, width, height, a skipped position
		// 5, and a key made of the DID plus "_0".
		assertArrayEquals(new Object[] { mDid, 0, Frames.WIDTH, Frames.HEIGHT, mDid + "_0" },
				new Object[] { first[0], first[1], first[3], first[4], first[6] });
		assertNotEquals(Frames.indexOf((byte[]) first[2], Frames.WIDTH),
				Frames.indexOf((byte[]) second[2], Frames.WIDTH));
		mManager.closeVideoStream(mDid, "0");
		assertEquals("ok", mCalls.await("retCloseStream")[1]);
		assertEquals(0, mCamera.openStreams());
		// Frames queued before the close are cleared. Any updateMoreYUVFrame that is queued during
		// the next 500 ms fails the test.
		mCalls.clear();
		Thread.sleep(500);
		for (Object[] call : mCalls) {
			assertNotEquals("updateMoreYUVFrame", call[0]);
		}
	}

	@Test
	public void recordOfTheLiveVideoPlaysBackLocally() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p6s.h264");
		mManager.regAVListener(mDid, 0, (IAVListener) mListener);
		mManager.openVideoStream(mDid, "0", "1", null);
		mCalls.await("updateMoreYUVFrame");
		long recorded = System.currentTimeMillis() / 1000 + 3;
		mManager.startRecord(mDid, 0, file.getPath());
		// Argument 2 of the date callback is the frame time; recording runs until it reaches now+3
		// s.
		while ((Integer) mCalls.await("updateMoreDataAVInfoDate")[2] < recorded) {
			// a frame of that second shows the 2 s of frames before it went into the record
		}
		mManager.stopRecord(mDid);
		mManager.closeVideoStream(mDid, "0");
		assertArrayEquals(ConstantsCore.LOCAL_FILE_HEAD,
				Arrays.copyOf(Files.readAllBytes(file.toPath()), 19));
		assertTrue(mManager.getLocalPlayTotolTime(mDid, file.getPath()) >= 1);

		mManager.regAVListenerPlayBack(mDid, 0, (IAVListener) mListener);
		// Clearing drops leftover live callbacks, so the await below sees a playback frame.
		mCalls.clear();
		mManager.startLocalPalyBack(mDid, file.getPath());
		Object[] frame = mCalls.await("updateMoreYUVFrame");
		assertArrayEquals(new Object[] { Frames.WIDTH, Frames.HEIGHT }, new Object[] { frame[3], frame[4] });
		mCalls.await("retLocalPlaybackFinish");
		mManager.unregAVListenerPlayBack(mDid, 0, (IAVListener) mListener);
	}

	@Test
	public void playbackComesOnItsOwnConnectionAndSeeks() throws Exception {
		long start = System.currentTimeMillis() / 1000 - 3600;
		mManager.regAVListener(mDid, 0, (IAVListener) mListener);
		// Here start and end are passed as epoch-second strings, and the end is 3000 s after the
		// start.
		mManager.playbackStart(mDid, "0", "0", "" + start, "" + (start + 3000), 0);
		assertEquals("ok", mCalls.await("retPlaybackStart")[1]);
		Object[] first = mCalls.await("updateMoreDataAVInfoDate");
		// The first frame time must be within 1 s of the requested start.
		assertTrue(Math.abs((Integer) first[2] - start) <= 1);
		mManager.playbackSeek(mDid, "" + (start + 600));
		assertEquals("ok", mCalls.await("retPlaybackSeek")[1]);
		Object[] seeked;
		do {
			seeked = mCalls.await("updateMoreDataAVInfoDate");
		} while ((Integer) seeked[2] < start + 600);
		assertNotEquals(first[3], seeked[3]);
		mManager.playbackClose(mDid, 0);
		assertEquals("ok", mCalls.await("retPlaybackClose")[1]);
	}

	@Test
	public void audioIsPlayedAndTalkReachesTheCamera() throws Exception {
		final AtomicLong played = new AtomicLong();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played.addAndGet(data.length);
			}
		});
		mManager.openAudioStream(mDid, "0");
		mManager.openAudioDecode(mDid);
		assertEquals("ok", mCalls.await("retAudioStart")[1]);
		// Up to 10 s for any PCM to reach an AudioTrack.
		for (int i = 0; i < 200 && played.get() == 0; i++) {
			Thread.sleep(50);
		}
		mManager.closeAudioDecode(mDid);
		mManager.closeAudioStream(mDid, "0");
		assertTrue(played.get() > 0);

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Returns the full size without writing, so talk sends whatever the buffer holds.
				return size;
			}
		});
		mManager.startTalk(mDid);
		mManager.speak(mDid, "start");
		assertEquals("ok", mCalls.await("speak")[1]);
		// Up to 15 s for any session to have counted talk bytes.
		for (int i = 0; i < 300 && talked() == 0; i++) {
			Thread.sleep(50);
		}
		mManager.speak(mDid, "stop");
		mManager.stopTalk(mDid);
		assertEquals("ok", mCalls.await("stopTalk")[1]);
		assertTrue(talked() > 0);
	}

	private long talked() {
		long talked = 0;
		// Sums over every session so the check does not depend on which connection carries talk.
		for (Camera.Session session : mCamera.sessions) {
			talked += session.media.talkBytes();
		}
		return talked;
	}
}
