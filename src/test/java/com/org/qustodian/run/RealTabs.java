package com.org.qustodian.run;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own shadows of TabActivity, ActivityGroup and TabHost hand out a
 * detached TabHost that only lists its tab specs, so tabs never start their activities. These
 * shadows keep Android's classes, which run the tabs of the layout through the
 * LocalActivityManager (see ShadowLocalActivityManager).
 */
public final class RealTabs {

	private RealTabs() {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}
}
