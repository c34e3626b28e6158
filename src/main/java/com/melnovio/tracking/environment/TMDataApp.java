/*
 * Caches install time, update time, APK size and the install-id object in static fields, so each
 * is computed once per process; the first call delegates to TMExternalDataReader or builds a
 * TMInstallId, and later calls return the stored value.
 */
package com.melnovio.tracking.environment;

import android.content.Context;

import com.melnovio.tracking.core.util.TMUtility;

public class TMDataApp {

  /**
   * -1 marks a value not yet read; if a reader itself returns -1, it is read again on the next
   * call.
   */
  private static final long UNSET = -1;
  static private TMInstallId installId;
  static private long installTime = UNSET;
  static private long createUpdateTime = UNSET;
  static private long appSize = UNSET;


  public static long getInstallTime(Context ctx) {
    if (installTime == UNSET) {
      installTime = TMExternalDataReader.createInstallTime(ctx);
    }
    return installTime;
  }

  public static long getUpdateTime(Context ctx) {
    if (createUpdateTime == UNSET) {
      createUpdateTime = TMExternalDataReader.createUpdateTime(ctx);
    }
    return createUpdateTime;
  }

  /**
   * Returns the APK Size in bytes, read from the APK file.
   *
   * @param ctx The current context
   * @return The APK Size in bytes.
   */
  public static long getAPKSize(Context ctx) {
    if (appSize == UNSET) {
      appSize = TMExternalDataReader.getAPKSize(ctx);
    }
    return appSize;
  }

  /**
   * Both install-id getters share one lazily created TMInstallId, so the utility passed after it
   * exists is ignored.
   */
  public static String getInstallId(TMUtility utility) {
    if (installId == null) {
      installId = new TMInstallId(utility);
    }
    return installId.getInstallId();
  }

  public static String getInstallIdIsNew(TMUtility utility) {
    if (installId == null) {
      installId = new TMInstallId(utility);
    }
    return installId.getInstallIsNew();
  }
}
