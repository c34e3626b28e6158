/*
 * Queries an attribution content provider for the "aid" column of its first row and caches a
 * non-null result statically; until one is found each call queries again, and "0" is returned
 * while none is known.
 */
package com.melnovio.tracking.environment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class TMDataFB {

  private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
  private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

  private static String attributionId;

  public static String getFacebookAttributionId(Context context) {

    if (attributionId == null) {
      String[] projection = {ATTRIBUTION_ID_COLUMN_NAME};

      try {
        ContentResolver contentResolver = context.getContentResolver();
        // If the provider is absent, the query may return null or throw; both leave attributionId
        // null.
        Cursor c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        if (c != null) {
          if (c.moveToFirst()) {
            attributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
          }

          c.close();
        }
      } catch (Exception e) {
        // attribution id not available
      }
    }

    return (attributionId == null)? "0" : attributionId;
  }
}
