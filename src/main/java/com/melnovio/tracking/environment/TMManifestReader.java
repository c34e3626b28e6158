/*
 * Reads the app's package name, version name and label from the PackageManager once, in the
 * constructor, and exposes them through getters. The TMUtility argument is not used here.
 */
package com.melnovio.tracking.environment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.melnovio.tracking.core.util.TMUtility;

/**
 *
 * Class TMManifestReader.
 * Reads package name, application name and version from the package manager.
 *
 */

public class TMManifestReader {
	private final String myPackageName;
	private String myPackageVersion;
	private String myApplicationName;

	public TMManifestReader(Context aContext, TMUtility aTMUtility) {
		Context bufferedContext = aContext.getApplicationContext();
		final PackageManager packageManager = bufferedContext.getPackageManager();
		myPackageName=bufferedContext.getPackageName();

		try {
			// versionName may be null when the package declares none, so getAppVersion can return
			// null.
			myPackageVersion = packageManager.getPackageInfo(aContext.getPackageName(), 0).versionName;
			ApplicationInfo appInfo = packageManager.getApplicationInfo(myPackageName, 0);
			myApplicationName = packageManager.getApplicationLabel(appInfo).toString();
		}
		catch (Exception e) {
			// Any lookup failure resets both values, so a version already read is replaced by "0"
			// if the label lookup throws.
			myPackageVersion = "0";
			myApplicationName = "";
		}


	}
	
    public String getAppVersion() {
        return myPackageVersion;
    }

    public String getPackageName() {
        return myPackageName;
    }
    
    public String getApplicationName() {
        return myApplicationName;
    }

}
