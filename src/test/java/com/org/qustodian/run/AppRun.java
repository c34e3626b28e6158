package com.org.qustodian.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host part: the activity manager that a device has and Robolectric leaves to the test. It starts
 * the launcher activity, then every activity the app starts, keeps them on a back stack with their
 * lifecycle, and hands results back, while the main looper runs the app's posted work.
 */
public final class AppRun {

	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Entry caller;
		final int requestCode;
		boolean resumed = true;
		boolean stopped;

		Entry(ActivityController<? extends Activity> controller, Intent intent, Entry caller, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	private final List<Entry> stack = new ArrayList<Entry>();
	/** Intents the app started for other apps (chooser, browser, mail), oldest first. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	private long clock = System.currentTimeMillis();

	/** Starts the manifest's MAIN/LAUNCHER activity as the launcher does, and lets it settle. */
	public static AppRun launch() {
		Application app = RuntimeEnvironment.getApplication();
		// every device has an ANDROID_ID; Robolectric's has none
		if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// every device has free storage (4 GB of 8 GB); Robolectric's StatFs reports none
		ShadowStatFs.registerStats("/", 2 << 20, 1 << 20, 1 << 20);
		// every device plays media; here each source is a one-minute clip that takes a second to prepare
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppRun run = new AppRun();
		run.start(main, null, -1);
		run.settle();
		return run;
	}

	public Activity top() {
		return stack.get(stack.size() - 1).controller.get();
	}

	/** The activity the user sees: the one in front, or the activity of its current tab. */
	public Activity current() {
		Activity top = top();
		return top instanceof TabActivity ? ((TabActivity) top).getCurrentActivity() : top;
	}

	/** Runs the app until the activity in front is of the given class. */
	public <T extends Activity> T waitFor(final Class<T> activityClass) {
		until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !stack.isEmpty() && activityClass.isInstance(current());
			}
		});
		return activityClass.cast(current());
	}

	/** Runs the app (main looper, worker threads, activity starts and finishes) until the condition holds. */
	public void until(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			step();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out; in front: " + describe());
			pause(20);
		}
	}

	/** Runs the app until nothing changes for a second. */
	public void settle() {
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 30000;
		while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1000) {
			if (step())
				quietSince = System.currentTimeMillis();
			pause(20);
		}
	}

	/** The user leaves the app and the system ends its activities, as before the next launch. */
	public void close() {
		while (!stack.isEmpty())
			destroy(stack.remove(stack.size() - 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user presses Home: the activity in front is paused and stopped, the app goes on running. */
	public void background() {
		stop(stack.get(stack.size() - 1));
		step();
	}

	/** The user comes back to the app: the activity in front is restarted and resumed. */
	public void foreground() {
		Entry entry = stack.get(stack.size() - 1);
		if (entry.stopped)
			entry.controller.restart();
		entry.stopped = false;
		entry.controller.resume();
		entry.resumed = true;
		step();
	}

	/** Clicks the view with this id in the activity the user sees, then runs the posted work. */
	public void click(int id) {
		View view = current().findViewById(id);
		if (view == null)
			throw new AssertionError("no view " + id + " in " + describe());
		view.performClick();
		step();
	}

	/** The dialog on top: the one shown last of those still showing. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	/** The texts the user sees: the showing dialog's, else the activity's in front. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		Dialog dialog = dialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
		collect(root, texts);
		return texts;
	}

	public String describe() {
		return stack.isEmpty() ? "nothing" : current().getClass().getSimpleName() + " " + texts();
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				texts.add(text.toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), texts);
		}
	}

	/**
	 * One turn: runs the main looper, its clock moving with real time, then starts and finishes
	 * activities as the system would.
	 */
	private boolean step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
		clock = now;
		boolean changed = false;
		ShadowActivity.IntentForResult next;
		while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			start(next.intent, stack.get(stack.size() - 1), next.requestCode);
			changed = true;
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			startService(service);
			changed = true;
		}
		for (int i = services.size() - 1; i >= 0; i--) {
			if (shadowOf(services.get(i).get()).isStoppedBySelf()) {
				services.remove(i).destroy();
				changed = true;
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
				finish(i);
				changed = true;
			}
		}
		if (changed)
			shadowOf(Looper.getMainLooper()).idle();
		return changed;
	}

	private void start(Intent intent, Entry caller, int requestCode) {
		if (intent.getComponent() == null) {
			outside.add(intent); // a chooser, browser or mail intent: no activity of this app
			return;
		}
		Class<? extends Activity> activityClass;
		try {
			activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (activityClass.isInstance(stack.get(i).controller.get())) {
					while (stack.size() > i)
						destroy(stack.remove(stack.size() - 1));
					break;
				}
			}
		}
		Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null)
			pause(below);
		Entry entry = new Entry(Robolectric.buildActivity(activityClass, intent), intent, caller, requestCode);
		stack.add(entry);
		entry.controller.setup();
		if (below != null && !below.controller.get().isFinishing())
			stop(below);
	}

	/** Runs a service the app started, as the system does: created, then given the start command. */
	private void startService(Intent intent) {
		Class<? extends Service> serviceClass;
		try {
			serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent);
		services.add(controller);
		controller.create().startCommand(0, 1);
	}

	private void finish(int index) {
		Entry entry = stack.remove(index);
		boolean wasTop = index == stack.size();
		if (entry.caller != null && entry.requestCode >= 0 && stack.contains(entry.caller)) {
			ShadowActivity shadow = shadowOf(entry.controller.get());
			shadowOf(entry.caller.controller.get()).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
		}
		pause(entry);
		if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
			Entry next = stack.get(stack.size() - 1);
			if (next.stopped)
				next.controller.restart();
			next.stopped = false;
			next.controller.resume();
			next.resumed = true;
		}
		destroy(entry);
	}

	private static void pause(Entry entry) {
		if (entry.resumed)
			entry.controller.pause();
		entry.resumed = false;
	}

	private static void stop(Entry entry) {
		pause(entry);
		if (!entry.stopped)
			entry.controller.stop();
		entry.stopped = true;
	}

	private static void destroy(Entry entry) {
		stop(entry);
		entry.controller.destroy();
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
