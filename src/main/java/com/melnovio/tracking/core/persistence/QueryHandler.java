/*
 * Stores tracking events in the local SQLite database, starting a new background thread for each
 * call. App-load events are stored with event code 14 and custom actions with code 15. A "once"
 * action is first written to the lookup table and is skipped entirely if it is already there. All
 * database work synchronizes on the shared TMDatabaseHelper singleton, so concurrent inserts run
 * one at a time.
 */
package com.melnovio.tracking.core.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class QueryHandler {
	
	//================================================================================
	// Event and Listener
	//================================================================================

	private static final int APPLOAD_EVENT = 14;
	private static final int CUSTOM_EVENT = 15;
	
	public static interface Listener {
	}
	
	//================================================================================
	// Helper Functions
	//================================================================================

	private QueryHandler() {}

	public static void insertAppLoadTrackingEvent (final Context aContext, final Listener aListener) {
		// App-load rows carry no action, a value of 0 and no sub id.
		insert(aContext, aListener, true, false, null, 0, null);
	}
	
	public static void insertOnceTrackingEvent (final Context aContext, final Listener aListener, final String aAction, final long aValue, 
                                                final String aSubid) {
		insert (aContext, aListener, false, true, aAction, aValue, aSubid);
	}
	
	/**
	 * The int value is widened to long when passed to insert.
	 */
	public static void insertAlwaysTrackingEvent (final Context aContext, final Listener aListener, final String aAction, final int aValue,
                                                  final String aSubid) {
		insert(aContext, aListener, false, false, aAction, aValue, aSubid);
	}

	//================================================================================
	// Private 
	//================================================================================

	private static void insert(final Context aContext, final Listener aListener, final boolean aAppLoad, final boolean aOnce, final String aAction, 
                               final long aValue, final String aSubid) {
		final Runnable run = new Runnable() {
			public void run() {
				// Passes the application context so the singleton does not hold on to the caller's
				// context.
				Context appContext = aContext.getApplicationContext();
				TMDatabaseHelper dh = TMDatabaseHelper.singleton(appContext);
				synchronized (dh) {
				SQLiteDatabase db = dh.getWritableDatabase();
				// A custom event with a null or empty action writes nothing at all.
				if (aAppLoad || !TextUtils.isEmpty(aAction)) {
					if (!aAppLoad) {
						if (aOnce) {
							Cursor cursor = db.query (TMTrackingEventsLookupTableConfig.TABLE_NAME, 
						                              new String[] {TMTrackingEventsLookupTableConfig.TRACKING_ACTION}, 
						                              TMTrackingEventsLookupTableConfig.TRACKING_ACTION + " = ? ", 
						                              new String[]{aAction}, 
						                              null, null, null);
							// The lookup check and its insert happen inside the same synchronized
							// block, so two concurrent "once" calls for one action store only one
							// event.
							if (cursor.getCount() == 0) {
								ContentValues values = new ContentValues();
								values.put(TMTrackingEventsLookupTableConfig.TRACKING_ACTION, aAction);
								db.insert(TMTrackingEventsLookupTableConfig.TABLE_NAME, TMTrackingEventsLookupTableConfig.TRACKING_ACTION, values);
							} else {
								// Action was already tracked once
								return;
							}
                        }
                    }
					
					ContentValues sqlValues = new ContentValues();
					sqlValues.put (TMTrackingEventsTableConfig.TRACKING_TIMESTAMP, Long.valueOf(System.currentTimeMillis()));
					sqlValues.put (TMTrackingEventsTableConfig.TRACKING_EVENT, Integer.valueOf(aAppLoad ? APPLOAD_EVENT : CUSTOM_EVENT));
					sqlValues.put (TMTrackingEventsTableConfig.TRACKING_ACTION, aAction);
					sqlValues.put (TMTrackingEventsTableConfig.TRACKING_VALUE, Long.valueOf(aValue));
					sqlValues.put (TMTrackingEventsTableConfig.TRACKING_SUBID, aSubid);
					
					// Insert failures are swallowed; without setTransactionSuccessful,
					// endTransaction rolls the insert back and no row is stored.
					db.beginTransaction();
					try {
						db.insert(TMTrackingEventsTableConfig.TABLE_NAME, TMTrackingEventsTableConfig.TRACKING_ACTION, sqlValues);
						
						db.setTransactionSuccessful();
					} 
					catch (Exception ex) {
						// No success
					} finally {
						db.endTransaction();
						// The database is closed after each insert; the next call reopens it
						// through getWritableDatabase.
						db.close();
					}
				}
				}
			}
		};
		// Each call runs on its own thread, so inserts from separate calls may be stored in any
		// order.
		Thread thread = new Thread(run);
		thread.start();
	}
	
}
