package com.melnovio.tracking.core;

/**
 * This is the configuration-class for the Melnovio Tracking SDK.
 */
public class TMConfig {
	
		
	//----------------------------------------------------------------
	//|  General Constants
	//----------------------------------------------------------------

	/** Melnovio Tracking SDK Version */
	public static final String SDK_VERSION = "1.6.1";
	
	/** Melnovio Logging-Tag */
	public static final String TM_LOGGING_TAG = "TMUniversalSDK";
	
	/**
	 * Whether the user activated the debug mode
	 */
	public static boolean USER_DEBUG_MODE = false;
	
	/**
	 * Internal debug mode flag
	 */
	public static final boolean DEBUG_MODE = false;
	
	/**
	 * The authentication Token 	
	 */
	public static String AUTHENTICATION_TOKEN = null;
	
	/** TM Domains to try; the system property "melnovio.domains" (space-separated) points them elsewhere */
	public static final String [] KNOWN_DOMAINS    = System.getProperty("melnovio.domains", "https://udelivery.melnovio.net/ https://udelivery.melnovio.com/").split(" ");
	
	/** Deep link URL sent with the appload */
	public static String DEEP_LINK_URL = null;
	
	//----------------------------------------------------------------
	//|  Service
	//----------------------------------------------------------------
	
 	/**	The service used to track an app start event: trackAppEvent/1.0/ */
 	public static final String TRACKING_SERVICE = "trackAppEvent/1.0/";
 	
 	/**	The service used to report SDK errors: trackSDKError/1.0/ */
 	public static final String ERROR_SERVICE = "trackSDKError/1.0/";
 	
 	//----------------------------------------------------------------
	//|	Stored data keys
	//----------------------------------------------------------------
	
 	/**	The persisted install ID. */
 	public static final String STORED_INSTALL_ID_KEY = "TMInstallId";	
 	
 	/**	The persisted install ID new. */
 	public static final String STORED_INSTALL_ID_NEW_KEY = "TMInstallIdNew";	
 	
 	/**	The persisted URLs. */
 	public static final String STORED_URLS_KEY = "TMPersistedURLS";
 	
 	/**	The persisted number of failed URL tries. */
 	public static final String STORED_FAILED_URLS_COUNTER_KEY = "TMFailedUrlsInARow";	
 	
 	/**	The persisted custom action keys prefix. */
 	public static final String STORED_ACTION_KEY_PREFIX = "TMCustomAction";
 	
 	/**	Separator of the custom action values */
 	public static final String STORED_STRING_SEPARATOR = " ";
 	
 	/**	No action value string */
 	public static final String NO_ACTION_KEY_SET = "No_Action_Key_Set";
 	
 	/**	The persisted app load event counter key. */
 	public static final String STORED_APPLOAD_ACTION_COUNTER_KEY = "TMApploadActionCounter";
 	
 	/**	The persisted custom event counter key. */
 	public static final String STORED_CUSTOM_ACTION_COUNTER_KEY = "TMCustomActionCounter";

	
	/** Key for the stored referrer data. */
 	public static final String STORED_REFERRER_DATA = "TMStoredReferrrerData";	
 	
	/** Key for the SDK activation state. */
 	public static final String STORED_SDK_DECATIVATION_KEY = "TMSDKActive";

    //----------------------------------------------------------------
    //|	Measurement-Parameter Keys
    //----------------------------------------------------------------

    /**	Event type counter parameter key. */
    public static final String PARAM_EVENT_TYPE_COUNTER = "eventTypeCounter";

    /**	Event parameter key. */
    public static final String PARAM_EVENT = "TMEvent";

    /** Authentication-Token parameter */
    public static final String PARAM_AUTHENTCATION_TOKEN = "authToken";

	/** App name parameter */
	public static final String PARAM_APP_NAME = "appName";

	/** App version parameter */
	public static final String PARAM_APP_VERSION = "appVersion";

	/** Carrier-name parameter */
	public static final String PARAM_CARRIER = "carrier";

