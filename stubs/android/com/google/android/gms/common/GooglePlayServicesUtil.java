/*
 * Stand-in for Google Play services (a program on the device that is not here). Services count as
 * available when the app's manifest carries the com.google.android.gms.version meta-data that the
 * real library requires.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.containsKey("com.google.android.gms.version"))
				return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ConnectionResult.SERVICE_MISSING;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services are missing.").create();
	}
}
