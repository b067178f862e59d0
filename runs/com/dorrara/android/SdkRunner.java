package com.dorrara.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with httpclient taken from its own jar rather than the old copy in android-all,
 * so that Util.openUrl reaches the HTTPS server stand-in. Every test class runs with it:
 * Robolectric shares one sandbox between runners that differ only in this setting.
 */
public class SdkRunner extends RobolectricTestRunner {
	public SdkRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