	/** Carrier country code parameter */
	public static final String PARAM_COUNTRY = "country";

	/** Device-model parameter */
	public static final String PARAM_DEVICE_MODEL = "deviceModel";

	/** Mobile Network Code parameter */
	public static final String PARAM_MOBILE_NETWORK_CODE = "mobileNetworkCode";

	/** Operativ-system parameter */
	public static final String PARAM_OS = "OS";

	/** Operativ-system-version parameter */
	public static final String PARAM_OS_VERSION = "OSVersion";

	/** Time when the hit was send parameter */
	public static final String PARAM_SEND_TIME = "sendTime";

	/** Screen width parameter */
	public static final String PARAM_SCREEN_WIDTH = "screenWidth";

	/** Screen height parameter */
	public static final String PARAM_SCREEN_HEIGHT = "screenHeight";

	/** Screen density */
	public static final String PARAM_SCREEN_DENSITY = "screenDensity";

	/** The Application installtime */
	public static final String PARAM_INSTALL_TIME = "installTime";

    /** The Apps size */
    public static final String PARAM_APP_SIZE = "appSize";

	/** Install-identifier parameter */
	public static final String PARAM_INSTALL_ID = "installID";

	public static final String PARAM_BUNDLE_IDENTIFIER = "bundleIdentifier";

	public static final String PARAM_NANO_TIME = "nanoTime";

	public static final String PARAM_UPDATE_TIME = "updateTime";

	/** The WiFi SSID */
	public static final String PARAM_WIFI_SSID = "wifiSSID";

	/** The WIFI enabling state */
	public static final String PARAM_WIFI_ENABELED = "wifiStatus";

	/** The android ID */
	public static final String PARAM_ANDROID_ID = "androidID";

	/** The custom action parameter */
 	public static final String PARAM_CUSTOM_ACTION = "customAction";

	/** The custom action sub id parameter */
	public static final String PARAM_CUSTOM_ACTION_SUB_ID = "customActionSubId";

	/** The custom action value parameter */
	public static final String PARAM_CUSTOM_ACTION_VALUE = "customActionValue";

	/** The custom IMEI MD5 parameter */
	public static final String PARAM_MD5_IMEI = "MD5";

	/** The custom IMEI SHA1 parameter */
	public static final String PARAM_SHA1_IMEI = "SHA1";

	/** The MacAddress parameter MD5 encrypted */
	public static final String PARAM_MD5_MAC = "MACMD5";

	/** The MacAddress parameter SHA1 encrypted */
	public static final String PARAM_SHA1_MAC = "MACSHA1";

	/** The MacAddress parameter PLAIN text */
	public static final String PARAM_MD5_PLAIN = "MACPLAIN";

	/** The api level parameter */
    public static final String PARAM_API_LEVEL = "APILevel";

	/** The sdk version level parameter */
	public static final String PARAM_SDK_VERSION = "SDKVersion";

	/** The debug mode parameter */
 	public static final String PARAM_DEBUG_MODE = "debugMode";

 	/** The deep link parameter */
 	public static final String PARAM_DEEP_LINK = "openURL";

    /**	MD5ed SIM Id parameter. */
    public static final String PARAM_SIM_ID_MD5 = "simSerialMD5";

    /**	MD5ed device serial Id parameter. */
    public static final String PARAM_MD5_SERIAL = "serialMD5";

    /** SHA1-encryped device serial Id parameter. */
    public static final String PARAM_SHA1_SERIAL = "serialSHA1";

    /**	SIM network code parameter. */
    public static final String PARAM_SIM_NETWORK_CODE = "simNetworkCode";

    /**	New install parameter. */
    public static final String PARAM_NEW_INSTALL = "newInstall";
	
	/**	Timezone parameter. */
    public static final String PARAM_TIME_ZONE = "timeZone";

	/** FB attribution. */
	public static final String PARAM_FB_ATTRIBUTION = "fbattribution";
	/**	Timezone offset parameter. */
    public static final String PARAM_TIME_ZONE_OFFSET = "timeZoneOffset";
	
