/*
 * Builds the query string sent with tracking requests. Each public method first fills a
 * StringBuilder with its event-specific parameters, then hands it to
 * generateStandardRequestString, which appends the shared device, app and configuration parameters
 * and returns the text. Every pair goes through addLine, which writes "?" before the first pair
 * and "&" before later ones, so the event-specific pairs must come first. Values gated by tracking
 * features 0 to 3 are added only when the feature is enabled and, where checked, the runtime
 * permission is granted.
 */
package com.melnovio.tracking.core.network.get;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.melnovio.tracking.core.TMConfig;
import com.melnovio.tracking.core.util.TMUtility;
import com.melnovio.tracking.environment.TMDataApp;
import com.melnovio.tracking.environment.TMDataDevice;
import com.melnovio.tracking.environment.TMDataFB;
import com.melnovio.tracking.environment.TMDataUser;
import com.melnovio.tracking.environment.TMTrackingFeatures;

import java.net.URLEncoder;

/**
 * This helper class abstracts the process of setting up an url-string to call.
 */
class TMRequestStringBuilder {
    
    /**
     * Supplies the event counters, hashed identifiers and device and app values read while
     * building every request.
     */
    private TMUtility myUtility;
    /**
     * Used for permission checks and for display and install data.
     */
    private Context myContext;
    
    public TMRequestStringBuilder (TMUtility aUtility, Context aContext) {
        myUtility = aUtility;
        myContext = aContext;
    }
    
    /**
     * Produces an app-load request: the event 14 pairs followed by the shared block, for example
     * "?TMEvent=14&eventTypeCounter=...&newInstall=...&authToken=...".
     */
    public String generateRequestStringForAppload () {
        StringBuilder result = generateStandardApploadBeginningStringBuilder();
        return generateStandardRequestString(result);
    }
    
    public String generateRequestStringForAction (String aAction, long aValue, String aSubId) {
        // A null or empty action and a null or empty sub id both fall back to the same placeholder
        // text, so neither parameter is ever sent blank.
        String s = TextUtils.isEmpty (aAction) ? "No_Action_Key_Set" : aAction;
        String s1 = TextUtils.isEmpty (aSubId) ? "No_Action_Key_Set" : aSubId;
        StringBuilder result = new StringBuilder();
        addLine (result, "TMEvent", "15");
        addLine (result, "customAction", URLEncoder.encode (s));
        // The value is sent multiplied by 1000, so 3 becomes "3000".
        addLine (result, "customActionValue", aValue * 1000L);
        addLine (result, "customActionSubId", URLEncoder.encode (s1));
        // Custom actions use their own counter key, separate from the app-load counter.
        addLine (result, "eventTypeCounter", myUtility.getEventCounterForKey ("TMCustomActionCounter"));
        return generateStandardRequestString (result);
    }
    
    public String generateRequestStringForReferrer (String aQuery) {
        StringBuilder result = generateStandardApploadBeginningStringBuilder();
        addLine (result, "fromMarket", URLEncoder.encode ("androidMarket"));
        // The re-encoded referrer pairs are appended after the shared block; each one starts with
        // "&", so they continue the same query.
        return (new StringBuilder(String.valueOf(generateStandardRequestString (result)))).append (encodeReferrer (aQuery)).toString();
    }
    
    
        
    /**
     * Shared start for app-load and referrer requests; TMEvent=14 is added to an empty builder, so
     * it receives the leading "?".
     */
    private StringBuilder generateStandardApploadBeginningStringBuilder() {
        StringBuilder result = new StringBuilder();
        addLine (result, "TMEvent", "14");
        addLine (result, "eventTypeCounter", myUtility.getEventCounterForKey ("TMApploadActionCounter"));
        addLine (result, "newInstall", TMDataApp.getInstallIdIsNew (myUtility));
        // openURL is sent only when a deep link URL is configured.
        if (!TextUtils.isEmpty(TMConfig.DEEP_LINK_URL))
            addLine (result, "openURL", URLEncoder.encode(TMConfig.DEEP_LINK_URL));
        return result;
    }
    
