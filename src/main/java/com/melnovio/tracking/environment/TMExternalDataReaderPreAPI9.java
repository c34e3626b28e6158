/*
 * Derives install time, update time and APK size from the file system: getFile looks up the
 * package's data directory or APK path, and the public methods read timestamps of the lib folder
 * or the APK file, or the APK's length. TMExternalDataReader uses it below API level 9 and as a
 * fallback when the package-info reader throws.
 */
package com.melnovio.tracking.environment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melnovio.tracking.core.util.TMLogger;

import java.io.File;

class TMExternalDataReaderPreAPI9 {

  private static final int DATA_DIR = 0;
  private static final int APK_FILE = 1;

  /**
   * Returns "" when the package info cannot be found or option matches neither constant.
   */
  private static String getFile(Context aContext, int option) {
    String fileName = "";

    PackageManager pm = aContext.getPackageManager();
    String packageName = aContext.getPackageName();

    try {
      PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

      switch (option) {
        case DATA_DIR:
          fileName = packageInfo.applicationInfo.dataDir;
          break;
        case APK_FILE:
          fileName = packageInfo.applicationInfo.publicSourceDir;
          break;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return fileName;
  }

  public static long getInstallTime(Context aContext) {
    String dataDir = getFile(aContext, DATA_DIR);
    TMLogger.Debug("Reading " + dataDir + "/lib Folder Date.");

    File file = new File(dataDir + "/lib");

    long result;
    String[] files = file.list();
    // With a missing folder, list returns null and lastModified returns 0, so the result is 0.
    long returnDate = file.lastModified();

    // the earliest date of the lib folder and its content is used
    if (files != null) {
      for (String aFile : files) {
        file = new File(dataDir + "/lib", aFile);
        if (returnDate > file.lastModified()) {
          returnDate = file.lastModified();
        }
      }
    }

    result = returnDate;
    TMLogger.Debug("Lib Folder Date = " + result);

    return result;
  }

  public static long getUpdateTime(Context aContext) {
    String apkFile = getFile(aContext, APK_FILE);
    TMLogger.Debug("Apk file name: " + apkFile);

    File file = new File(apkFile);
    long result = file.lastModified();
    TMLogger.Debug("APK file date = " + result);

    return result;
  }

  public static long getAPKSize(Context aContext) {
    String apkFile = getFile(aContext, APK_FILE);

    File file = new File(apkFile);
    // A missing or non-file path, including "" from getFile, yields 0 bytes.
    return file.isFile() ? file.length() : 0;
  }
}
