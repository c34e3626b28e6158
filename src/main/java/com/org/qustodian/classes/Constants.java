/*
 * Holds the app's fixed settings as static fields of one class: debug switches, preference key
 * names, intent extra keys, numeric status codes, sizes, timeouts, colors and server paths. Fields
 * that are final and set from a literal or a constant expression are compile-time constants, so
 * Java copies their values into the classes that read them, and changing one means recompiling
 * those classes. The backend URLs derived from URL_BACKEND and the colors from Color.rgb are
 * instead computed once, when the class is first loaded. MIN_FREE_INTERNAL_STORAGE and
 * STATUS_INFO_LONG_DELAY are not final, so any code can change them at run time.
 */
package com.org.qustodian.classes;

import android.graphics.Color;

/**
 * Constant values.
 */
public class Constants {
	// Release flag ?
	public static final boolean preproductionEnvironment = false;

	// Debug variables
	//Logs debug
	
	public static final boolean DEBUG_LOGSENABLED = false;
	
	
	/**
	 * Each logging target needs the master switch and its own trailing literal to both be true;
	 * with those literals left false, both targets stay off even if DEBUG_LOGSENABLED is turned
	 * on.
	 */
	public static final boolean DEBUG_LOGTOSYSTEM = DEBUG_LOGSENABLED && false;
	
	/**
	 * Same two-part rule as the system target: DEBUG_LOGSENABLED and this trailing literal must
	 * both be true before logging to file is enabled.
	 */
	public static final boolean DEBUG_LOGTOFILE = DEBUG_LOGSENABLED && false;
	
	//Executes slow mode download service
	public static final boolean DEBUG_DOWNLOADS_ONDEMAND = false;
	
	// Application
	public static final String STORE_APPLICATION_NAME = "Qustodian";
	/**
	 * This is the name of a stored preference key, not a version number; the version strings
	 * themselves follow.
	 */
	public static final String STORE_APPLICATION_VERSION = "appVersion";
	public static final String APP_VERSION = "2.2.6";
	public static final String APP_VERSIONDEBUG = "2.2.6 (RC 3)";
	public static final boolean STORECONTENT_UPDATEDNAMES = true;
	
	//Actions to Download Service
	public static final int ACTION_HACER_VISIBLE = 0;
	/**
	 * Action codes are plain ints, so each value must stay distinct from the others in the group,
	 * 0 through 2.
	 */
	public static final int ACTION_ELIMINAR_MENSAJE = 1;
	public static final int ACTION_FORZAR_SINCRONIZACION = 2;

	// Country
	public static final int USER_COUNTRY_UK = 0, USER_COUNTRY_SPAIN = 1;

	/**
	 * These are dialling codes, separate from the 0/1 country indexes above; each COUNTRY_PREFIX
	 * string is "00" followed by the matching code, e.g. 34 gives "0034".
	 */
	public static final int USER_COUNTRYCODE_SPAIN = 34, USER_COUNTRYCODE_UK = 44;
	/**
	 * Each X marks one digit, so the Spanish hint is 9 characters long and the UK hint is 11.
	 */
	public static final String PHONE_NUMBER_DEFAULT_SPAIN = "6XXXXXXXX";
	public static final String PHONE_NUMBER_DEFAULT_UK = "07XXXXXXXXX";
	public static final String COUNTRY_PREFIX_SPAIN = "0034";
	public static final String COUNTRY_PREFIX_UK = "0044";
	public static final String SUPPORT_EMAIL_ES = "ayuda@offers.example";
	public static final String SUPPORT_EMAIL_UK = "support@offers.example";
	public static final String WEB_ES = "es.offers.example";
	public static final String WEB_UK = "uk.offers.example";

	// Dev platform ID
	public static final String DEV_PLATFORM = "300";
	// Url for help activity
	public static final String URL_HELP = "https://m.offers.example/private/help.html?access_mode=thin_client&device_platform=300";
	/**
	 * Each of these help, privacy and terms URLs repeats the platform number 300 inside its query
	 * string as a literal, so changing DEV_PLATFORM does not update them.
	 */
	public static final String URL_PRIVACY = "https://m.offers.example/public/policy.html?access_mode=thin_client&device_platform=300";
	public static final String URL_TERMS = "https://m.offers.example/public/terms.html?access_mode=thin_client&device_platform=300";
	public static final String URL_YOAD_BACKEND_ES = "http://es.offers.example/users/my_yoad?force_web=1";
	public static final String URL_YOAD_BACKEND_UK = "http://uk.offers.example/users/my_yoad?force_web=1";
	public static final String URL_YOAD_BACKEND = "http://www.offers.example";
	public static final String URL_REFERRER_BACKEND = "http://es.offers.example/mobile/tracking/android?";
	
