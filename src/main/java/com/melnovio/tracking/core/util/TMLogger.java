package com.melnovio.tracking.core.util;

import android.util.Log;

import com.melnovio.tracking.core.TMConfig;

/**
 * Simple debug logger utility class. The public logging can be switched on
 * with the user debug mode in TMConfig.
 */
public class TMLogger {

  /**
   * All public output shares this tag for log filtering.
   */
  private static final String TAG = "TMUniversalSDK";


  /**
   * Internal debug and error outputs - currently disabled
   *
   * @param aMessage The log message
   */
  public static void Error(String aMessage) {
  }
  /**
   * Error and Debug discard every message, so internal calls cost nothing.
   */
  public static void Debug(String aMessage) {
  }



  /**
   * Public outputs - only logged when the user debug mode is enabled
   *
   * @param aMessage The message that will be logged
   */
  public static void PublicError(String aMessage) {
    // The flag is read on every call, so switching it on at runtime takes effect immediately.
    if (TMConfig.USER_DEBUG_MODE) Log.e(TAG, aMessage);
  }
  public static void PublicWarn(String aMessage) {
    if (TMConfig.USER_DEBUG_MODE) Log.w(TAG, aMessage);
  }
  public static void PublicInfo(String aMessage) {
    if (TMConfig.USER_DEBUG_MODE) Log.i(TAG, aMessage);
  }
}
