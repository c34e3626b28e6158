/*
 * Reads device facts: a serial number through reflection on android.os.SystemProperties, gated by
 * tracking feature 0 and the READ_PHONE_STATE permission, the default display's pixel size, and a
 * density bucket name. Each call queries the system anew; nothing is cached.
 */
package com.melnovio.tracking.environment;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;

import com.melnovio.tracking.core.util.TMUtility;

import java.lang.reflect.Method;

/**
 * This class gathers information about the device itself.
 */
public class TMDataDevice {

  public static String getDeviceSerial(Context ctx) {
    // "0" is returned when the feature or permission is off, the class or method cannot be
    // reached, any exception is thrown, or the property is empty.
    String deviceSerialNumber = "0";
    if (TMTrackingFeatures.trackingFeatureEnabled(0) && TMUtility.checkPermission(ctx, Manifest.permission.READ_PHONE_STATE)) {
      try {
        // the serial is read through the hidden SystemProperties class
        Class<?> c = Class.forName("android.os.SystemProperties");
        if (c != null) {
          Method get = c.getMethod("get", String.class);
          if (get != null) {
            // The method is static, so the first invoke argument is ignored; the property key is
            // the single String argument.
            String serialNumber = (String) get.invoke(c, "ro.serialno");
            if (!TextUtils.isEmpty(serialNumber)) {
              deviceSerialNumber = serialNumber;
            }
          }
        }
      } catch (Exception e) {
        // serial not available, return "0"
      }
    }
    return deviceSerialNumber;
  }


  @SuppressWarnings("deprecation")
  public static int getDisplayWidth(Context ctx) {
    WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

    return wm.getDefaultDisplay().getWidth();
  }


  @SuppressWarnings("deprecation")
  public static int getDisplayHeight(Context ctx) {
    WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

    return wm.getDefaultDisplay().getHeight();
  }


  public static String getDisplayDensity(Context ctx) {
    String density = "0";
    // Only these exact scale factors map to a name; for example 3.0 or 1.33 returns "0".
    float scale = ctx.getResources().getDisplayMetrics().density;
    if (scale == 0.75f) {
      density = "ldpi";
    } else if (scale == 1.0f) {
      density = "mdpi";
    } else if (scale == 1.5f) {
      density = "hdpi";
    } else if (scale == 2.0f) {
      density = "xhdpi";
    }
    return density;
  }
}