	/**
	 * Scheme, host and port of the backend. The system property "qustodian.backend" (for example
	 * "http://127.0.0.1:8080") points the app at another server.
	 */
	public final static String URL_BACKEND = System.getProperty("qustodian.backend", "https://m.offers.example");
	/**
	 * URL_BACKEND is read once, when the class is first loaded, and is concatenated here and in
	 * URL_V2_BASE at that moment; setting the system property afterwards changes neither value.
	 */
	public static final String URL_PETITION = URL_BACKEND + "/api/users/";
	
	
	// Error conections
	public static final int REGISTRATION_CONNECTION_TIMEOUT = 60 * 1000;		// milisegundos
	/**
	 * 30 * 1000 = 30000 ms, half the registration timeout.
	 */
	public static final int SERVER_CONNECTION_TIMEOUT = 30 * 1000;		// milisegundos
	/**
	 * The media download limits are in milliseconds: 600000 is 10 minutes for video, 300000 is 5
	 * minutes for audio and 120000 is 2 minutes for images.
	 */
	public static final int DOWNLOAD_TIMEOUT_VIDEO = 600000;
	public static final int DOWNLOAD_TIMEOUT_AUDIO = 300000;
	public static final int DOWNLOAD_TIMEOUT_IMG = 120000;
	public static final int DOWNLOAD_NUM_REINTENTS = 3;					// Number of reintents if do not receive response

	
	// Screen size
	public static final int SMALL_SCREEN_WIDTH_PIXELS = 240;
	/**
	 * Sizes come in width/height pairs, and each width equals the height of the class below it,
	 * e.g. SMALL height 320 equals NORMAL width 320.
	 */
	public static final int SMALL_SCREEN_HEIGHT_PIXELS = 320;
	public static final int NORMAL_SCREEN_WIDTH_PIXELS = 320;
	public static final int NORMAL_SCREEN_HEIGHT_PIXELS = 480;
	public static final int LARGE_SCREEN_WIDTH_PIXELS = 480;
	public static final int LARGE_SCREEN_HEIGHT_PIXELS = 720;
	public static final int XTRA_LARGE_SCREEN_WIDTH_PIXELS = 720;
	public static final int XTRA_LARGE_SCREEN_HEIGHT_PIXELS = 1280;
	
	/**
	 * Density types are numbered 0 to 5 from lowest to highest density, in the same order as the
	 * INBOX_BRAND_SIZE values, which scale from MDPI's 50: HDPI 75 is 50 × 1.5 and XHDPI 100 is 50
	 * × 2.
	 */
	public static final int TYPE_SCREEN_LDPI = 0;
	public static final int TYPE_SCREEN_MDPI = 1;
	public static final int TYPE_SCREEN_TVDPI = 2;
	public static final int TYPE_SCREEN_HDPI = 3;
	public static final int TYPE_SCREEN_XHDPI = 4;
	public static final int TYPE_SCREEN_XXHDPI = 5;
	
	// Login status
	public static final int	LOGIN_STATUS_AUTH = 1,			// Authorized login
							LOGIN_STATUS_NO_AUTH = 2,		// Not authorized login
							LOGIN_STATUS_ERROR = 3,			// Login error
							LOGIN_STATUS_NOT_CONFIRMED = 4,	// User not confirmed
							LOGIN_STATUS_BLOCKED = 5;	// User blocked
	
	/**
	 * CreateXMLRequest.connectionType returns the literals "1" for Wi-Fi and "0" otherwise instead
	 * of reading these fields, so the two places must be kept in step by hand.
	 */
	public static final String	ACC_MODE_WIFI = "1",
								ACC_MODE_3G = "0";
	

	//Registration Status
	public static final int STATUS_INVITE_SEND_OK = 1;

