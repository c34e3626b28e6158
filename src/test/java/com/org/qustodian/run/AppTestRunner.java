package com.org.qustodian.run;

import com.org.qustodian.standin.Servers;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs a test in Robolectric with the stand-in servers running on this machine and the app
 * pointed at them. The stand-ins live outside the sandbox, so a test reads the same servers.
 * Each test gets a sandbox of its own, as a fresh install runs in a new process: the app's
 * static state does not carry over from one test to the next.
 */
public class AppTestRunner extends RobolectricTestRunner {

	private static int process;

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		Servers.backend();
		Servers.tracking();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.org.qustodian.standin").doNotAcquireClass("process" + process++).build();
	}
}
