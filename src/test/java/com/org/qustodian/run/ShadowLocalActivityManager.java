/*
 * Replaces LocalActivityManager under Robolectric by keeping one Record per tab id, each holding a
 * Robolectric activity controller, and stepping every activity through its lifecycle with move().
 * The group's dispatch calls set groupState, and startActivity brings the chosen tab's activity to
 * that state while the tab resumed before it drops back to started. A tab started before
 * dispatchCreate stays uncreated, since groupState is still NONE. Tab state is not saved.
 */
package com.org.qustodian.run;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host part: Android's LocalActivityManager launches the tab activities through the system's
 * ActivityThread, which Robolectric does not have. This one runs them through Robolectric's
 * activity controllers, with the same states as Android's: the activity of the current tab
 * follows the group (created, started, resumed), the others are stopped.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	/**
	 * Ordered so move() can step with ++ and -- and compare states numerically.
	 */
	private static final int NONE = 0, CREATED = 1, STARTED = 2, RESUMED = 3;

	private static final class Record {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		int state = NONE;
		/**
		 * Set after the first start, so later returns from CREATED call restart() rather than
		 * start().
		 */
		boolean startedOnce;

		Record(ActivityController<? extends Activity> controller, Intent intent) {
			this.controller = controller;
			this.intent = intent;
		}
	}

	/**
	 * Insertion order makes dispatchStop and dispatchDestroy walk the tabs in launch order.
	 */
	private final Map<String, Record> records = new LinkedHashMap<String, Record>();
	/**
	 * The current tab, the one that follows the group's state; it is not always in RESUMED.
	 */
	private Record resumed;
	private int groupState = NONE;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
		groupState = CREATED;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Record record = records.get(id);
		// An existing tab is kept only for an equal intent (filterEquals) without
		// FLAG_ACTIVITY_CLEAR_TOP; otherwise its activity is destroyed and a new one is built
		// under the same id.
		if (record != null && !(record.intent.filterEquals(intent)
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0)) {
			move(record, NONE);
			record = null;
		}
		if (record == null) {
			try {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				record = new Record(Robolectric.buildActivity(type, intent), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			records.put(id, record);
		}
		// Only a resumed group has a resumed tab to pause; the old tab goes to STARTED.
		if (resumed != null && resumed != record && groupState == RESUMED)
			move(resumed, STARTED);
		resumed = record;
		move(record, groupState);
		return record.controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return resumed == null ? null : resumed.controller.get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		Record record = records.get(id);
		return record == null ? null : record.controller.get();
	}

	@Implementation
	protected void dispatchResume() {
		groupState = RESUMED;
		if (resumed != null)
			move(resumed, RESUMED);
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		groupState = STARTED;
		if (resumed != null)
			move(resumed, STARTED);
	}

	@Implementation
	protected void dispatchStop() {
		groupState = CREATED;
		// Math.min leaves uncreated tabs at NONE and brings every other tab down to CREATED.
		for (Record record : records.values())
			move(record, Math.min(record.state, CREATED));
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (Record record : records.values())
			move(record, NONE);
		records.clear();
		resumed = null;
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	/** Moves an activity one lifecycle step at a time to the wanted state (NONE destroys it). */
	private static void move(Record record, int wanted) {
		ActivityController<? extends Activity> c = record.controller;
		// From NONE to RESUMED the first time: create, then start with postCreate, then resume
		// with postResume; from STARTED to NONE: stop, then destroy.
		while (record.state != wanted) {
			if (record.state < wanted) {
				if (record.state == NONE)
					c.create();
				else if (record.state == CREATED) {
					if (record.startedOnce)
						c.restart();
					else
						c.start().postCreate(null);
					record.startedOnce = true;
				} else
					c.resume().postResume();
				record.state++;
			} else {
				if (record.state == RESUMED)
					c.pause();
				else if (record.state == STARTED)
					c.stop();
				else
					c.destroy();
				record.state--;
			}
		}
	}
}
