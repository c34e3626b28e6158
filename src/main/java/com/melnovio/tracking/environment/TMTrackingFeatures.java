package com.melnovio.tracking.environment;

import com.melnovio.tracking.core.util.TMLogger;

/**
 *
 * Class TMTrackingFeatures.
 * Provides a list of possible device related items to track and delivers whether each of them is enabled.
 *
 */

public class TMTrackingFeatures {
	
	public static final int FEATURE_DEVICE_IDS = 0;
	public static final int FEATURE_CARRIER_INFO = 1;
	public static final int FEATURE_WIFI_STATE = 2;
    public static final int FEATURE_ANDROID_ID = 3;
	
	/**
	 * Flags are static, so they are shared process-wide, and all start enabled. No method sets
	 * them back to true, so a disabled feature stays off for the life of the process.
	 */
	private static boolean device_ids = true;
	private static boolean carrier_info = true;
	private static boolean wifi_state = true;
    private static boolean android_id = true;
	
	/**
	 * Deactivates a tracking feature.
	 * 
	 * @param aFeature feature which should be deactivated.
	 * */
	public synchronized static void disableTrackingFeature(int aFeature) {
		// Unknown feature values are logged and ignored; no flag changes.
		switch (aFeature) {
		case FEATURE_DEVICE_IDS:
			TMLogger.PublicInfo("Deactivating feature \"DEVICE_IDS\".");
			device_ids = false;
			break;
		case FEATURE_CARRIER_INFO:
			TMLogger.PublicInfo("Deactivating feature \"CARRIER_INFO\".");
			carrier_info = false;
			break;
		case FEATURE_WIFI_STATE:
			TMLogger.PublicInfo("Deactivating feature \"WIFI_STATE\".");
			wifi_state = false;
			break;
        case FEATURE_ANDROID_ID:
            TMLogger.PublicInfo("Deactivating feature \"ANDROID_ID\".");
            android_id = false;
            break;
		default:
			TMLogger.PublicWarn("Feature to deactivate not recognized. Ignoring.");
			break;
		}
	}

	
	/**
	 * Checks whether a tracking feature is allowed to be tracked.
	 * 
	 * @param aFeature feature which should be tracked.
	 * */
	public synchronized static boolean trackingFeatureEnabled(int aFeature) {
		boolean ret = false;
		switch (aFeature) {
		case FEATURE_DEVICE_IDS:
			ret = device_ids;
			break;
		case FEATURE_CARRIER_INFO:
			ret = carrier_info;
			break;
		case FEATURE_WIFI_STATE:
			ret = wifi_state;
			break;
        case FEATURE_ANDROID_ID:
            ret = android_id;
            break;
		// Unknown feature values report disabled.
		default:
			break;
		}
		return ret;
	}
}
