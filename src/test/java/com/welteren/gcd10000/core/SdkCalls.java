package com.welteren.gcd10000.core;

import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's listener in a test: a proxy of the given listener interfaces that queues each call,
 * its method name and arguments (byte arrays copied). It starts the SDK if this JVM has not yet
 * (DevicesManage is a singleton) and becomes its ISettingListener.
 */
public class SdkCalls extends LinkedBlockingQueue<Object[]> implements InvocationHandler {
	public final Object listener;

	public SdkCalls(Class<?>... interfaces) {
		DevicesManage manager = DevicesManage.getInstance();
		if (manager.cachedThreadPool == null) {
			manager.initMaxMemory(RuntimeEnvironment.getApplication());
			manager.initAll();
		}
		listener = Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, this);
		manager.setCallBack((ISettingListener) listener);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i] instanceof byte[]) {
				args[i] = ((byte[]) args[i]).clone();
			}
		}
		add(new Object[] { method.getName(), args });
		return null;
	}

	/** The arguments of the next call of the callback within 15 s, skipping other calls. */
	public Object[] await(String callback) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		Object[] call;
		while ((call = poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (callback.equals(call[0])) {
				return (Object[]) call[1];
			}
		}
		throw new AssertionError("no " + callback);
	}
}
