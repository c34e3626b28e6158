package com.org.qustodian.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.org.qustodian.model.beans.User;
import com.org.qustodian.model_db.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * This static class creates and returns in (String) XML format the requests to send to the server.
 */

public class CreateXMLRequest {

	// Any of &,<,>,',\" are replaced with the escaped versions
	public static String escapeXML(String str) {
		// "&" must be replaced first. Done later, it would re-escape the entities just added and
		// turn "<" into "&amp;lt;". A null str throws NullPointerException.
		String mystring = str.replaceAll("&", "&amp;");
		mystring = mystring.replaceAll("<", "&lt;");
		mystring = mystring.replaceAll(">", "&gt;");
		mystring = mystring.replaceAll("'", "&apos;");
		mystring = mystring.replaceAll("\"", "&quot;");
		return mystring;
	}

	/**
	 * Returns the type of connection being used temporally.
	 * 
	 * @param context
	 *            -context
	 * @return (String) type of connection being used temporally.
	 */
	public static String connectionType(Context context) {
		// Detect Connection Type
		String connection_type = "1";
		// Wi-Fi is inferred from a non-null BSSID. Any other state, including no connection at
		// all, reports "0". The values match ACC_MODE_WIFI and ACC_MODE_3G.
		WifiManager wifi_manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi_manager.getConnectionInfo().getBSSID() != null) {
			// Connected to wifi
			connection_type = "1";
		} else {
			// 3G connection
			connection_type = "0";
		}
		return connection_type;
	}

	/**
	 * Return the App version specified in manifest (versionName).
	 * 
	 * @param context
	 *            -context
	 */
	public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
		// This throws if the package lookup fails, and the callers here fall back to an empty
		// version string.
		String pckgName = context.getPackageName();
		PackageInfo info = context.getPackageManager().getPackageInfo(pckgName, 0);
		return info.versionName;
	}

	/**
	 * Creates a XML element { <element> content </element> } .
	 * 
	 * @param element
	 *            -
	 * @param content
	 *            -
	 * @return (String) XML partial element
	 */
	public static String createXMLElementWithName(String element, String content) {
		// If the content is null, we change it to empty string
		if (content == null) {
			// Null content yields an empty element such as <postcode></postcode>, so every element
			// is always present.
			content = "";
		}

		// Only the content is escaped. Element names go in as given and must already be valid XML
		// names.
		return "<" + element + ">" + escapeXML(content) + "</" + element + ">";
	}

	/**
	 * XML request to confirm a previously registered user.
	 * 
	 * @param context
	 *            -context
	 * @param phoneNumber
	 *            -phone number of the user
	 * @param password
	 *            -password of the user
	 * @param deviceId
	 * @param regId
	 * @return (String) XML request
	 */
	public static String authenticateConfirmed(Context context, String phoneNumber, String password, String deviceId, String regId) {

		// user_id is always sent empty in this request.
		String userId = "";
		// If password is null, put a blank string
		if (password == null) {
			password = "";
		}
		// If deviceId is null or empty, use a placeholder id
		if (deviceId == null || deviceId.equals("")) {
			// All devices without an id send this same fixed value.
			deviceId = "1234_android_emulator"; //$NON-NLS-1$
		}

		StringBuffer sb = new StringBuffer();

		sb.append("<user>");
		// We always authenticate via phone
		sb.append(createXMLElementWithName("msisdn", phoneNumber));
		sb.append(createXMLElementWithName("password", password));
		// A blank String is sent as userId
		sb.append(createXMLElementWithName("user_id", userId));
		sb.append(createXMLElementWithName("device_id", deviceId));
		// regId is not defaulted, so a null one gives an empty device_registration element.
		sb.append(createXMLElementWithName("device_registration", regId));

		sb.append(createXMLElementWithName("device_platform_number", Constants.DEV_PLATFORM));
		sb.append(createXMLElementWithName("device_brand", Build.BRAND));
		sb.append(createXMLElementWithName("device_model", Build.MODEL));
		sb.append(createXMLElementWithName("access_mode", connectionType(context)));

		// The API level is sent as a decimal string, e.g. "19".
		sb.append(createXMLElementWithName("os_version", Integer.toString(Build.VERSION.SDK_INT)));

		// Application - version
		String appVersion = "";

		// If the lookup fails the request is still built, with an empty application_version.
		try {
			appVersion = getAppVersion(context);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		sb.append(createXMLElementWithName("application_version", appVersion));

		// We send a "0" always because this way we know that the user is
		// confirmed on the server
		sb.append(createXMLElementWithName("anonimous", "0"));
		sb.append("</user>");
		return sb.toString();
	}

	/**
	 * XML request listing the stored messages with their update dates.
	 * 
	 * @param appContext
	 *            -Application Context
	 * @param user
	 *            - user info from our database
	 * @return (String) XML request
	 */
	
	@SuppressLint("SimpleDateFormat")
	public static String getMessages(Context appContext, User user) {

		StringBuffer sb = new StringBuffer();
		LogManager logger = LogManager.getInstance();

		sb.append("<messages>");

		try {
			// Selecting the parameters from the data base
			DBHelper db = new DBHelper(appContext);
			// A null user.getId() throws in the comparison below and ends in the catch, giving an
			// empty list.
			String dbUserID = db.selectUserId();

			// If the user of Data Base is the same user than in that moment then
			// get the track of messages
			if (user.getId().equals(dbUserID)) {

				List<String[]> data = db.selectHeadMessages();
				// The database is closed before the loop because only the returned list is read
				// from here on.
				db.closeDB();

				Date auxDate;

				String messageID;
				String currentUpdateDate;

				// Each row is {message id, update time in epoch milliseconds as a decimal string}.
				// The time is sent in UTC as yyyy-MM-dd HH:mm:ss, so "0" becomes "1970-01-01
				// 00:00:00".
				for (String[] arrElement : data) {
					messageID = arrElement[0];
					currentUpdateDate = arrElement[1];
					auxDate = new Date(Long.parseLong(currentUpdateDate));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

					currentUpdateDate = sdf.format(auxDate);

					// The attributes use double quotes, and escapeXML turns quotes in the values
					// into &quot;, so the values cannot close them early.
					sb.append("<message" + " message_id=" + "\"" + escapeXML(messageID) + "\"" + " update_date=" + "\"" + escapeXML(currentUpdateDate) + "\"" + "/>");
				}
			} else {
				db.closeDB();
			}
		} catch (Exception e) {
			// Any failure, including a non-numeric time, stops the loop but keeps the rows already
			// written. The closing tag below is appended anyway, so the result is always a closed
			// list, possibly partial or empty.
			logger.log(Level.SEVERE, "CreateXMLRequest", "getMessages", "Error");
		}
		sb.append("</messages>");

		return sb.toString();
	}

	/**
	 * interests needs at least 12 entries, or an ArrayIndexOutOfBoundsException is thrown. Index
	 * order is not element order: 0 health_and_beauty, 1 lifestyle, 2 music_and_enterntainment, 3
	 * sport, 4 food_and_drink, 5 fun_and_recreation, 6 fashion, 7 automotive, 8
	 * finance_and_banking, 9 travel, 10 information_and_education, 11 technology.
	 */
	public static String userProperties(int[] interests) {

		StringBuffer sb = new StringBuffer();

		sb.append("<user>");
		sb.append("<user_properties>");
		sb.append(createXMLElementWithName("food_and_drink", Integer.toString(interests[4])));
		sb.append(createXMLElementWithName("sport", Integer.toString(interests[3])));
		sb.append(createXMLElementWithName("lifestyle", Integer.toString(interests[1])));
		sb.append(createXMLElementWithName("fun_and_recreation", Integer.toString(interests[5])));
		sb.append(createXMLElementWithName("travel", Integer.toString(interests[9])));
		sb.append(createXMLElementWithName("music_and_enterntainment", Integer.toString(interests[2])));
		sb.append(createXMLElementWithName("health_and_beauty", Integer.toString(interests[0])));
		sb.append(createXMLElementWithName("fashion", Integer.toString(interests[6])));
		sb.append(createXMLElementWithName("automotive", Integer.toString(interests[7])));
		sb.append(createXMLElementWithName("finance_and_banking", Integer.toString(interests[8])));
		sb.append(createXMLElementWithName("information_and_education", Integer.toString(interests[10])));
		sb.append(createXMLElementWithName("technology", Integer.toString(interests[11])));

		sb.append("</user_properties>");
		sb.append("</user>");

		return sb.toString();
	}

	/**
	 * birthYear is sent under the birth_date element. This overload omits save_geolocation, the
	 * notification hours and frequency.
	 */
	public static String userData(String gender, String postcode, String birthYear) {
		StringBuffer sb = new StringBuffer();

		sb.append("<user>");
		sb.append(createXMLElementWithName("gender", gender));
		sb.append(createXMLElementWithName("birth_date", birthYear));
		sb.append(createXMLElementWithName("postcode", postcode));
		sb.append("</user>");

		return sb.toString();
	}

	public static String userData(String gender, String postcode, String birthYear, String weekDayHourStart, String weekDayHourEnd, String weekendHourStart,
			String weekendHourEnd, String frequency) {
		StringBuffer sb = new StringBuffer();

		sb.append("<user>");
		sb.append(createXMLElementWithName("gender", gender));
		sb.append(createXMLElementWithName("birth_date", birthYear));
		sb.append(createXMLElementWithName("postcode", postcode));
		// This is always sent as "false".
		sb.append(createXMLElementWithName("save_geolocation", "false"));
		sb.append(createXMLElementWithName("weekday_hour_start", weekDayHourStart));
		sb.append(createXMLElementWithName("weekday_hour_end", weekDayHourEnd));
		sb.append(createXMLElementWithName("weekend_hour_start", weekendHourStart));
		sb.append(createXMLElementWithName("weekend_hour_end", weekendHourEnd));
		sb.append(createXMLElementWithName("frequency", frequency));
		sb.append("</user>");

		return sb.toString();
	}

	/**
	 * Device fields here are named platform, brand, model and os, not the device_-prefixed names
	 * used by the authenticate requests.
	 */
	public static String createUser(String gender, String postcode, String dob, String deviceId, String regId){
		//If deviceId is null or empty, use a placeholder id
		if (deviceId==null||deviceId.equals("")){
			deviceId="1234_android_emulator"; //$NON-NLS-1$
		}
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("<user>");
		
		sb.append(createXMLElementWithName("platform", Constants.DEV_PLATFORM));
		sb.append(createXMLElementWithName("brand", Build.BRAND));
		sb.append(createXMLElementWithName("model", Build.MODEL));
		sb.append(createXMLElementWithName("os", Integer.toString(Build.VERSION.SDK_INT)));
		sb.append(createXMLElementWithName("device_registration", regId));
		sb.append(createXMLElementWithName("device_id", deviceId));
		sb.append(createXMLElementWithName("gender", gender));
		sb.append(createXMLElementWithName("birth_date", dob));
		sb.append(createXMLElementWithName("postcode", postcode));
	
		sb.append("</user>");	
		
		return sb.toString();	
	}

	/**
	 * XML request to authenticate an anonymous user.
	 * 
	 * @param context
	 *            -context
	 * @param accountId
	 * @param deviceId
	 * @param regId
	 * @return (String) XML request
	 */
	public static String authenticateAnonymous(Context context, String accountId, String deviceId, String regId) {

		// If deviceId is null or empty, use a placeholder id
		if (deviceId == null || deviceId.equals("")) {
			deviceId = "1234_android_emulator"; //$NON-NLS-1$
		}

		StringBuffer sb = new StringBuffer();

		sb.append("<user>");

		// accountId goes in user_id, the field that authenticateConfirmed leaves empty.
		sb.append(createXMLElementWithName("user_id", accountId));
		sb.append(createXMLElementWithName("device_id", deviceId));
		sb.append(createXMLElementWithName("device_registration", regId));

		sb.append(createXMLElementWithName("device_platform_number", Constants.DEV_PLATFORM));
		sb.append(createXMLElementWithName("device_brand", Build.BRAND));
		sb.append(createXMLElementWithName("device_model", Build.MODEL));
		sb.append(createXMLElementWithName("access_mode", connectionType(context)));

		sb.append(createXMLElementWithName("os_version", Integer.toString(Build.VERSION.SDK_INT)));

		// Application - version
		String appVersion = "";

		try {
			appVersion = getAppVersion(context);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		sb.append(createXMLElementWithName("application_version", appVersion));

		// We send a "1" always because this way we know that the previous user
		// was anonymous
		sb.append(createXMLElementWithName("anonimous", "1"));

		// Empty password and msisdn for anonymous users
		sb.append(createXMLElementWithName("password", ""));
		sb.append(createXMLElementWithName("msisdn", ""));
		sb.append("</user>");
		return sb.toString();
	}

	/**
	 * Null arguments become empty elements, and all three values are escaped.
	 */
	public static String confirm(String confirmationCode, String msisdn, String password) {
		StringBuffer sb = new StringBuffer();

		sb.append("<user>");
		sb.append(createXMLElementWithName("confirmation_code", confirmationCode));
		sb.append(createXMLElementWithName("msisdn", msisdn));
		sb.append(createXMLElementWithName("password", password));
		sb.append("</user>");
		return sb.toString();
	}

}