	// Message status
	public static final int MESS_UNREAD = 0,
							MESS_READ = 1,
							
							MESS_NO_HIDDEN = 0,
							MESS_HIDDEN = 1,
							
							MESS_NO_NEW = 0,
							MESS_NEW = 1,
							
							MESS_DELETED = 1,
							
							MESS_MAX_NB_INTENT = 2;

	// Type of error (login page)
	public static final int ERROR_GENERAL_CONNECTION_SERVER = 0,
							ERROR_SESSION_EXPIRED = 6,
							ERROR_ROAMING = 7,
							ERROR_NO_INTERNET = 8,
							NO_ERROR = 9,
							ERROR_PARSER_SAX_EXCEPTION = 10,
							ERROR_PARSER_IO_EXCEPTION = 11;
							
	//Screen Versions
	public static final int SCREEN_TYPE_INFO=0,	//With image
							SCREEN_TYPE_RADIOBUTTON=1,
							SCREEN_TYPE_CHECKBOX=2,
							SCREEN_TYPE_INPUTTEXT=3,
							SCREEN_TYPE_VIDEO=4,
							SCREEN_TYPE_QAPP=5;
	
	// Type of image to set to inbox list images. 
	public static final int	IMG_TYPE_BRAND_ICON = 1, IMG_TYPE_MESS_ICON = 2,
							IMG_TYPE_RADIO_BUTTON = 4;
	// Type of image to set to inbox list images.
	public static final int INBOX_TYPE_IMAGE_BRAND_ICON = 1,
							INBOX_TYPE_IMAGE_MESS_ICON = 2;
	
	// Multimedia resource types
	public static final int MULTIMEDIA_RESOURCE_IMAGE = 0,
							MULTIMEDIA_RESOURCE_VIDEO = 1,
							MULTIMEDIA_RESOURCE_SOUND = 2;

	// Intents data for browser action
	public static final String	INTENT_TO_BROWER_TYPE = "intent_browser_type",
								INTENT_TO_BROWSER_TYPE_COUNTRY = "country_instance_yoad";

	// Intents data for Login action
	public static final String	INTENT_TO_LOGIN_NO_AUTO_LOGIN = "intent_login_noConnect",
								INTENT_TO_LOGIN_ERROR_ID = "intent_login_errorId",
								INTENT_TO_MESSAGE_FROM_NOTIF = "intent_mess_fromNotification",
								INTENT_TO_BKG_SERVICE = "launchMessages";
	
	public static final String INTENT_TO_MEDIAPLAYER = "media";

	/**
	 * Key names for reading values out of an incoming push payload; they must match what the
	 * sender puts in that payload.
	 */
	public static final String PUSH_MESSAGEIDS_KEY = "msgIds",
							   PUSH_MESSAGE_KEY = "message";
	
	public static final String	HEADER_INBOX = "inbox",
								HEADER_MESSAGE = "message",
								HEADER_COUPON = "voucher",
								HEADER_YOAD = "yoad",
								HEADER_NOT_INTERESS = "not-interested";

	// Preference 1 (login)
	public static final String STORE_APP_IN_BACKGROUND = "isAppInBackground";
	/**
	 * Two separate keys hold push registration ids, so a value stored under one key cannot be read
	 * back through the other.
	 */
	public static final String STORE_C2DM_REGISTER_ID_PUSH = "pushRegisterId";
	public static final String STORE_FIRST_EXECUTION_TIME= "firstExecutionTime";
	public static final String STORE_FIRST_EXECUTION_FULL= "firstExecutionFull";
	public static final String STORE_DELETE_MSG = "deleteMsg";
	public static final String STORE_GCM_REGISTRATION_ID = "gcmPushRegistrationId";
	

	// Preference 2 (conf)
	public static final String STORE_CONF_TOGGLE_NOTIF = "conf_toggleNotif";
	public static final String STORE_CONF_TOGGLE_SOUND = "conf_sound";
	public static final String STORE_CONF_TOGGLE_VIBRATION = "conf_vibration";
	public static final String STORE_CONF_SAVE_PASSWRD = "conf_savePasswrd";
	/**
	 * Indicates if push notifications are active (default). <br />
	 * Value: Boolean
	 */
	public static final String STORE_NOTIFICATION_TYPE_PUSH = "notificationPushActive";
	public static final String STORE_NOTIFICATION_PUSH_SHOWN_ERROR = "pushShowErrorMax";
	