    /**	Indicates whether the install referrer was fired from the market. */
 	public static final String PARAM_MARKET_REFERRER_INDICATOR = "fromMarket";
 	
    /**	Android market indicator value. */
 	public static final String TM_ANDROID_MARKET_INDICATOR = "androidMarket";
	
	/**	Identifier for tracking events when keys were saved after second try to store them */
    public static final String INSTALL_ID_NEW_KEY = "new";
    
    /**	Identifier for tracking events when keys were saved on the first try */
    public static final String INSTALL_ID_OLD_KEY = "old";
	
	//----------------------------------------------------------------
	//|	Event Types
	//----------------------------------------------------------------	
	
	/** First start event type */
 	public static final String EVENT_TYPE_APPLOAD = "14";
 	
 	/** Custom action event type */
 	public static final String EVENT_TYPE_ACTION = "15";
	
	//----------------------------------------------------------------
	//|	Network connection values
	//----------------------------------------------------------------
	
	/** Time out milliseconds(integer) for connection */
 	public static final int TIMEOUT_CONNECT_MILLIS = 5000; 	
	
	/** Time out milliseconds(integer) for reading */
 	public static final int TIMEOUT_READ_MILLIS = 5000;	
 	
 	/** Buffer size for streams */
 	public static final int STREAM_BUFFER_SIZE = 2048;
 	
	/** The amount of different 'trying-to-send-URLs' in a row this SDK shall take at most. */
 	public static final short MAX_FAILED_REQUESTS_IN_A_ROW = 50;
 	
	/** Maximal number of stored tracking events */
 	public static final short MAX_QUEUED_REQUESTS = 50;
 			
	/** The amount of milliseconds before resending the failed tracking request */
 	public static final int RETRY_DELAY = 300000;
	
 	/** The number of milliseconds of one hour. */
 	public static final int ONE_HOUR_IN_MILLISECONDS = 3600000;	
	
	//----------------------------------------------------------------
	//|	Formatting 
	//----------------------------------------------------------------
	
	/** 1ct = 1000 microCents */
 	public static final int MILLICENT_MULTIPLIER = 1000;
 	
 	/** Nanoseconds per millisecond. */
 	public static final int NANOSECOND_MULTIPLIER = 1000000;
 	
 	//----------------------------------------------------------------
	//|	Empty String Value
	//----------------------------------------------------------------	

	/** Empty string Value */
	public static final String EMPTY_STRING = "";
	//----------------------------------------------------------------
	//|	ERROR 
	//----------------------------------------------------------------		
	
 	/** Key for the error message. */
 	public static final String TM_ERROR_STRING_KEY = "ErrorString";
 	
	/** The stack trace while something serious went wrong. */
 	public static final String TM_ERROR_STACK_TRACE_KEY = "StackTrace";
 	
	/** The method with several parameters while something serious went wrong. */
 	public static final String TM_ERROR_METHOD_PARAMETERS_KEY = "MethodParameters";
 	
	/** The method name while something serious went wrong. */
 	public static final String TM_ERROR_METHOD_NAME_KEY = "MethodName";
 	
	/** Placeholder when no parameters are available */
	public static final String NO_PARAMETER = "no-params";		
	//----------------------------------------------------------------
	//|	CARRIER & SIM STATE
	//----------------------------------------------------------------	
	
	/** A constant indicating that we're not able to query the cellular carrier name */
 	public static final String NO_CARRIER = EMPTY_STRING;
 	
	/** A constant indicating that the SIM's state is not queryable (no SIM available) */
 	public static final String NO_SIM = EMPTY_STRING;
 	
	/** A constant indicating that we're not able to query the SIM's network code */
 	public static final String NO_SIM_NETWORK_CODE = EMPTY_STRING;
 	
	//----------------------------------------------------------------
	//|	WIFI STATES
	//----------------------------------------------------------------	
	
	/** A constant indicating that WIFI is ENABELED */
 	public static final String WIFI_ENABELED = "enabled";
 	