    /**
     * Appends the common parameters to the caller's builder in place and returns its full text, so
     * the builder must already hold the event-specific pairs.
     */
    private String generateStandardRequestString (StringBuilder aBuilder) {
        myUtility.permissionLogger();
        
        addLine(aBuilder, "authToken", URLEncoder.encode(TMConfig.AUTHENTICATION_TOKEN));
        
        addLine(aBuilder, "SDKVersion", URLEncoder.encode(myUtility.getSDKVersion()));
        
        // DATA PROVIDED WHEN READ_PHONE_STATE PERMISSION IS AVAILABLE
        if (TMTrackingFeatures.trackingFeatureEnabled(0) && TMUtility.checkPermission(myContext, Manifest.permission.READ_PHONE_STATE)) {
            addLine(aBuilder, "MD5", URLEncoder.encode(myUtility.getMD5IMEI()));
            addLine(aBuilder, "SHA1", URLEncoder.encode(myUtility.getSHA1IMEI()));
            addLine(aBuilder, "serialMD5", URLEncoder.encode(myUtility.getMD5Serial()));
            addLine(aBuilder, "serialSHA1", URLEncoder.encode(myUtility.getSHA1Serial()));
            addLine(aBuilder, "simSerialMD5", URLEncoder.encode(myUtility.retrieveSimIdMD5Hash()));
        }
        
        // DATA PROVIDED WHEN ACCESS_WIFI_STATE PERMISSION IS AVAILABLE
        if (TMTrackingFeatures.trackingFeatureEnabled(2) && TMUtility.checkPermission(myContext, Manifest.permission.ACCESS_WIFI_STATE)) {
            addLine(aBuilder, "wifiStatus", myUtility.getWifiStatus());
            addLine(aBuilder, "MACPLAIN", URLEncoder.encode(myUtility.getMacAddress()));
            addLine(aBuilder, "MACMD5", URLEncoder.encode(myUtility.getMD5MacAddress()));
            addLine(aBuilder, "MACSHA1", URLEncoder.encode(myUtility.getSHA1MacAddress()));
            addLine(aBuilder, "wifiSSID", URLEncoder.encode(myUtility.getWifiSSID()));
        }
        
        // DATA PROVIDED WHEN READ_PHONE_STATE PERMISSION IS AVAILABLE
        if (TMTrackingFeatures.trackingFeatureEnabled(1) && TMUtility.checkPermission(myContext, Manifest.permission.READ_PHONE_STATE)) {
            addLine(aBuilder, "simNetworkCode", URLEncoder.encode(myUtility.retrieveSimNetworkCode()));
            addLine(aBuilder, "carrier", URLEncoder.encode(myUtility.retrieveCarrier()));
            addLine(aBuilder, "mobileNetworkCode", URLEncoder.encode(myUtility.retrieveMobileNetworkCode()));
        }
        
        // ANDROID ID
        if (TMTrackingFeatures.trackingFeatureEnabled(3)) {
            addLine(aBuilder, "androidID", URLEncoder.encode(myUtility.getAndroidId()));
        }
        
        addLine(aBuilder, "installID", URLEncoder.encode(TMDataApp.getInstallId (myUtility)));
        
        addLine(aBuilder, "nanoTime", myUtility.getNanotime());
        
        addLine(aBuilder, "country", URLEncoder.encode(TMDataUser.getLocale()));
        addLine(aBuilder, "screenHeight", TMDataDevice.getDisplayHeight (myContext));
        addLine(aBuilder, "screenWidth", TMDataDevice.getDisplayWidth (myContext));
        addLine(aBuilder, "screenDensity", TMDataDevice.getDisplayDensity (myContext));
        
        addLine(aBuilder, "appName", URLEncoder.encode(myUtility.getAppName()));
        addLine(aBuilder, "appVersion", URLEncoder.encode(myUtility.getAppVersion()));
        addLine(aBuilder, "bundleIdentifier", URLEncoder.encode(myUtility.getBundleIdentifier()));
        
        addLine(aBuilder, "deviceModel", URLEncoder.encode(myUtility.getDeviceModel()));
        addLine(aBuilder, "OS", "android"); 
        addLine(aBuilder, "OSVersion", myUtility.getOSVersion());
        
        addLine(aBuilder, "timeZone", URLEncoder.encode(myUtility.getTimeZone()));
        addLine(aBuilder, "timeZoneOffset", myUtility.getTimeZoneOffset());
        
        
        // Sends the configured debug flag as "1" or "0".
        addLine(aBuilder, "debugMode", TMConfig.USER_DEBUG_MODE ? "1" : "0");
        
        addLine(aBuilder, "APILevel", TMUtility.getAPILevel());
        
        addLine(aBuilder, "installTime", TMDataApp.getInstallTime(myContext));
        addLine(aBuilder, "updateTime", TMDataApp.getUpdateTime(myContext));
        addLine(aBuilder, "appSize", TMDataApp.getAPKSize(myContext));
        
        // FACEBOOK ATTRIBUTION
        addLine(aBuilder, "fbattribution", URLEncoder.encode(TMDataFB.getFacebookAttributionId(myContext)));
        
        
        return aBuilder.toString();
    }
    
    /**
     * Appends the value exactly as given, so callers must URL-encode string values themselves; a
     * null builder is silently ignored.
     */
    private void addLine (StringBuilder aBuilder, String aParameter, String aValue) {
        if (aBuilder != null)
            if (aBuilder.length() == 0) {
                aBuilder.append ("?").append (aParameter).append ("=").append (aValue);
            } else {
                aBuilder.append ("&").append (aParameter).append ("=").append (aValue);
            }
    }
    
    /**
     * Numbers need no encoding, so these overloads only convert the value to text.
     */
    private void addLine (StringBuilder aBuilder, String aParameter, int aValue) {
        addLine(aBuilder, aParameter, String.valueOf (aValue));
    }
    
    private void addLine (StringBuilder aBuilder, String aParameter, long aValue) {
        addLine (aBuilder, aParameter, String.valueOf(aValue));
    }

    /**
     * Re-encodes a referrer query pair by pair. For "utm_source=a b&x&k=v=w", the first pair
     * becomes "&utm_source=a+b". "x" has no "=" and is dropped. In "k=v=w", the extra "=w" is
     * encoded as "%3Dw", giving "&utm_source=a+b&k=v%3Dw".
     */
    private String encodeReferrer (String referrer) {
        if (!TextUtils.isEmpty(referrer)) {
            StringBuilder result = new StringBuilder();
            String[] params = referrer.split("&");
            for (String s : params) {
                String[] data = s.split ("=");
                // String.split drops trailing empty strings, so "key=" also yields one element and
                // is skipped.
                if (data.length > 1)
                    for (int i = 0; i<data.length; i++)
                        switch (i) {
                            case 0 : {
                                        result.append ("&").append (URLEncoder.encode (data[i]));
                                       }
                                       break;
                            case 1 : {
                                         result.append ("=").append (URLEncoder.encode(data[i]));
                                       }
                                       break;
                            default : {
                                            // Any part after the second "=" is encoded together
                                            // with its "=", so it stays inside the value.
                                            result.append (URLEncoder.encode ("=" + data[i]));
                                      }
                                      break;
                        }
            }
            return result.toString();
        }
        // A null or empty referrer contributes nothing to the request.
        return "";
    }
}
