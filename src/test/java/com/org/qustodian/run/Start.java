package com.org.qustodian.run;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;

/**
 * The start command: launches the app's launcher activity in Robolectric, as Android does, with
 * the stand-in servers running, lets it settle, and prints the activity in front and its texts.
 */
public final class Start {

	@RunWith(AppTestRunner.class)
	public static class Launch {
		@Test
		public void launch() {
			AppRun run = AppRun.launch();
			run.settle();
			System.out.println("In front: " + run.current().getClass().getName());
			for (String text : run.texts())
				System.out.println("  " + text);
		}
	}

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launch.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
