package com.melnovio.tracking.environment;

import android.content.Context;

import com.melnovio.tracking.core.util.TMUtility;

/**
 * Reader class of external android SDK data. The data is read with version specific
 * readers chosen by the API level at runtime: one for API levels below 9 and one
 * for API level 9 and above.
 */
public class TMExternalDataReader {

  /**
   * The android install time can not be read through the API before level 9. From API
   * level 9 on we read the install time from the package info and fall back to the
   * date of the lib folder if that fails. Below API level 9 the lib folder date is used.
   *
   * @param aContext The current activity
   * @return A long value with the installation time in milliseconds
   */
  public static long createInstallTime(Context aContext) {
    long installTime;
    // The API 9 reader class is only touched from here on API 9 and above, so its newer package
    // info fields are never referenced on older devices.
    if (TMUtility.currentAPIVersionAtLeast(9)) {
      try {
        installTime = TMExternalDataReaderPostAPI8.getInstallTime(aContext);
      } catch (Exception e) {
        // Any failure of the package info call falls back to the lib folder date.
        installTime = TMExternalDataReaderPreAPI9.getInstallTime(aContext);
      }
    } else {
      installTime = TMExternalDataReaderPreAPI9.getInstallTime(aContext);
    }
    return installTime;
  }


  /**
   * Is the API version at least API 9 we will read the update time of the app from the
   * package info. If the update time is not available we will check for the APK update
   * time on the storage of the device.
   *
   * @param aContext The current context
   * @return A long value with the update time in milliseconds
   */
  public static long createUpdateTime(Context aContext) {
    long updateTime;
    if (TMUtility.currentAPIVersionAtLeast(9)) {
      // fall back to the file based reader if the API call fails
      try {
        updateTime = TMExternalDataReaderPostAPI8.getUpdateTime(aContext);
      } catch (Exception e) {
        updateTime = TMExternalDataReaderPreAPI9.getUpdateTime(aContext);
      }
    } else {
      // Below API 9 the APK file date stands in for the update time.
      updateTime = TMExternalDataReaderPreAPI9.getUpdateTime(aContext);
    }
    return updateTime;
  }

  public static long getAPKSize(Context aContext) {
    // The size always comes from the APK file, on every API level.
    return TMExternalDataReaderPreAPI9.getAPKSize(aContext);
  }
}
