/*
 * Names the tracking table and its columns; the _ID column from BaseColumns is used as its
 * autoincrement key.
 */
package com.melnovio.tracking.core.persistence;

import android.provider.BaseColumns;

public class TMTrackingEventsTableConfig implements BaseColumns {
	// Columns in Table
	public static final String TABLE_NAME = "tracking";
	
	public static final String TRACKING_TIMESTAMP = "timestamp";
	public static final String TRACKING_EVENT = "event";
	public static final String TRACKING_ACTION = "action";
	public static final String TRACKING_VALUE = "value";
	public static final String TRACKING_SUBID = "subid";
}
