/*
 * Checks that a device reached directly through the local camera server, using the id from
 * camera.direct, shows Online in the device list and gets its channel count. The server's start
 * and stop, MainActivity's start and the status wait all reuse DeviceFragmentTest. The channel
 * count on the FList entry changes after start-up, so it is polled with MainActivityDriver.await.
 */
package com.velleno.szw.fragment;

import com.velleno.szw.activity.MainActivityDriver;
import com.velleno.szw.model.DeviceInfo;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The device list with a device reached directly (p6s---127.0.0.1:PORT): its status comes through
 * the SDK's ISettingListenerByProtocol, which the application registers.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentDirectTest {

	@Before
	public void setUp() throws Exception {
		DeviceFragmentTest.startCamera();
	}

	@After
	public void tearDown() throws Exception {
		DeviceFragmentTest.stopCamera();
	}

	@Test
	public void aDirectDeviceComesOnlineWithItsChannelCount() throws Exception {
		FList.getInstance().add(new DeviceInfo(DeviceFragmentTest.camera.direct.did(), "Hall", 0, "", ""));
		DeviceFragmentTest.start();
		DeviceFragmentTest.awaitStatus(0, "Online");
		MainActivityDriver.await(20, new Callable<Boolean>() {
			public Boolean call() {
				// Polls until FList's first entry reports one channel.
				return FList.getInstance().get(0).getChannelSize() == 1;
			}
		});
	}
}
