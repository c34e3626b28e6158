/*
 * Handles a broadcast carrying a "referrer" extra: rebuilds the referrer from its name=value
 * pairs, turning a debugMode=1 pair into the user debug mode flag instead of passing it on, then
 * hands the result to TMUniversalTrackingInternal.saveReferrerData. Any exception is printed and
 * sent through TMErrorTracker.
 */
package com.melnovio.tracking.environment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melnovio.tracking.core.TMConfig;
import com.melnovio.tracking.core.TMUniversalTrackingInternal;
import com.melnovio.tracking.core.network.get.TMErrorTracker;
import com.melnovio.tracking.core.util.TMLogger;
import com.melnovio.tracking.core.util.TMUtility;

public class TMInstallBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context aContext, Intent aIntent) {
    try {
      Bundle extras = aIntent.getExtras();
      // A missing extras bundle or referrer throws a NullPointerException here or at split, which
      // ends in the error branch.
      String aReferrer = extras.getString("referrer");

      // strip the debug mode flag from the referrer and enable the user debug mode instead
      StringBuilder referrerWithoutDebugMode = new StringBuilder();
      String[] referrerData = aReferrer.split("&");
      for (String parameter : referrerData) {
        String[] nameValuePair = parameter.split("=");
        // Parts without exactly one "=" are dropped; for example "a=b&c&d=e=f" keeps only "a=b".
        if (nameValuePair.length == 2) {
          if (nameValuePair[0].equals("debugMode") && nameValuePair[1].equals("1")) {
            TMConfig.USER_DEBUG_MODE = true;
          } else {
            // A separator is added only between kept parts, so the result never starts with "&".
            if (referrerWithoutDebugMode.length() != 0) {
              referrerWithoutDebugMode.append("&");
            }
            referrerWithoutDebugMode.append(parameter);
          }
        }
      }

      TMLogger.PublicInfo("Melnovio broadcast receiver got intent: " + aIntent.getAction());

      TMUniversalTrackingInternal uTracking = new TMUniversalTrackingInternal(aContext);
      uTracking.saveReferrerData(referrerWithoutDebugMode.toString());
    } catch(Exception e) {
      e.printStackTrace();
      TMErrorTracker et = new TMErrorTracker(new TMUtility(aContext));
      et.addStandardData(e, "TMInstallBroadcastReceiver.onReceive", "context-intent");
      et.sendErrorData();
    }
  }
}
