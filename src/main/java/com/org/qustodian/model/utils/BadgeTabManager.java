package com.org.qustodian.model.utils;

/**
 * Process-wide access to the tab strip's badges, so that the activities inside the tabs, which do
 * not own the TabWidget, can change the counts. MainTabActivity hands its BadgeTabWidget over
 * with init every time it is created. All calls are expected on the UI thread.
 */
public class BadgeTabManager {

	private static final BadgeTabManager instance = new BadgeTabManager();

	/**
	 * Widget given by the latest init; null until then, and every badge call is ignored meanwhile.
	 */
	private BadgeTabWidget tabWidget = null;

	private BadgeTabManager() {
	}

	/**
	 * Replaces the widget the badges go to; a recreated MainTabActivity passes its new one.
	 */
	public static void init(BadgeTabWidget widget) {
		instance.tabWidget = widget;
	}

	/**
	 * Never null, also before init.
	 */
	public static BadgeTabManager getInstance() {
		return instance;
	}

	/**
	 * Shows num on the tab at index (0 or less hides the badge). Does nothing when no widget was
	 * given, e.g. when a tab activity runs on its own.
	 */
	public void setBadgeAtIndex(int num, int index) {
		if (tabWidget != null) {
			tabWidget.setBadgeAtIndex(num, index);
		}
	}
}
