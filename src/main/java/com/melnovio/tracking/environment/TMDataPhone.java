/*
 * Returns the device ID from TelephonyManager when tracking feature 0 is enabled and
 * READ_PHONE_STATE is granted, otherwise "0".
 */
package com.melnovio.tracking.environment;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.melnovio.tracking.core.util.TMUtility;

public class TMDataPhone {

  /**
   * This method will read the IMEI of this mobile device.
   */
  public static final String getIMEI(Context ctx) {
    String imei = "0";
    if (TMTrackingFeatures.trackingFeatureEnabled(0) && TMUtility.checkPermission(ctx, Manifest.permission.READ_PHONE_STATE)) {
      TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
        try {
          // A null device ID replaces the "0" default; a thrown exception keeps "0".
          imei = manager.getDeviceId();
        } catch (Exception e) {
          // do nothing
        }
      }
    }
    return imei;
  }
}
