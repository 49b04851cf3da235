package com.velleno.szw;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of the tests that reach the update server over HTTPS. android-all holds a few of
 * Android's own org.apache.http classes, its SSLSocketFactory among them, which would stand in
 * for httpclient's and break DefaultHttpClient's https scheme; here every org.apache.http class
 * comes from httpclient, one library as on a phone.
 */
public class HttpsTestRunner extends RobolectricTestRunner {

	public HttpsTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
