/*
 * Checks DevicesManage's command side: connecting and status, password verification and change,
 * settings written and read back, control commands, and the HTTP-wrapped 902 command. It also
 * checks how raw replies fed to receiveCommand are parsed. Most tests connect DID to the Camera
 * whose port is published in ppcs.port, issue a call, and await the named reply on SdkCalls;
 * reply() parses JSON replies. command() builds reply bytes by hand, so the parsing rules can be
 * tested without the network, and tearDown disconnects and stops the camera.
 */
package com.welteren.gcd10000.core.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.SdkCalls;
import com.welteren.gcd10000.core.device.P2PNewDev;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import standin.Camera;

/**
 * Drives the SDK's command side as the app does: DevicesManage with a listener, against the
 * camera stand-in over the PPCS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesManageTest {
	private static final String DID = "BZWYZN-000001-ABCDE";
	/**
	 * This DID is never added to the camera, so connecting to it must fail.
	 */
	private static final String UNKNOWN = "NOSUCH-999999-ZZZZZ";
	private final DevicesManage mManager = DevicesManage.getInstance();
	private SdkCalls mCalls;
	private Camera mCamera;

	@Before
	public void setUp() throws Exception {
		mCamera = Camera.start(0);
		System.setProperty("ppcs.port", String.valueOf(mCamera.getPort()));
		mCalls = new SdkCalls(ISettingListener.class);
	}

	@After
	public void tearDown() throws Exception {
		mManager.disconnectDevice(DID);
		mCamera.stop();
	}

	@Test
	public void connectedDeviceReportsStatusAndInfo() throws Exception {
		assertEquals(0, DevicesManage.connectDevice(DID));
		mManager.checkStatus(DID);
		assertArrayEquals(new Object[] { DID, 0 }, mCalls.await("vRetGetDeviceStatus"));
		mManager.getDeviceInfo(DID);
		assertEquals("1", reply("retDeviceInfo").getString("channel_count"));
	}

	@Test
	public void unknownDeviceIsRefused() throws Exception {
		assertTrue(DevicesManage.connectDevice(UNKNOWN) < 0);
		mManager.checkStatus(UNKNOWN);
		// checkStatus reports -5000 for a device that could not be connected.
		assertArrayEquals(new Object[] { UNKNOWN, -5000 }, mCalls.await("vRetGetDeviceStatus"));
	}

	@Test
	public void verificationAcceptsThePasswordAndItsChange() throws Exception {
		DevicesManage.connectDevice(DID);
		mManager.verification(DID, Camera.USER, Camera.PASSWORD);
		assertEquals("ok", mCalls.await("retAuth")[1]);
		mManager.modifyPwd(DID, Camera.USER, Camera.PASSWORD, "n3w-Pass");
		assertEquals("ok", mCalls.await("retModifyPwd")[1]);
		// After modifyPwd succeeds, only the new password is used, and it must verify.
		mManager.verification(DID, Camera.USER, "n3w-Pass");
		assertEquals("ok", mCalls.await("retAuth")[1]);
	}

	@Test
	public void verificationRefusesAWrongPassword() throws Exception {
		DevicesManage.connectDevice(DID);
		mManager.verification(DID, Camera.USER, "wrong");
		assertEquals("error", mCalls.await("retAuth")[1]);
	}

	@Test
	public void settingsComeBackAsTheyWereSet() throws Exception {
		DevicesManage.connectDevice(DID);
		// The time 2021-03-04 05:06:07 is set in GMT+08:00. It reads back as month 3
		// (Calendar.MARCH is 2) with tz_offset 28800, that is 8 × 3600 seconds; seconds are not
		// compared.
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		time.set(2021, Calendar.MARCH, 4, 5, 6, 7);
		mManager.setDeviceSysTime(DID, time);
		assertEquals("ok", mCalls.await("retSetDeviceTime")[1]);
		mManager.getDeviceSysTime(DID);
		JSONObject got = reply("retGetDeviceTime");
		assertEquals("2021-3-4 5:6 28800", got.getString("year") + "-" + got.getString("month") + "-"
				+ got.getString("day") + " " + got.getString("hour") + ":" + got.getString("minute")
				+ " " + got.getString("tz_offset"));

		mManager.setDeviceImageQuality(DID, 0, "3");
		assertEquals("ok", mCalls.await("retSetDeviceQuality")[1]);
		mManager.getDeviceImageQuality(DID, "0");
		assertEquals("3", reply("retGetDeviceQuality").getJSONObject("video").getString("quality"));

		// Mode "2" with 19:30 and 6:15 comes back as start_hour:start_min and stop_hour:stop_min.
		mManager.setIRcutSetting(DID, "0", "2", "19:30", "6:15");
		assertEquals("ok", mCalls.await("retSetIRcutSetting")[1]);
		mManager.getIRcutSetting(DID, "0");
		got = reply("retGetIRcutSetting");
		assertEquals("2 19:30 6:15", got.getString("mode") + " " + got.getString("start_hour") + ":"
				+ got.getString("start_min") + " " + got.getString("stop_hour") + ":"
				+ got.getString("stop_min"));

		mManager.setMirrorMode(DID, "0", "3");
		assertEquals("ok", mCalls.await("setMirrorMode")[1]);
		mManager.getMirrorMode(DID, "0");
		assertEquals("3", reply("getMirrorMode").getString("mode"));

		// The OSD text contains "ü", so it must survive encoding both ways to come back equal.
		mManager.setOSD(DID, "0", "1", "Haustür", "10", "20", "0", "0", "0");
		assertEquals("ok", mCalls.await("setOSD")[1]);
		mManager.getOSD(DID, "0");
		assertEquals("Haustür", reply("getOSD").getString("osd_name_text"));
	}

	@Test
	public void deviceControlIsAnswered() throws Exception {
		DevicesManage.connectDevice(DID);
		mManager.ptzNormal(DID, "0", "left", "5", "1", null);
		assertEquals("ok", mCalls.await("retPTZNormal")[1]);
		mManager.remoteReboot(DID);
		assertEquals("ok", mCalls.await("remoteReboot")[1]);
		mManager.resumeFactory(DID);
		assertEquals("ok", mCalls.await("resumeFactory")[1]);
	}

	@Test
	public void cmd902BringsTheDiskXmlWithItsTag() throws Exception {
		DevicesManage.connectDevice(DID);
		mManager.cmd902(DID, "GET /Disk", "disk-tag");
		Object[] reply = mCalls.await("getSetConfigByHttp");
		assertEquals("disk-tag", reply[2]);
		assertTrue((String) reply[1], ((String) reply[1]).startsWith("HTTP/1.0 200")
				&& ((String) reply[1]).contains("<DiskFormatStatus>formatted</DiskFormatStatus>"));
	}

	@Test
	public void aCommandWithoutDataAfterOneWithDataIsAnswered() throws Exception {
		DevicesManage.connectDevice(DID);
		// Command 200 with the two bytes "{}" is sent first; then the same command with no data
		// and length 0 must still produce a valid retDeviceInfo.
		P2PNewDev.getInstance().sendCommand(DID, 200, "{}".getBytes(), 2);
		mCalls.await("retDeviceInfo");
		P2PNewDev.getInstance().sendCommand(DID, 200, null, 0);
		assertEquals("1", reply("retDeviceInfo").getString("channel_count"));
	}

	@Test
	public void commandAfterDisconnectFails() throws Exception {
		DevicesManage.connectDevice(DID);
		// remoteReboot returns a positive value while connected and -5000 after disconnect. The
		// camera must then drop the session within 10 s (500 × 20 ms).
		assertTrue(mManager.remoteReboot(DID) > 0);
		mManager.disconnectDevice(DID);
		assertEquals(-5000, mManager.remoteReboot(DID));
		for (int i = 0; i < 500 && !mCamera.sessions.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(mCamera.sessions.isEmpty());
	}

	@Test
	public void replyLongerThanItsDataIsDropped() throws Exception {
		// The first reply's length field, 3, exceeds its 2 data bytes, so it is dropped. The
		// second arrives as one retAuth, and afterwards the queue must be empty.
		DevicesManage.receiveCommand(DID, command(11, "ok", 3));
		DevicesManage.receiveCommand(DID, command(11, "ok", 2));
		assertEquals("ok", mCalls.await("retAuth")[1]);
		assertTrue(mCalls.isEmpty());
	}

	@Test
	public void anImageReplyHandsOnItsJpeg() throws Exception {
		char[] jpeg = new char[3500];
		Arrays.fill(jpeg, 'j');
		String http = "HTTP/1.1 200 OK\r\nContent-Length: 3500\r\nContent-Type: image/jpeg\r\n\r\n" + new String(jpeg);
		DevicesManage.receiveCommand(DID, command(902, http, http.length()));
		Object[] shot = mCalls.await("getScreenShotByHttp");
		// Arguments 2 and 3 are the JPEG's offset and length in the reply. The 67-character HTTP
		// header plus the 16-byte command header gives offset 83, and the length is 3500.
		assertArrayEquals(new Object[] { 16 + http.length() - 3500, 3500 }, Arrays.copyOfRange(shot, 2, 4));
	}

	/** A reply as the device sends it: sync code, command code, the given length field, data. */
	private static byte[] command(int code, String data, int length) {
		// The 16-byte header holds the code little-endian in bytes 4-5 and the length field
		// little-endian in bytes 12-13, with data from byte 16. The length field is set apart from
		// the data, so a caller can make it disagree, as the drop test does.
		byte[] command = new byte[16 + data.length()];
		command[0] = (byte) 0xA3;
		command[1] = 0x01;
		command[3] = (byte) 0xFF;
		command[4] = (byte) code;
		command[5] = (byte) (code >> 8);
		command[12] = (byte) length;
		command[13] = (byte) (length >> 8);
		System.arraycopy(data.getBytes(), 0, command, 16, data.length());
		return command;
	}

	private JSONObject reply(String callback) throws Exception {
		// Argument 1 of the awaited callback is parsed as a JSON object.
		return new JSONObject((String) mCalls.await(callback)[1]);
	}
}