	public static final String STORE_CONF_TOGGLE_WEEKDAY = "conf_toggle_weekday";
	public static final String STORE_CONF_TOGGLE_WEEKEND = "conf_toggle_weekend";
	/**
	 * Four keys hold the start and end of the notification window, one pair for weekdays and one
	 * for weekends, matching the weekday/weekend toggles above.
	 */
	public static final String	STORE_CONF_NOTIF_WEEKDAY_HOUR_START = "conf_notif_weekday_hour_start",
								STORE_CONF_NOTIF_WEEKDAY_HOUR_END = "conf_notif_weekday_hour_end",
								STORE_CONF_NOTIF_WEEKEND_HOUR_START = "conf_notif_weekend_hour_start",
								STORE_CONF_NOTIF_WEEKEND_HOUR_END = "conf_notif_weekend_hour_end";
	public static final String STORE_CONF_NOTIF_FREQUENCY = "conf_notif_frequency";
	
	//Offer screen: last offer list preference
	public static final String STORE_LAST_OFFERS_TIME = "lastOffersTime";
	public static final int OFFERS_DEFAULT_RADIUS = 3;
	public static final int OFFERS_CATEGORY_ALL_ID = 999;
	public static final int OFFERS_CATEGORY_FAV_ID = 777;
	public static final int MAP_DEFAULT_ZOOM = 15; 
	
	//User Profile
	public static final String USER_NOTIF_ONE_PER_DAY = "ONE_PER_DAY";
	public static final String USER_NOTIF_THREE_PER_WEEK = "THREE_PER_WEEK";
	public static final String USER_NOTIF_ALWAYS = "ALWAYS";
	public static final String USER_NOTIF_ONE_PER_WEEK_WEEKDAY = "ONE_PER_WEEK_WEEKDAY";
	public static final String USER_NOTIF_ONE_PER_WEEK_WEEKEND = "ONE_PER_WEEK_WEEKEND";
	
	public static final String USER_MALE = "M";
	public static final String USER_FEMALE = "F";
	
	
	public static final int MAX_LINES_INBOX_MESS_TEXT = 2;

	// Text sizes
	public static final int	TEXT_LARGE_SIZE = 18,
							TEXT_NORMAL_SIZE = 17,
							
							TEXT_MSG_LARGE_SIZE = 17,
							TEXT_MSG_NORMAL_SIZE = 16,
							TEXT_MSG_SMALL_SIZE = 16,
							
							TEXT_YOAD_LARGE_SIZE = 16,
							TEXT_YOAD_NORMAL_SIZE = 15,
							
							TEXT_YOADURL_LARGE_SIZE = 14,
							TEXT_YOADURL_NORMAL_SIZE = 13;

	// INBOX ITEMS
	// Inbox brand icons size (for different resolutions)
	public static final int	INBOX_BRAND_SIZE_LDPI = 38,
							INBOX_BRAND_SIZE_MDPI = 50,
							INBOX_BRAND_SIZE_TVDPI = 67,
							INBOX_BRAND_SIZE_HDPI = 75,
							INBOX_BRAND_SIZE_XHDPI = 100,
							INBOX_BRAND_SIZE_XXHDPI = 150,
							INBOX_BRAND_SPACE = 20,
							// File distance to borders
							INBOX_BRAND_TOP = 9,
							INBOX_BRAND_BOTTOM = 7;
	 
	public static final int NUMBER_OF_TABS = 4;
	
	//Text colors
	public static final int INFO_TEXT_BUTTON_SELECTED_COLOR = Color.rgb(112, 73, 183);
	/**
	 * Color.rgb sets alpha to 255, so these ints are packed ARGB values, e.g. Color.rgb(0, 0, 0)
	 * is 0xFF000000, which is negative as an int.
	 */
	public static final int INFO_TEXT_BUTTON_UNSELECTED_COLOR = Color.rgb(40, 37, 96);
	public static final int MAX_LINES_RADIO_BUTTON = 3;
	public static final int TEXT_BUTTON_SELECTED_TEXT_COLOR = Color.rgb(0, 0, 0);
	public static final int TEXT_BUTTON_UNSELECTED_TEXT_COLOR = Color.rgb(216, 79, 43);
	
