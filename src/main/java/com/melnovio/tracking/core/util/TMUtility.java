package com.melnovio.tracking.core.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.melnovio.tracking.environment.TMDataDevice;
import com.melnovio.tracking.environment.TMDataPhone;
import com.melnovio.tracking.environment.TMManifestReader;
import com.melnovio.tracking.environment.TMTrackingFeatures;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Vector;

/**
 * Utility to handle different SDK tasks like checking android permissions on
 * runtime or storing variables in shared preferences.<br/>
 * <br/>
 * The utility provides methods to read all needed data from the device easily.
 */
public class TMUtility {

  // active shared preference global context
  private final SharedPreferences myPreferences;

  // private states
  private final Context myContext;
  /**
   * Overwritten in the constructor from stored state.
   */
  private boolean mySDKActive = true;
  private final Display myDefaultDisplay;
  private final WifiManager myWifiManager;
  private final TelephonyManager myTelephonyManager;
  private final TMManifestReader myManifestReader;


  /**
   * Constructor method to create a new utility handler instance
   *
   * @param aContext Activity context
   */
  public TMUtility(Context aContext) {
    // The application context is kept so the utility does not hold on to the passed activity.
    myContext = aContext.getApplicationContext();

    WindowManager windowManager = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);
    myDefaultDisplay = windowManager.getDefaultDisplay();
    myPreferences = myContext.getSharedPreferences("global", Context.MODE_PRIVATE);

