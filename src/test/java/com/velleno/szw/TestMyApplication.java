package com.velleno.szw;

import com.velleno.szw.util.DoubleClickAble;
import com.welteren.gcd10000.global.FList;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * The application of every test (Robolectric takes "Test" + the manifest's application class when
 * there is one): each test starts as a new run of the app, so the device list is loaded anew from
 * this test's preferences and no tap has been timed yet on the clock Robolectric resets.
 */
public class TestMyApplication extends MyApplication implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
		ReflectionHelpers.setStaticField(FList.class, "instance", null);
		ReflectionHelpers.setStaticField(DoubleClickAble.class, "lastClickTime", -500L);
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
	}
}