	// Time check for messages (in milisecond)
	public static final long MESS_DEFAULT_CHECK_UPDATE_INTERVAL = 30 * 60 * 1000, // 30
																					// minutes
			MESS_CHECK_UPDATE_DELAY = 1000; // in milisecond
	
	/**
	 * 24 * 3600 * 1000 = 86400000 is computed in int arithmetic and fits below Integer.MAX_VALUE
	 * (2147483647); longer spans need a long literal, as MILIS_5_DAYS does with 5 × 86400000 =
	 * 432000000L.
	 */
	public final static long MESS_CHECK_24H_IN_MS = 24*3600*1000;

	// GCM
	public static final String	PUSH_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	
	// Minimun free internal storage
	public static long	MIN_FREE_INTERNAL_STORAGE = 10 * 1024 * 1024; 	// 10 MB

	// Status Infos times
	public static long STATUS_INFO_LONG_DELAY = 3500;							// 3.5 seconds
	
	
	public static final String LOOKUP_PREFIX_TEXT = "http://";
	public static final String LOOKUP_PREFIX_IMAGE = "LK";
	public static final String LOOKUP_TEXT_ERROR = "#error#";
	
	/**
	 * Numeric limit of 2; it is separate from the STORE_NOTIFICATION_PUSH_SHOWN_ERROR key, which
	 * is only a preference name.
	 */
	public static final int PUSH_SHOWN_MESSAGES_ERROR_MAX = 2;
	
	
	/**
	 * Int code distinct from the status code groups above; only RESULT_VOUCHERS is defined with
	 * this prefix.
	 */
	public final static int RESULT_VOUCHERS = 1;
	
	//fixed durations
	public final static long MILIS_5_DAYS = 432000000L;
	
	//fixed values for new backend
	public final static String URL_V2_BASE = URL_BACKEND + "/api/v2_1";
	/**
	 * The path pieces are joined by plain string concatenation with no separator added, so each
	 * piece's leading and trailing slashes decide the result: URL_V2_BASE + URL_V2_USERS +
	 * URL_V2_FORGOT_PASSWORD ends in "/api/v2_1/users/forgot_password/", while appending
	 * URL_V2_CONFIRM after a piece ending in "/" would give a double slash.
	 */
	public final static String URL_V2_USERS = "/users/";
	public final static String URL_V2_MESSAGES = "/messages";
	public final static String URL_V2_COUNTRIES = "/countries/";
	public final static String URL_V2_FORGOT_PASSWORD = "forgot_password/";
	public final static String URL_V2_CONFIRMATION_CODE = "/confirmation_code/";
	public final static String URL_V2_LOGIN = "/users/authenticate";
	public final static String URL_V2_CREATE_USER = "/users/create";
	public final static String URL_V2_USER_PROPERTIES = "/properties";
	public final static String URL_V2_USER_DATA = "/data";
	public final static String URL_V2_FAVORITE = "/favorite";
	public final static String URL_V2_FAVORITED = "/favorited";
	public final static String URL_V2_ANONYMOUS_REGISTERED = "/anonimous_registered";
	public final static String URL_V2_CONFIRM = "/confirm";
	public final static String URL_V2_CATEGORIES = "/categories";
	public final static String URL_V2_PUSH_REGISTRATION = "/device_registration/";
	public final static String URL_V2_TRANSACTIONS = "/transactions";
	/**
	 * The final v2 path piece, with the same leading slash and no trailing slash as
	 * URL_V2_TRANSACTIONS.
	 */
	public final static String URL_V2_PRODUCTS = "/products";
	
	//"Not interested" options
	public static final int NOT_INTERESTED_OPTION_CATEGORY = 1,
							 NOT_INTERESTED_OPTION_BRAND = 2,
							 NOT_INTERESTED_OPTION_OTHER = 3;
	
	// Version update status
	public static final int VERSION_UPDATE_UPDATED = 0,
							VERSION_UPDATE_OPTIONAL = 1,
							VERSION_UPDATE_MANDATORY = 2;
	
}
