/*
 * Names the lookup table and its single column, which holds the actions already tracked once.
 */
package com.melnovio.tracking.core.persistence;

import android.provider.BaseColumns;

public class TMTrackingEventsLookupTableConfig implements BaseColumns {
	
	public static final String TABLE_NAME = "lookup";
    
    public static final String TRACKING_ACTION  = "action";
}