    // The telephony manager is only obtained when feature 0 is enabled and the permission is held,
    // so a null manager later stands for both checks.
    if (TMTrackingFeatures.trackingFeatureEnabled(0) && checkPermission(myContext, Manifest.permission.READ_PHONE_STATE)) {
      myTelephonyManager = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);
    } else {
      myTelephonyManager = null;
    }

    myManifestReader = new TMManifestReader(aContext, this);
    // Likewise the wifi manager stays null unless feature 2 is enabled and the wifi state
    // permission is granted.
    if (TMTrackingFeatures.trackingFeatureEnabled(2) && checkPermission(myContext, "android.permission.ACCESS_WIFI_STATE")) {
      myWifiManager = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
    } else {
      myWifiManager = null;
    }

    // The mere presence of the key, whatever its value, marks the SDK inactive; setSDKInactive
    // writes it, so deactivation persists across instances and restarts.
    if (isStored("TMSDKActive")) {
      mySDKActive = false;
    } else {
      mySDKActive = true;
    }
  }


  public final long getNanotime() {
    // Millisecond precision scaled to nanoseconds, e.g. 1500 ms gives 1500000000.
    return System.currentTimeMillis() * 1000000;
  }

  public final String getAndroidId() {
    return Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  // offset of the time zone in seconds
  public final long getTimeZoneOffset() {
    // ZONE_OFFSET is the raw offset without daylight saving, divided from milliseconds to seconds.
    return Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 1000;
  }

  public final String getTimeZone() {
    long tempTimeZoneOffset = getTimeZoneOffset();
    // Integer division truncates before rounding, so a +5:30 zone (19800 s) yields 5.
    long tempHours = Math.round(tempTimeZoneOffset / (60 * 60));

    String timeZoneString = "UTC";

    if (tempHours < 0) {
      // A negative value carries its own sign, e.g. "UTC-5".
      return URLEncoder.encode(timeZoneString + tempHours);
    }
    // The plus sign is URL encoded, e.g. 3600 s gives "UTC%2B1".
    return URLEncoder.encode(timeZoneString + "+" + tempHours);
  }

  public final String getMD5IMEI() {
    String tempIMEI = TMDataPhone.getIMEI(myContext);
    // A missing or "0" IMEI hashes to "0".
    return URLEncoder.encode(TMCryptography.encrypt(tempIMEI, TMCryptography.MD5_ALGORITHM));
  }

  public final String getSHA1IMEI() {
    String tempIMEI = TMDataPhone.getIMEI(myContext);
    return URLEncoder.encode(TMCryptography.encrypt(tempIMEI, TMCryptography.SHA1_ALGORITHM));
  }

  public final String getMD5Serial() {
    String tempSerial = TMDataDevice.getDeviceSerial(myContext);
    return URLEncoder.encode(TMCryptography.encrypt(tempSerial, TMCryptography.MD5_ALGORITHM));
  }

  public final String getSHA1Serial() {
    String tempSerial = TMDataDevice.getDeviceSerial(myContext);
    return URLEncoder.encode(TMCryptography.encrypt(tempSerial, TMCryptography.SHA1_ALGORITHM));
  }

  public final String getBundleIdentifier() {
    // A null package name becomes an empty string instead of an encoding error.
    if (myManifestReader.getPackageName() == null) {
      return "";
    }
    return URLEncoder.encode(myManifestReader.getPackageName());
  }

  public final String getAppVersion() {
    if (myManifestReader.getAppVersion() == null) {
      return "";
    }
    return URLEncoder.encode(myManifestReader.getAppVersion());
  }

  public final String getAppName() {
    if (myManifestReader.getApplicationName() == null) {
      return "";
    }
    return URLEncoder.encode(myManifestReader.getApplicationName());
  }

  public final String getWifiStatus() {
    // default deactivated
    String tempWifiStatus = "0";
    // Returns "0", not "disabled", when the feature, permission or manager is missing.
    if (TMTrackingFeatures.trackingFeatureEnabled(2) && checkPermission(myContext, "android.permission.ACCESS_WIFI_STATE") && myWifiManager != null) {
      if (myWifiManager.isWifiEnabled()) {
        tempWifiStatus = "enabled";
      } else {
        tempWifiStatus = "disabled";
      }
    }
    return tempWifiStatus;
  }

  /**
   * The MAC address is returned raw, not URL encoded, and is "" when unavailable.
   */
  public String getMacAddress() {
    String tempWifiMac = "";
    if (TMTrackingFeatures.trackingFeatureEnabled(2) && checkPermission(myContext, "android.permission.ACCESS_WIFI_STATE") && myWifiManager != null) {
      WifiInfo tempWifiInfo = myWifiManager.getConnectionInfo();
      if (tempWifiInfo == null) {
        tempWifiMac = "";
      } else {
        tempWifiMac = tempWifiInfo.getMacAddress();
        if (TextUtils.isEmpty(tempWifiMac)) {
          tempWifiMac = "";
        }
      }
    }
    return tempWifiMac;
  }

  public String getMD5MacAddress() {
    String tempWifiMacAddress = "";
    String macAddress = getMacAddress();
    // An empty MAC gives "" rather than the "0" that TMCryptography would return.
    if (!TextUtils.isEmpty(macAddress)) {
      if (!macAddress.equalsIgnoreCase("")) {
        tempWifiMacAddress = URLEncoder.encode(TMCryptography.encrypt(macAddress, TMCryptography.MD5_ALGORITHM));
      }
    }
    return tempWifiMacAddress;
  }

  public String getSHA1MacAddress() {
    String tempWifiMacAddress = "";
    String macAddress = getMacAddress();
    if (!TextUtils.isEmpty(macAddress)) {
      if (!macAddress.equalsIgnoreCase("")) {
        tempWifiMacAddress = URLEncoder.encode(TMCryptography.encrypt(macAddress, TMCryptography.SHA1_ALGORITHM));
      }
    }
    return tempWifiMacAddress;
  }

  /**
   * The SSID is returned raw, not URL encoded, and is "" when unavailable.
   */
  public String getWifiSSID() {
    String ssid = "";
    if (TMTrackingFeatures.trackingFeatureEnabled(2) && checkPermission(myContext, "android.permission.ACCESS_WIFI_STATE") && myWifiManager != null) {
      WifiInfo tempWifiInfo = myWifiManager.getConnectionInfo();
      if (tempWifiInfo == null) {
        ssid = "";
      } else {
        ssid = tempWifiInfo.getSSID();
        if (TextUtils.isEmpty(ssid)) {
          ssid = "";
        }
      }
    }
    return ssid;
  }

  public final String getDeviceModel() {
    if (Build.MODEL == null) {
      return "";
    }
    return URLEncoder.encode(Build.MODEL);
  }

  public final String getOSVersion() {
    if (Build.VERSION.RELEASE == null) {
      return "";
    }
    return URLEncoder.encode(Build.VERSION.RELEASE);
  }

  public final String retrieveCarrier() {
    // SIM values are only read while the SIM is ready; otherwise "" is returned.
    if (checkPermission(myContext, Manifest.permission.READ_PHONE_STATE) && myTelephonyManager != null) {
      if (myTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
        if (myTelephonyManager.getSimOperatorName() == null) {
          return "";
        }
        return URLEncoder.encode(myTelephonyManager.getSimOperatorName());
      }
    }
    return "";
  }

  public final String retrieveSimNetworkCode() {
    if (checkPermission(myContext, Manifest.permission.READ_PHONE_STATE) && myTelephonyManager != null) {
      if (myTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
        if (myTelephonyManager.getSimOperator() == null) {
          return "";
        }
        return URLEncoder.encode(myTelephonyManager.getSimOperator());
      }
    }
    return "";
  }

  public final String retrieveMobileNetworkCode() {
    // No permission check here; this relies on the manager being null unless the permission was
    // held at construction.
    if (myTelephonyManager == null || myTelephonyManager.getNetworkOperator() == null) {
      return "";
    }
    return URLEncoder.encode(myTelephonyManager.getNetworkOperator());
  }

  public final String retrieveSimIdMD5Hash() {
    // Returns "0" without permission or manager, but "" when the SIM is not ready or has no
    // serial.
    if (checkPermission(myContext, Manifest.permission.READ_PHONE_STATE) && myTelephonyManager != null) {
      if (myTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
        if (myTelephonyManager.getSimSerialNumber() == null) {
          return "";
        }
        return URLEncoder.encode(TMCryptography.encrypt(myTelephonyManager.getSimSerialNumber(), TMCryptography.MD5_ALGORITHM));
      }
      return "";
    }
    return "0";
  }

  /**
   * Utility method to check if some information has already been stored in
   * the shared preferences of the app context.
   *
   * @param aKey The key string of the stored string
   * @return True if there is a stored string value for the given key and false otherwise
   */
  public boolean isStored(String aKey) {
    return myPreferences.contains(aKey);
  }

  /**
   * Utility method to store the given string under the given key in the
   * shared preferences.
   *
   * @param aKey The to be used key
   * @param aValue The value of the string that should be stored
   */
  public void store(String aKey, String aValue) {
    // commit() writes synchronously, so a value is persisted before the method returns; the event
    // counter relies on this.
    myPreferences.edit().putString(aKey, aValue).commit();
  }

  /**
   * Utility method to read from the shared preferences. If there is no
   * string stored under the given key we will return a null value.
   *
   * @param aKey The to be used key
   * @return The stored string or null
   */
  public String restore(String aKey) {
    return myPreferences.getString(aKey, null);
  }


  /**
   * Utility method to store a vector of strings in the shared preferences
   *
   * @param aKey The to be used key
   * @param aVector The string vector that should be stored
   */
  public void storeStringVector(String aKey, Vector<String> aVector) {
    // Elements are joined with single spaces, so an element containing a space comes back split,
    // e.g. ["a", "b c"] restores as ["a", "b", "c"].
    if (aVector.size() > 0) {
      StringBuilder tempStringBuilder = new StringBuilder();
      for (int i = 0; i < (aVector.size() - 1); i++) {
        tempStringBuilder.append(aVector.elementAt(i));
        tempStringBuilder.append(" ");
      }
      tempStringBuilder.append(aVector.lastElement());
      String tempOutput = tempStringBuilder.toString();
      store(aKey, tempOutput);
    } else {
      // An empty vector is stored as "" and restores as an empty vector.
      store(aKey, "");
    }
  }

  /**
   * Utility method to read a vector of strings from the shared preferences
   * that was stored previously with storeStringVector.
   *
   * @param aKey The to be used key
   * @return The stored vector of strings
   */
  public Vector<String> restoreStringVector(String aKey) {
    Vector<String> tempReturnVector = null;
    String tempInput = restore(aKey);
    // A missing key and an empty string both restore as an empty vector, never null.
    if (tempInput == null || (tempInput.length() == 0)) {
      tempReturnVector = new Vector<String>();
    } else {
      // split drops trailing empty strings, so trailing empty elements are lost.
      String[] tempERA = tempInput.split(" ");
      tempReturnVector = new Vector<String>();
      for (int i = 0; i < tempERA.length; i++) {
        tempReturnVector.add(tempERA[i]);
      }
    }
    return tempReturnVector;
  }


  /**
   * Utility method to check if a permission is granted to the calling
   * process or the app itself.
   *
   * @param aContext The calling context
   * @param aPermission The permission that is to be checked
   * @return True if the permission is granted and false otherwise
   */
  public static boolean checkPermission(Context aContext, String aPermission) {
    int result = aContext.checkCallingOrSelfPermission(aPermission);
    return (result == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Logs a public error if the internet permission is missing
   */
  public void permissionLogger() {
    // The message only appears when the user debug mode is on.
    if (!checkPermission(myContext, Manifest.permission.INTERNET)) {
      TMLogger.PublicError("Melnovio Tracking SDK needs android.permission.INTERNET to operate properly.");
      TMLogger.PublicError("Please add the needed permission(s) to your AndroidManifest.xml");
    }
  }


  /**
   * @return The current version of the Melnovio Android SDK as string
   */
  public String getSDKVersion() {
    // Fixed SDK version string.
    return "1.6.1";
  }

  /**
   * Get the current counter integer value for the given key from the storage
   * and increase it by one. If this is the first invocation the storage will be
   * initialised to 1. The incremented value will be returned to the user.
   *
   * @param aKey The key for the to be used stored counter
   * @return An incremented counter integer for the given key
   */
  public int getEventCounterForKey(String aKey) {
    int tempCounter = 1;
    if (this.isStored(aKey)) {
      // Throws NumberFormatException if the key holds a non-numeric value stored elsewhere.
      tempCounter = Integer.parseInt(this.restore(aKey)) + 1;
    }
    // Example: first call stores and returns 1, the next returns 2.
    this.store(aKey, String.valueOf(tempCounter));
    return tempCounter;
  }


  public void logInfoForEventType(String aURL, String a14Message, String a15Message) {
    // Substring matches, so "TMEvent=145" also logs the event 14 message, and both may log for one
    // URL.
    if (aURL.contains("TMEvent=14")) {
      TMLogger.PublicInfo(a14Message);
    }
    if (aURL.contains("TMEvent=15")) {
      TMLogger.PublicInfo(a15Message);
    }
  }

  /**
   * Deactivates the Melnovio SDK
   */
  public void setSDKInactive() {
    // The in-memory flag and the stored marker are set together so this instance and future ones
    // agree.
    mySDKActive = false;
    this.store("TMSDKActive", "1");
  }

  /**
   * @return Return if our SDK should be active or not
   */
  public boolean isSDKActive() {
    return mySDKActive;
  }

  public static boolean currentAPIVersionAtLeast(int version) {
    return (getAPILevel() >= version);
  }

  public static int getAPILevel() {
    return Build.VERSION.SDK_INT;
  }
}
