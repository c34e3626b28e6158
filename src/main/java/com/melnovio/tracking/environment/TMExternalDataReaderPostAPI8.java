package com.melnovio.tracking.environment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;

import com.melnovio.tracking.core.util.TMLogger;

/**
 * Marks the class as API 9 only; callers must check the API level first.
 */
@TargetApi(9)
class TMExternalDataReaderPostAPI8 {

  /**
   * Reads the first install time from the package info, which is available
   * since API level 9.
   *
   * @param aContext The current activity
   * @return A long value with the installation time
   * @throws Exception If the package info can not be read
   */
  public static long getInstallTime(Context aContext) throws Exception {
    long InstallTime;

    String packageName = aContext.getPackageName();
    PackageManager pm = aContext.getPackageManager();
    // Milliseconds since the epoch; NameNotFoundException propagates so the caller can fall back.
    InstallTime = pm.getPackageInfo(packageName, 0).firstInstallTime;

    TMLogger.Debug("Reading install time property with value: " + InstallTime);
    return InstallTime;
  }


  /**
   * Reads the last update time from the package info, which is available
   * since API level 9.
   *
   * @param aContext The current activity
   * @return A long representation of the update time in milliseconds
   * @throws Exception If the package info can not be read
   */
  public static long getUpdateTime(Context aContext) throws Exception {
    long updateTime;

    String packageName = aContext.getPackageName();
    PackageManager pm = aContext.getPackageManager();
    // Milliseconds since the epoch; same failure path as the install time.
    updateTime = pm.getPackageInfo(packageName, 0).lastUpdateTime;

    TMLogger.Debug("Reading update time property with value: " + updateTime);
    return updateTime;
  }
}