 	/** A constant indicating that WIFI is DISABELED */
 	public static final String WIFI_DISABELED = "disabled";
 	
	//----------------------------------------------------------------
	//|	Time zones & locales 
	//----------------------------------------------------------------	

	/** The UTC time zone identifier */
 	public static final String UTC_STRING = "UTC";
 	
 	/** The ISO-language-code for german locale */
 	public static final String LOCALE_DE = "de";

	//----------------------------------------------------------------
	//|	Special strings 
	//----------------------------------------------------------------
	
    public static final String AMP = "&";
    
    public static final String COLON = ":";
    
    /**
     * setAuthenticationToken compares the MD5 result against this value, ignoring case, to reject
     * it. Changing the value changes that check.
     */
    public static final String ZERO = "0";
    
    public static final String DASH = "-";
    
    public static final String PLUS = "+";
    
    public static final String NEWLINE = "\n";
    
    public static final String EQL = "=";
    
    public static final String QST = "?";
    
    //----------------------------------------------------------------
    //|	ANDROID REFERRER KEY
    //----------------------------------------------------------------
    
    public static final String ANDROID_REFERRER_KEY = "referrer";
    
    //----------------------------------------------------------------
    //|	ANDROID DEVICE SERIAL NUMBER KEY
    //----------------------------------------------------------------
    
    public static final String ANDROID_SERIAL_NUMBER_KEY = "ro.serialno";	
    
    //----------------------------------------------------------------
    //|	CONTENT ENCODING 
    //----------------------------------------------------------------
    
    /** Url-request content encoding */
    public static final String CONTENT_ENCODING = "UTF-8";

	//----------------------------------------------------------------
	//|	Permissions needed by SDK user 
	//----------------------------------------------------------------

	/** Definitions taken from android.Manifest.permission.INTERNET */
    public static final String PERMISSION_INTERNET = "android.permission.INTERNET";
    
	/** Definitions taken from android.Manifest.permission.READ_PHONE_STATE */
    public static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    
	/** Definitions taken from android.Manifest.permission.ACCESS_WIFI_STATE */
    public static final String PERMISSION_WIFI = "android.permission.ACCESS_WIFI_STATE";
    
	//----------------------------------------------------------------
	//|	ERROR TO PUBLIC MESSAGES 
	//----------------------------------------------------------------    
    
	/** Error for the user - prefix */
 	public static final String SDK_TO_USER_ERROR_MSG_PREFIX = "Melnovio Tracking SDK needs ";
 	
	/** Error for the user - suffix */
 	public static final String SDK_TO_USER_ERROR_MSG_SUFFIX = " to operate properly.";
 	
	/** Error for the user - bottom line */
 	public static final String SDK_TO_USER_ERROR_MSG_BOTTOM_LINE = "Please add the needed permission(s) to your AndroidManifest.xml";
 	
	/** Error for the user - if MelnovioTracker wasn't initialised */
 	public static final String SDK_TO_USER_ERROR_MSG_NOT_INITIALIZED = "You have to initialize the SDK before using it.";
 	
 	//----------------------------------------------------------------
 	//|	IMPORTANT
 	//----------------------------------------------------------------
 	
 	/** Name of the handler thread */
 	public static final String HANDLER_THREAD_NAME = "TMTandlerThread";
 	 	
 	//----------------------------------------------------------------------------------------
	//|	APp folder URL.
	//----------------------------------------------------------------------------------------	
				
	/** Library folder path */	
	public static final String LIB_FOLDER_URL = "/lib";
	
	//----------------------------------------------------------------------------------------
	//|	Other
	//----------------------------------------------------------------------------------------
	
	public static final String OS = "android";
	public static final String INTENT_PARAMETER = "intent";
	public static final String CONTEXT_PARAMETER = "context";
	
	/** Threshold for exceptions*/
 	public static final int MAX_EXCEPTIONS = 5;
 	
 	/** Get method name*/
 	public static final String GET_METHOD_NAME = "get";
}
