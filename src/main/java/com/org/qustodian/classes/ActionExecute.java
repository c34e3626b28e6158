/*
 * Connects the app's screens to the remote server, the local database and the media downloader. It
 * sends account, interest, message, offer and transaction requests, turns the replies into model
 * beans, and reads and writes users, messages, screens, options and transactions through DBHelper.
 * Server calls work in two steps: a request method stores the HTTP client and the reply in
 * instance fields, and a matching parse method reads them, so each parse must follow its own
 * request on the same instance. Authenticated requests that get HTTP 401 call recoverSession,
 * which logs in again, refreshes the user's auth hash and retries once. Most XML parse methods
 * return 9 for success, 10 for a SAX error and 11 for an I/O error.
 */
package com.org.qustodian.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Xml;

import com.org.qustodian.downloadmanager.DownloadManagerThread;
import com.org.qustodian.downloadmanager.DownloadResource;
import com.org.qustodian.model.beans.Action;
import com.org.qustodian.model.beans.Category;
import com.org.qustodian.model.beans.InputScreen;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Option;
import com.org.qustodian.model.beans.Product;
import com.org.qustodian.model.beans.Screen;
import com.org.qustodian.model.beans.ScreenCommons;
import com.org.qustodian.model.beans.ScreenHeader;
import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.parser.CreateUserHandler;
import com.org.qustodian.model.parser.ErrorHandler;
import com.org.qustodian.model.parser.InterestsHandler;
import com.org.qustodian.model.parser.InviteFriendHandler;
import com.org.qustodian.model.parser.JsonParser;
import com.org.qustodian.model.parser.LookupHandler;
import com.org.qustodian.model.parser.MessagesHandler;
import com.org.qustodian.model.parser.UserHandler;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.transactions.TransactionManager;
import com.org.qustodian.model.utils.FileUtils;
import com.org.qustodian.model.utils.MultimediaResourceManager;
import com.org.qustodian.model.utils.Utils;
import com.org.qustodian.model_db.DBHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ActionExecute {

	/**
	 * Used for shared preferences, the Android ID, DBHelper, FileUtils and TransactionManager.
	 * Methods that take their own Context argument still open DBHelper with this one.
	 */
	private Context _context;
	/**
	 * Reply stream of the last XML request. Login, recoverPassword and the request methods set it.
	 * The matching parse method reads it, then closes it and sets it to null.
	 */
	private InputStream _response;
	/**
	 * HTTP client of the last request. It is kept so the parse step can shut down its connection
	 * manager once the body has been read. recoverSession overwrites it during a 401 retry.
	 */
	private DefaultHttpClient _defaultHttpClient;

	/**
	 * Constructor
	 * @param context
	 */
	public ActionExecute(Context context) {
		_context = context;
	}

	/**
	 * Seeds _response with a reply stream that is already open, so a parse method can read it
	 * without a request on this instance first.
	 */
	public ActionExecute(Context context, InputStream response) {
		_context = context;
		_response = response;
	}

	public Context getContext() {
		return _context;
	}

	public InputStream getResponse() {
		return _response;
	}

	/**
	 * Sends a login for a phone number and password and leaves the client and reply in the fields
	 * for parseLogin. The country picks the dial prefix: 1 gives "0034" and any other value gives
	 * "0044". The prefix goes in front of the number, so country 1 with number "123" sends msisdn
	 * "0034123". The body also carries the device's Android ID and the stored push registration
	 * id, which is an empty string when none was saved.
	 */
	public void Login(String number, String password, int country) {

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "Login",
				"current thread " + Thread.currentThread().getId());

		//get the android id
		String sAndroidID = Utils.getAndroidId(_context);
		//get gcm push registration id
		SharedPreferences settings = _context.getSharedPreferences(
				"Qustodian", 0);
		String registrationId = settings.getString("gcmPushRegistrationId", "");
		//get the server corresponding
		String sPrefixCountry;
		if(country == 1) {
			sPrefixCountry = "0034";
		} else {
			sPrefixCountry = "0044";
		}
		String sMsisdn = sPrefixCountry + number;
		//create xml to send
		String sDataToSend = CreateXMLRequest.authenticateConfirmed(_context, sMsisdn, password, sAndroidID, registrationId);
		logger.log(Level.INFO, "ActionExecute", "Login", 
				"CreateXMLRequest.authenticateConfirmed created");
		//send xml

		Object[] resp = ServerCommunicator.getLogin(sPrefixCountry, sDataToSend);

		// resp holds the client at index 0 and the body stream at index 1. When the client is
		// missing, the fields keep whatever an earlier call left in them and only an error is
		// logged.
		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			_response = (InputStream)resp[1];

		} else {
			logger.log(Level.SEVERE, "ActionExecute", "getLogin", "error: httpClient is null");
		}

		if(_response == null) {
			logger.log(Level.SEVERE, "ActionExecute", "Login", "error: response is null");
		}

	}

	/**
	 * Reads the whole stream left by Login or authenticateAnonymousUser into a string, logs it,
	 * then runs UserHandler over it to fill user and status. The stream is closed and the
	 * connection manager shut down only after a successful parse. A SAX error returns 10 and an
	 * I/O error returns 11, and in both cases the stream and connection stay open. Success returns
	 * 9, the value recoverSession treats as a good login.
	 */
	public int parseLogin(User user, ServerStatus status) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "parseLogin", 
				"current thread " + Thread.currentThread().getId());
		int error;
		try {
			UserHandler handler = new UserHandler(user, status);
			String xml = FileUtils.streamToString(_response);
			logger.log(Level.INFO, "ActionExecute", "parseLogin", 
					"xml returned from server: " + xml);
			Xml.parse(xml, handler);
			_response.close();
			_response = null;
			_defaultHttpClient.getConnectionManager().shutdown();
			error = 9;
		} catch(SAXException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseLogin", 
					"SAXException: " + e.getMessage());
			error = 10;
		} catch(IOException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseLogin", 
					"IO exception: " + e.getMessage());
			error = 11;
		}
		return error;
	}

	/**
	 * Unlike Login, the caller passes the dial prefix itself and no XML body is built here. The
	 * client and reply are stored in the shared fields like any other request.
	 */
	public void recoverPassword(String sPrefixCountry, String sNumber) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "RecoverPassword", 
				"current thread " + Thread.currentThread().getId());
		Object[] resp = ServerCommunicator.recoverPassword(sPrefixCountry, sNumber);
		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			_response = (InputStream)resp[1];
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "RecoverPassword", "error: httpClient is null");
		}
		if(_response == null) {
			logger.log(Level.SEVERE, "ActionExecute", "RecoverPassword", "error: response is null");
		}
	}

	/**
	 * Fetches the stored user's interests, returns the HTTP status and leaves the reply for
	 * parseInterests. The status starts at 500, so a missing client comes back as a server error.
	 * On 401 it calls recoverSession, which logs in again and writes a fresh auth hash into the
	 * same user object, then repeats the request once with user.getAuthHash(). If recovery fails,
	 * a plain Exception is thrown. The status of the second attempt is returned whatever it is.
	 */
	public int requestInterests() throws Exception {

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "requestInterests", 
				"current thread " + Thread.currentThread().getId());

		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		//get user from data base
		User user = GetUserFromDB();
		//create server
		int country = user.getCountry();
		String sPrefixCountry;
		if(country == 1) {
			sPrefixCountry = "0034";
		} else {
			sPrefixCountry = "0044";
		}

		Object[] resp = ServerCommunicator.getInterests(sPrefixCountry, user.getId(), user.getAuthHash());

		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			// The body of the first 401 reply is never stored; only the retried reply reaches
			// _response.
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "requestInterests", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "requestInterests", "recoverSession");
					// login again and update user
					resp = ServerCommunicator.getInterests(sPrefixCountry, user.getId(), user.getAuthHash());
					_response = (InputStream)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];				
				}
			} else {
				_response = (InputStream)resp[1];
			}
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "requestInterests", 
					"error: httpClient is null");
		}

		if(_response == null) {
			logger.log(Level.SEVERE, "ActionExecute", "requestInterests", 
					"error: response is null");
		}
		return httpCode;
	}

	/**
	 * Same read, parse, close and shutdown sequence as parseLogin, with the same return codes.
	 * Here InterestsHandler fills the user's interests and status, so requestInterests must have
	 * run first on this instance.
	 */
	public int parseInterests(User user, ServerStatus status) {

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "parseInterests", 
				"current thread " + Thread.currentThread().getId());
		int error;
		try {
			InterestsHandler handler = new InterestsHandler(user, status);
			String xml = FileUtils.streamToString(_response);
			logger.log(Level.INFO, "ActionExecute", "parseInterests", 
					"xml returned from server: " + xml);
			Xml.parse(xml, handler);
			_response.close();
			_response = null;
			_defaultHttpClient.getConnectionManager().shutdown();
			error = 9;
		} catch(SAXException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseInterests", 
					"SAXException: " + e.getMessage());
			error = 10;
		} catch(IOException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseInterests", 
					"IO exception: " + e.getMessage());
			error = 11;
		}
		return error;
	}

	/**
	 * Uses the user passed in, not the database copy, and turns its interests into XML once. The
	 * same body is resent on a 401 retry because it does not depend on the auth hash. The id and
	 * hash arguments are read again from the user that recoverSession refreshed.
	 */
	public int setInterests(User user) throws Exception {

		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "setInterests", 
				"current thread " + Thread.currentThread().getId());

		//get the server corresponding
		int country = user.getCountry();
		String sPrefixCountry;
		if(country == 1) {
			sPrefixCountry = "0034";
		} else {
			sPrefixCountry = "0044";
		}

		//create xml to send
		String sDataToSend = CreateXMLRequest.userProperties(user.getInterests());
		logger.log(Level.INFO, "ActionExecute", "setInterests", 
				"CreateXMLRequest.userProperties=" + sDataToSend);
		//send xml
		Object[] resp = ServerCommunicator.setInterests(sPrefixCountry, user.getId(), 
				user.getAuthHash(), sDataToSend);

		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "setInterests", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "setInterests", "recoverSession");
					resp = ServerCommunicator.setInterests(sPrefixCountry, user.getId(), 
							user.getAuthHash(), sDataToSend);
					_response = (InputStream)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];
				}
			} else { 
				_response = (InputStream)resp[1];
			}
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "setInterests", "error: httpClient is null");
		}

		if(_response == null) {
			logger.log(Level.SEVERE, "ActionExecute", "setInterests", "error: response is null");
		}
		return httpCode;
	}

	/**
	 * Sends gender, postcode and birth year for the user stored in the database and returns the
	 * HTTP status. It uses the same single 401 retry as requestInterests.
	 */
	public int setUserData(String gender, String postcode, String year) throws Exception {

		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "setUserData", 
				"current thread " + Thread.currentThread().getId());

		//get user from db
		User user = GetUserFromDB();
		//get the server corresponding
		String sPrefixCountry;
		if(user.getCountry() == 1) {
			sPrefixCountry = "0034";
		} else {
			sPrefixCountry = "0044";
		}
		//create xml to send
		String sDataToSend = CreateXMLRequest.userData(gender, postcode, year);
		logger.log(Level.INFO, "ActionExecute", "setUserData", 
				"CreateXMLRequest.userData=" + sDataToSend);
		//send xml
		Object[] resp = ServerCommunicator.setUserData(sPrefixCountry, user.getId(), user.getAuthHash(), sDataToSend);

		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "setUserData", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "setUserData", "recoverSession");
					resp = ServerCommunicator.setUserData(sPrefixCountry, user.getId(), user.getAuthHash(), sDataToSend);
					_response = (InputStream)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2]; 
				}
			} else {
				_response = (InputStream)resp[1];
			}
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "setUserData", "error: httpClient is null");
		}

		if(_response == null) {
			logger.log(Level.SEVERE, "ActionExecute", "setUserData", "error: response is null");
		}
		return httpCode;
	}

	/**
	 * Sends the weekday and weekend hour windows and the frequency. Gender, postcode and birthdate
	 * are filled in from the database copy of the user, so the server gets the whole profile in
	 * one body.
	 */
	public int setUserData(String sWeekdayHourStart, String sWeekdayHourEnd, String sWeekendHourStart, 
			String sWeekendHourEnd, String sFrequency) throws Exception {

		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "setUserData", 
				"current thread " + Thread.currentThread().getId());

		//get user from db
		User user = GetUserFromDB();
		//get the server corresponding
		String sPrefixCountry;
		if(user.getCountry() == 1) {
			sPrefixCountry = "0034";
		} else {
			sPrefixCountry = "0044";
		}
		//create xml to send
		String sDataToSend = CreateXMLRequest.userData(user.getGender(), user.getPostcode(), user.getBirthdate(), sWeekdayHourStart, 
				sWeekdayHourEnd, sWeekendHourStart, sWeekendHourEnd, sFrequency);
		logger.log(Level.INFO, "ActionExecute", "setUserData", 
				"CreateXMLRequest.userData=" + sDataToSend);
		//send xml
		Object[] resp = ServerCommunicator.setUserData(sPrefixCountry, user.getId(), user.getAuthHash(), sDataToSend);

		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "setUserData", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "setUserData", "recoverSession");
					resp = ServerCommunicator.setUserData(sPrefixCountry, user.getId(), user.getAuthHash(), sDataToSend);
					_response = (InputStream)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];
				}
			} else {
				_response = (InputStream)resp[1];
			}
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "setUserData", "error: httpClient is null");
		}

		if(_response == null) {
			logger.log(Level.SEVERE, "ActionExecute", "setUserData", "error: response is null");
		}
		return httpCode;
	}



	/**
	 * Parses an error body that an earlier request left in _response. ErrorHandler writes the
	 * result into status, and the return codes and cleanup are the same as in parseLogin.
	 */
	public int parseError(ServerStatus status) {

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "parseError", 
				"current thread " + Thread.currentThread().getId());
		int error;
		try {
			ErrorHandler handler = new ErrorHandler(status);
			String xml = FileUtils.streamToString(_response);
			logger.log(Level.INFO, "ActionExecute", "parseError", 
					"xml returned from server: " + xml);
			Xml.parse(xml, handler);
			_response.close();
			_response = null;
			_defaultHttpClient.getConnectionManager().shutdown();
			error = 9;
		} catch(SAXException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseError", 
					"SAXException: " + e.getMessage());
			error = 10;
		} catch(IOException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseError", 
					"IO exception: " + e.getMessage());
			error = 11;
		}
		return error;
	}

	/**
	 * Registers a new user with gender, postcode and year, plus the Android ID read from
	 * Settings.Secure and the stored push registration id. There is no 401 retry because no auth
	 * hash is sent. The caller supplies the dial prefix and gets back the HTTP status, or 500 when
	 * no client came back.
	 */
	public int createUser(String sPrefixCountry, String gender, String postcode, String year) 
	{
		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "createUser", 
				"current thread " + Thread.currentThread().getId());

		//get the android id
		String sAndroidID = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		//get gcm push registration id
		SharedPreferences settings = _context.getSharedPreferences(
				"Qustodian", 0);
		String registrationId = settings.getString("gcmPushRegistrationId", "");
		//create xml to send
		String sDataToSend = CreateXMLRequest.createUser(gender, postcode, year, sAndroidID, registrationId);
		logger.log(Level.INFO, "ActionExecute", "createUser", 
				"CreateXMLRequest.createUser=" + sDataToSend);
		//send xml
		Object[] resp = ServerCommunicator.createUser(sPrefixCountry, sDataToSend);

		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			_response = (InputStream)resp[1];
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "createUser", "error: httpClient is null");
		}
		if(_response == null){
			logger.log(Level.SEVERE, "ActionExecute", "createUser", "error: response is null");
		} 
		return httpCode;
	}


	/**
	 * Runs CreateUserHandler over the reply from createUser to fill user. The return codes and the
	 * cleanup of the stream and client match parseLogin.
	 */
	public int parseCreateUser(User user) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "parseCreateUser", 
				"current thread " + Thread.currentThread().getId());
		int error;
		try {
			CreateUserHandler handler = new CreateUserHandler(user);
			String xml = FileUtils.streamToString(_response);
			logger.log(Level.INFO, "ActionExecute", "parseCreateUser", 
					"xml returned from server: " + xml);
			Xml.parse(xml, handler);
			_response.close();
			_response = null;
			_defaultHttpClient.getConnectionManager().shutdown();
			error = 9;
		} catch(SAXException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseCreateUser", 
					"SAXException: " + e.getMessage());
			error = 10;
		} catch(IOException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseCreateUser", 
					"IO exception: " + e.getMessage());
			error = 11;
		}
		return error;
	}

	/**
	 * Logs in by user id instead of phone and password. It uses the same getLogin call and the
	 * same country-to-prefix rule as Login, and its reply is meant for parseLogin.
	 */
	public void authenticateAnonymousUser(int country, String userId) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "authenticateAnonymousUser", 
				"current thread " + Thread.currentThread().getId());
		//get the android id
		String sAndroidID = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		//get gcm push registration id
		SharedPreferences settings = _context.getSharedPreferences(
				"Qustodian", 0);
		String registrationId = settings.getString("gcmPushRegistrationId", "");
		//create xml to send
		String sDataToSend = CreateXMLRequest.authenticateAnonymous(_context, userId, sAndroidID, registrationId);
		logger.log(Level.INFO, "ActionExecute", "authenticateAnonymousUser", 
				"CreateXMLRequest.authenticateAnonymous=" + sDataToSend);
		//get server
		String sPrefixCountry;
		if(country == 1) {
			sPrefixCountry = "0034";
		} else {
			sPrefixCountry = "0044";
		}
		//send xml
		Object[] resp = ServerCommunicator.getLogin(sPrefixCountry, sDataToSend);

		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			_response = (InputStream)resp[1];
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "authenticateAnonymousUser", 
					"error: httpClient is null");
		}
		if(_response == null) {
			logger.log(Level.SEVERE, "ActionExecute", "authenticateAnonymousUser", 
					"error: response is null");
		}
	}

	/**
	 * Asks the server to send a confirmation code for sPhone on behalf of the stored user. Returns
	 * the HTTP status, with the usual single retry after a 401.
	 */
	public int confirmationCode(String sPhone) throws Exception {
		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "confirmationCode", 
				"current thread " + Thread.currentThread().getId());
		//get user from db
		User user = GetUserFromDB();
		//get the server corresponding
		String sPrefixCountry;
		if(user.getCountry() == 1) {
			sPrefixCountry = "0034";
		} else {
			sPrefixCountry = "0044";
		}

		Object[] resp = ServerCommunicator.confirmationCode(sPrefixCountry, sPhone, user.getId(), 
				user.getAuthHash());

		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "confirmationCode", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "confirmationCode", "recoverSession");
					resp = ServerCommunicator.confirmationCode(sPrefixCountry, sPhone, user.getId(), 
							user.getAuthHash());
					_response = (InputStream)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];
				}
			} else {
				_response = (InputStream)resp[1];
			}
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "confirmationCode", "error: httpClient is null");
		}
		if(_response == null) {
			logger.log(Level.SEVERE, "ActionExecute", "confirmationCode", "error: response is null");
		}
		return httpCode;
	}

	/**
	 * Sends the code the user typed, together with the full msisdn (dial prefix plus stored phone
	 * number) and the stored password. The body is built once before the request, so a 401 retry
	 * resends it unchanged with the refreshed hash.
	 */
	public int confirmUser(String sCode) throws Exception {
		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "confirmUser", 
				"current thread " + Thread.currentThread().getId());
		//get user from db
		User user = GetUserFromDB();
		//get the server corresponding
		String sPrefixCountry;
		if(user.getCountry() == 1) {
			sPrefixCountry = "0034";
		} else {
			sPrefixCountry = "0044";
		}
		//create xml to send
		String sDataToSend = CreateXMLRequest.confirm(sCode, sPrefixCountry + user.getPhoneNumber(), 
				user.getPassword());
		logger.log(Level.INFO, "ActionExecute", "confirmUser", 
				"CreateXMLRequest.confirm created");
		//send xml
		Object[] resp = ServerCommunicator.confirmUser(sPrefixCountry, sDataToSend, user.getId(), 
				user.getAuthHash());

		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "confirmUser", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "confirmUser", "recoverSession");
					resp = ServerCommunicator.confirmUser(sPrefixCountry, sDataToSend, user.getId(), 
							user.getAuthHash());
					_response = (InputStream)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];
				}
			} else {
				_response = (InputStream)resp[1];
			}
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "confirmUser", "error: httpClient is null");
		}

		if(_response == null) {
			logger.log(Level.SEVERE, "ActionExecute", "confirmUser", "error: response is null");
		}
		return httpCode;
	}	

	/**
	 * Calls the activation link stored on the user and passes the install-referrer query string
	 * from GetInstallReferrerFromDB. It retries once on 401 and returns the HTTP status.
	 */
	public int activateUser() throws Exception {
		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "activateUser", 
				"current thread " + Thread.currentThread().getId());
		//get user from db
		User user = GetUserFromDB();
		//Get the server according the country
		String sPrefixCountry;
		if(user.getCountry() == 1) {
			sPrefixCountry = "0034";
		} else {
			sPrefixCountry = "0044";
		}
		//get the install_referrer info from DB
		String sInstallReferrer = GetInstallReferrerFromDB();
		Object[] resp = ServerCommunicator.activateUser(sPrefixCountry, user.getAuthHash(), 
				user.getActivateLink(), sInstallReferrer);

		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "activateUser", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "activateUser", "recoverSession");
					resp = ServerCommunicator.activateUser(sPrefixCountry, user.getAuthHash(), 
							user.getActivateLink(), sInstallReferrer);
					_response = (InputStream)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];
				}
			} else {
				_response = (InputStream)resp[1];
			}
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "activateUser", "error: httpClient is null");
		}
		if(_response == null) {
			logger.log(Level.SEVERE, "ActionExecute", "activateUser", "error: response is null");
		}
		return httpCode;
	}

	/**
	 * Passes the numeric country straight to the server helper instead of a dial prefix. The reply
	 * stream is left in _response for parseYoad.
	 */
	public int requestYoad() throws Exception {

		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "requestYoad", 
				"current thread " + Thread.currentThread().getId());

		//get user from ddbb
		User user = GetUserFromDB();
		Object[] resp = ServerCommunicator.getYoad(user.getId(),  user.getAuthHash(), user.getCountry());
		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "requestYoad", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "requestYoad", "recoverSession");
					resp = ServerCommunicator.getYoad(user.getId(),  user.getAuthHash(), user.getCountry());
					_response = (InputStream)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];
				}
			} else {
				_response = (InputStream)resp[1];
			}
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "requestYoad", "HttpClient returned an incorrect response...");
		}

		return httpCode;

	}

	/**
	 * Parses the requestYoad reply with UserHandler, the same handler as login, so it updates the
	 * user's fields and status. After shutting down the connection manager it also sets
	 * _defaultHttpClient to null.
	 */
	public int parseYoad(User user, ServerStatus status) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "parseYoad", 
				"current thread " + Thread.currentThread().getId());
		int error;
		try {
			String xml = FileUtils.streamToString(_response);
			logger.log(Level.INFO, "ActionExecute", "parseYoad", 
					"xml returned from server: " + xml);
			UserHandler handler = new UserHandler(user, status);
			Xml.parse(xml, handler);
			_response.close();
			_response = null;
			_defaultHttpClient.getConnectionManager().shutdown();
			_defaultHttpClient = null;
			error = 9;
		} catch(SAXException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseYoad", 
					"SAXException: " + e.getMessage());
			error = 10;
		} catch(IOException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseYoad", 
					"IOException: " + e.getMessage());
			error = 11;
		}
		return error;
	}


	/**
	 * Uploads every queued transaction as one XML document and returns the HTTP status. It goes
	 * ahead only when the database user id is null, empty or equal to userId; otherwise nothing is
	 * sent and 0 is returned. When the queue dumps to null it returns 200 without making a
	 * request. A 401 triggers recoverSession for the stored user and one resend with that user's
	 * refreshed hash. The queue and the database table are cleared after a 200 or 201, or after
	 * any status when sendingTxOldUser is true.
	 */
	public int sendTransactions(String userId, int country, String authHash, boolean sendingTxOldUser) throws Exception {

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "sendTransactions", "start");
		int responseCode = 0; 
		// check if user has changed
		DBHelper dbHelper = new DBHelper(_context);
		String oldUserId = dbHelper.selectUserId();
		dbHelper.closeDB();
		// checkTransactions depends on this test. When it flushes an older user's queue it passes
		// that stored id, so the comparison succeeds.
		if(oldUserId == null || oldUserId.equals("") || oldUserId.equals(userId)) {
			TransactionManager tManager = TransactionManager.getInstance(_context);
			String xmlToSend = tManager.dumpToXml();
			if(xmlToSend != null) {
				responseCode = ServerCommunicator.sendTransactions(userId, xmlToSend, country, authHash);
				if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
					//get user from ddbb
					User user = GetUserFromDB();
					if(!recoverSession(user)) {
						throw new Exception(); 
					} else {
						responseCode = ServerCommunicator.sendTransactions(userId, xmlToSend, 
								country, user.getAuthHash());
						if(responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_CREATED 
								|| sendingTxOldUser == true) {
							tManager.removeAllTransactions();
							deleteTransactionsFromDB();
						}
					}				
				} else {
					if(responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_CREATED 
							|| sendingTxOldUser == true) {
						tManager.removeAllTransactions();
						deleteTransactionsFromDB();
					}
				}
			} else {
				logger.log(Level.INFO, "ActionExecute", "sendTransactions", 
						"no transactions to send, returning HTTP_OK as if all went well");
				responseCode = HttpStatus.SC_OK;
			}
		} else {
			logger.log(Level.INFO, "ActionExecute", "sendTransactions", 
					"oldUserId:" + oldUserId + " id:" + userId);
		}
		logger.log(Level.INFO, "ActionExecute", "sendTransactions", "end");
		return responseCode;
	}

	/**
	 * Takes the user from the caller rather than the database and builds query parameters from it.
	 * A 401 triggers the usual single retry, and the stream is left for parseMessages.
	 */
	public int requestMessages(User user) throws Exception {

		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();

		String urlParameters = CreateXMLRequest.getMessages(_context, user);
		Object[] resp = ServerCommunicator.getMessages(user.getId(), user.getAuthHash(), user.getCountry(), urlParameters);

		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					throw new Exception();
				} else {
					resp = ServerCommunicator.getMessages(user.getId(), user.getAuthHash(), user.getCountry(), urlParameters);
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					_response = (InputStream)resp[1];
					httpCode = (Integer)resp[2];
				}
			} else {
				_response = (InputStream)resp[1];
			}
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "requestMessages", 
					"response from HttpClient was incorrect...");
		}
		return httpCode;
	}	


	/**
	 * Streams the requestMessages reply straight from _response through a SAX parser, so unlike
	 * the other XML parsers the body is not logged. After parsing it closes the stream and shuts
	 * down the client if one is present. It then drops messages that hold a type-5 screen, stores
	 * the rest on user, and queues a message-received transaction for each remaining message whose
	 * deleted flag is not 1. A ParserConfigurationException returns 0.
	 */
	public int parseMessages(User user) {

		Vector<Message> messagesV = new Vector<Message>(); 

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "parseMessages", 
				"current thread " + Thread.currentThread().getId());
		int error;
		try {
			// Obtain a SAX Parser
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();

			// Get the XMLReader of the SAXParser we created
			XMLReader xmlreader = parser.getXMLReader();    

			// Create a new ContentHandler with our reader
			MessagesHandler messagesHandler = new MessagesHandler(xmlreader, messagesV);

			// parse the document using our custom ContentHandler
			InputSource is = new InputSource(_response);
			parser.parse(is, messagesHandler);
			_response.close();
			_response = null;
			// Shutdown is skipped when no client was stored, for example when the instance was
			// built with only a stream.
			if(_defaultHttpClient != null) {
				if(_defaultHttpClient.getConnectionManager() != null) {
					_defaultHttpClient.getConnectionManager().shutdown();
				}
			}
			_defaultHttpClient = null;
			//From user don't see messages with type app
			deleteMessagesTypeQApp(messagesV);
			user.setMessages(messagesV);
			logger.log(Level.INFO, "ActionExecute", "parseMessages", 
					"numMessParser = " + user.getMessages().size());
			for (int i=0; i<messagesV.size(); i++) {
				Message m = messagesV.get(i);
				if(m.getDeleted()!=1) {
					//insert Transaction of new Message received
					TransactionManager tManager = TransactionManager.getInstance(_context);

					Transaction t = tManager.newMsgReceivedTransaction(m.getMessageId(), 
							m.getCampaignId(), m.getExpirationDate(), 0);
					tManager.addTransaction(t);
				}
			}
			error = 9;
		} catch(SAXException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseMessages", 
					"SAXException: " + e.getMessage());
			error = 10;
		} catch(ParserConfigurationException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseMessages", 
					"ParserConfigurationException: " + e.getMessage());
			error = 0;
		} catch(IOException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseMessages", 
					"IO exception: " + e.getMessage());
			error = 11;
		}
		return error;
	}

	/**
	 * Collects brand and message icons that are missing locally and have no data-table entry, then
	 * downloads them. run() is called directly, so the download runs on the calling thread and its
	 * status is ready when run() returns. With nothing to fetch it returns DOWNLOAD_NO_ERROR
	 * without creating the downloader.
	 */
	public int DownloadPreview(Vector<Message> messages) {
		int downloadStatus = DownloadResource.DOWNLOAD_NO_ERROR;
		Vector<MultimediaResource> multResourcesV = GetMultResourcesPreview(messages);
		if(multResourcesV.size() > 0) {
			DownloadManagerThread down = new DownloadManagerThread(_context, 
					multResourcesV, DownloadResource.DOWNLOAD_TYPE_CONTENT_PREVIEW, 
					2);
			down.run();
			downloadStatus = down.getDownloadStatus();
		}
		return downloadStatus;
	}

	/**
	 * Sends the invitation and returns the status number that parserInviteFriend reads from the
	 * reply, or -1 when parsing fails. On 401, recoverSession runs and the invite is resent with
	 * user.getAuthHash(). The client from resp[0] is stored first because parserInviteFriend shuts
	 * it down.
	 */
	public int InviteFriend(User user, String phoneNumber, String phoneFriend, int country, String authHash) throws Exception {

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "inviteFriend", "begin");

		Object[] resp = ServerCommunicator.inviteFriend(phoneNumber, phoneFriend, country, authHash);
		_defaultHttpClient = (DefaultHttpClient)resp[0];

		int parserInviteFriend;
		if((Integer)resp[2] == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized

			if(!recoverSession(user)) {
				throw new Exception();
			} else {
				resp = ServerCommunicator.inviteFriend(phoneNumber, phoneFriend, country, user.getAuthHash());				
				InputStream response = (InputStream)resp[1];
				((Integer)resp[2]).intValue();
				parserInviteFriend = parserInviteFriend(response);
			}
		} else {
			InputStream response = (InputStream)resp[1];
			parserInviteFriend = parserInviteFriend(response);
		}
		return parserInviteFriend;
	}

	/**
	 * Parses an invite reply with InviteFriendHandler and converts the status text to an int, so
	 * "1" gives 1. Every failure, including a status that is not a number, is logged and returns
	 * -1. On success it shuts down _defaultHttpClient and sets it to null.
	 */
	public int parserInviteFriend(InputStream is) {
		int statusSMS = -1;
		ServerStatus status = new ServerStatus();

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "parserInviteFriend", 
				"current thread " + Thread.currentThread().getId());
		// Obtain a SAX Parser
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			InviteFriendHandler handler = new InviteFriendHandler(status);
			InputSource inputSource = new InputSource(is);
			parser.parse(inputSource, handler);
			is.close();
			_defaultHttpClient.getConnectionManager().shutdown();
			_defaultHttpClient = null;
			statusSMS = Integer.parseInt(status.getStatus());
		} catch(SAXException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parserInviteFriend", 
					"SAXException: " + e.getMessage());
		} catch(ParserConfigurationException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parserInviteFriend", 
					"ParseException: " + e.getMessage());
		} catch(IOException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parserInviteFriend", 
					"IO exception: " + e.getMessage());
		} catch (NumberFormatException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parserInviteFriend", 
					"NumberFormatException: " + e.getMessage());
		}
		return statusSMS;
	}

	/**
	 * Text body of the last JSON request (offers, categories, favorites, favoriting). It is kept
	 * as a String rather than a stream, and the matching JSON parse method reads it.
	 */
	private String sResponse;

	/**
	 * Requests one page of offers filtered by category, by radius around latitude and longitude,
	 * and by search text, with a single retry on 401. The body goes to sResponse for parseOffers;
	 * _response is left unchanged.
	 */
	public int getOffers(int page, Category cat, int radius, double latitude, double longitude, String sSearchQuery) throws Exception {

		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "getOffers", 
				"current thread " + Thread.currentThread().getId());

		//get user from ddbb
		User user = GetUserFromDB();

		Object[] resp = ServerCommunicator.getOffers(user.getId(), user.getAuthHash(), 
				user.getCountry(), radius, page, latitude, longitude, cat, sSearchQuery);
		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "getOffers", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "getOffers", "recoverSession");
					resp = ServerCommunicator.getOffers(user.getId(), user.getAuthHash(), 
							user.getCountry(), radius, page, latitude, longitude, cat, sSearchQuery);
					sResponse = (String)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];
				}
			} else {
				sResponse = (String)resp[1];
			}
		} else {
			logger.log(Level.SEVERE, "ActionExecute", "getOffers", "HttpClient returned an incorrect response...");
		}
		return httpCode;
	}

	/**
	 * Appends one Product per element of the "products" array to offers and returns
	 * "number_of_pages". For example, {"number_of_pages":3,"products":[a,b]} adds two products and
	 * returns 3. optInt gives 0 when the key is missing. On a JSON error, products added before
	 * the failure stay in the list, and the page count read so far is returned.
	 */
	public int parseOffers(ArrayList<Product> offers) {
		JSONObject objResponse;
		JSONObject objProd;
		JSONArray objProducts; 

		// Stays at 1 when sResponse cannot be turned into a JSON object at all.
		int NumberPages = 1;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "parseOffers", 
				"current thread " + Thread.currentThread().getId());
		try {
			objResponse = new JSONObject(sResponse);

			NumberPages = objResponse.optInt("number_of_pages");

			objProducts = objResponse.getJSONArray("products");

			for(int i = 0; i < objProducts.length(); i++) {
				Product product = new Product();
				objProd = objProducts.getJSONObject(i);
				product = JsonParser.parseProduct(objProd);
				offers.add(product);
			}
		} catch(JSONException e) { 
			logger.log(Level.SEVERE, "ActionExecute", "parseOffers", 
					"JSON Parser, Error parsing data: " + e.getMessage());
		}

		return NumberPages;
	}

	/**
	 * Fetches the category list for the stored user into sResponse for parseCategories, with the
	 * usual single 401 retry.
	 */
	public int getCategories() throws Exception {

		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "getCategories", 
				"current thread " + Thread.currentThread().getId());

		//get user from ddbb
		User user = GetUserFromDB();

		Object[] resp = ServerCommunicator.getCategories(user.getId(), user.getAuthHash(), 
				user.getCountry());
		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "getCategories", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "getCategories", "recoverSession");
					resp = ServerCommunicator.getCategories(user.getId(), user.getAuthHash(), 
							user.getCountry());
					sResponse = (String)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];
				}
			} else {
				sResponse = (String)resp[1];
			}

		} else {
			logger.log(Level.SEVERE, "ActionExecute", "getCategories", "HttpClient returned an incorrect response...");
		}
		return httpCode;
	}

	/**
	 * Expects the body to be a top-level JSON array and appends one Category per element. It
	 * returns 9 whether or not parsing succeeded; a JSON error is only logged, and categories
	 * added before it stay in the list.
	 */
	public int parseCategories(ArrayList<Category> categories) {

		JSONArray objCategories;
		JSONObject objCat;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "parseOffers", 
				"current thread " + Thread.currentThread().getId());
		try {
			objCategories = new JSONArray(sResponse);

			for(int i = 0; i < objCategories.length(); i++) {
				Category category = new Category();
				objCat = objCategories.getJSONObject(i);
				category = JsonParser.parseCategory(objCat);
				categories.add(category);
			}
		} catch(JSONException e) { 
			logger.log(Level.SEVERE, "ActionExecute", "parseOffers", 
					"JSON Parser, Error parsing data: " + e.getMessage());
		}

		return 9;
	}

	/**
	 * Fetches the user's favorited products into sResponse for parseFavorites, retrying once on
	 * 401.
	 */
	public int getFavorites() throws Exception {

		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "getFavorites", 
				"current thread " + Thread.currentThread().getId());

		//get user from ddbb
		User user = GetUserFromDB();

		Object[] resp = ServerCommunicator.getFavorites(user.getId(),
				user.getAuthHash(), user.getCountry());
		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "getFavorites", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "getFavorites", "recoverSession");
					resp = ServerCommunicator.getFavorites(user.getId(),
							user.getAuthHash(), user.getCountry());
					sResponse = (String)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];
				}
			} else {
				sResponse = (String)resp[1];
			}

		} else {
			logger.log(Level.SEVERE, "ActionExecute", "getFavorites", 
					"HttpClient returned an incorrect response...");
		}
		return httpCode;
	}

	/**
	 * Reads the "favorited" array of the response object and appends each product. Like
	 * parseCategories, it returns 9 in every case and only logs JSON errors.
	 */
	public int parseFavorites( ArrayList<Product> offers) {
		JSONObject objResponse;
		JSONArray objProducts; 
		JSONObject objProd;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "parseFavorites", 
				"current thread " + Thread.currentThread().getId());
		try {
			objResponse = new JSONObject(sResponse);
			objProducts = objResponse.getJSONArray("favorited");
			for(int i = 0; i < objProducts.length(); i++) {
				Product product = new Product();
				objProd = objProducts.getJSONObject(i);
				product = JsonParser.parseProduct(objProd);
				offers.add(product);
			}
		} catch(JSONException e) { 
			logger.log(Level.SEVERE, "ActionExecute", "parseFavorites", 
					"JSON Parser, Error parsing data: " + e.getMessage());
		}

		return 9;
	}

	/**
	 * Marks productId as a favorite for the stored user and returns the HTTP status. The reply
	 * body is kept in sResponse.
	 */
	public int favoriteProduct(int productId) throws Exception {

		int httpCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "favoriteProduct", "current thread " + Thread.currentThread().getId());

		//get user from ddbb
		User user = GetUserFromDB();

		Object[] resp = ServerCommunicator.favoriteProduct(user.getId(),
				user.getAuthHash(), user.getCountry(), productId);
		if(resp[0] != null) {
			_defaultHttpClient = (DefaultHttpClient)resp[0];
			httpCode = (Integer)resp[2];
			if(httpCode == HttpStatus.SC_UNAUTHORIZED) { // 401: Unauthorized
				if(!recoverSession(user)) {
					logger.log(Level.INFO, "ActionExecute", "favoriteProduct", "not recoverSession");
					throw new Exception();
				} else {
					logger.log(Level.INFO, "ActionExecute", "favoriteProduct", "recoverSession");
					resp = ServerCommunicator.favoriteProduct(user.getId(),
							user.getAuthHash(), user.getCountry(), productId);
					sResponse = (String)resp[1];
					_defaultHttpClient = (DefaultHttpClient)resp[0];
					httpCode = (Integer)resp[2];                  
				}
			} else {
				sResponse = (String)resp[1];
			}

		} else {
			logger.log(Level.SEVERE, "ActionExecute", "favoriteProduct",  
					"HttpClient returned an incorrect response...");
		}
		return httpCode;
	}

	/**
	 * Builds a User from the rows of the user table by column position: 0 is the id, 1 the phone,
	 * 2 the password, 3 the country, 5 the auth hash, and so on up to 23. Each row overwrites the
	 * one before, so with several rows the last one wins; with no rows a blank User is returned.
	 * Every column read must be non-null because toString is called on it, and columns 3 and 11
	 * must hold integers.
	 */
	public User GetUserFromDB() {
		User user = new User();
		DBHelper dbHelper = new DBHelper(_context);
		LogManager logger = LogManager.getInstance();
		List<Object[]> userDB = dbHelper.selectUser();
		dbHelper.closeDB();
		for (Object[] element : userDB) {
			logger.log(Level.INFO, "ActionExecute", "GetUserFromDB", "userId in DB " + element[0].toString());
			user.setId(element[0].toString());
			user.setPhoneNumber(element[1].toString());
			user.setPassword(element[2].toString());
			user.setCountry(Integer.parseInt(element[3].toString()));
			user.setAuthHash(element[5].toString());
			user.setYoadAmount(element[6].toString());
			user.setBirthdate(element[7].toString());
			user.setCity(element[8].toString());
			user.setAddress(element[9].toString());
			user.setPostcode(element[10].toString());
			user.setAnonymous(Integer.parseInt(element[11].toString()));	
			user.setCountryCode(element[12].toString());	
			user.setGender(element[13].toString());
			user.setLastname(element[14].toString());
			user.setFirstname(element[15].toString());
			user.setActivateCode(element[16].toString());
			user.setActivateLink(element[17].toString());
			user.setInviteFbMessage(element[18].toString());
			user.setInviteFbUrl(element[19].toString());
			user.setInviteEmailMessage(element[20].toString());
			user.setInviteEmailUrl(element[21].toString());
			user.setInviteTwMessage(element[22].toString());
			user.setInviteTwUrl(element[23].toString());
		}
		return user;
	}

	/**
	 * Counts only visible messages. Because it goes through GetMessagesVisibles, counting also
	 * deletes expired messages from the database.
	 */
	public int GetNumMessagesFromDB(Context context) {
		int numMessages = 0;
		Vector<Message> messagesVisibles; 
		messagesVisibles = GetMessagesVisiblesFromDB(context);
		numMessages = messagesVisibles.size();
		return numMessages;
	}

	/**
	 * Rebuilds every stored message, with its header, colors, icons and screens, from the column
	 * positions of the messages query. Each message causes more queries: two for its icons, one
	 * per screen, and one per option and per media resource, and each query opens and closes its
	 * own DBHelper. No filtering happens here.
	 */
	public Vector<Message> GetAllMessagesFromDB(Context context) {

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "GetAllMessagesFromDB", "begin");

		Vector<Message> allMessages = new Vector<Message>();
		Vector<Screen> screensV = new Vector<Screen>();
		Message message = new Message();

		DBHelper dbHelper = new DBHelper(_context);
		List<Object[]> messagesDB = dbHelper.selectAllMessages();
		dbHelper.closeDB();

		logger.log(Level.INFO, "ActionExecute", "GetAllMessagesFromDB","all messages selected");

		for (Object[] element : messagesDB) {
			logger.log(Level.INFO, "ActionExecute", "GetAllMessagesFromDB","build message: " + element[0].toString());
			message = new Message();
			message.setMessageId(Integer.parseInt(element[0].toString()));
			message.setCampaignId(Integer.parseInt(element[1].toString()));
			message.setProductCategory(element[2].toString());
			message.setAdvertiserId(Integer.parseInt(element[3].toString()));
			message.setExpirationDate(Long.parseLong(element[4].toString()));
			message.setDisplayTime(Long.parseLong(element[5].toString()));
			message.setUpdateDate(Long.parseLong(element[6].toString()));
			message.setNew(Integer.parseInt(element[7].toString()));
			message.setHidden(Integer.parseInt(element[8].toString()));
			message.setRead(Integer.parseInt(element[9].toString()));
			message.setDeleted(Integer.parseInt(element[10].toString()));
			message.setIsOpen(element[20].toString());
			message.setShareTwMessage(element[21].toString());
			message.setShareTwUrl(element[22].toString());

			ScreenHeader sh = new ScreenHeader();
			sh.setMainScreen(Integer.parseInt(element[11].toString()));
			sh.setMessageDesc(element[12].toString());
			sh.setTermsConditions(element[13].toString());

			ScreenCommons sc = new ScreenCommons();
			sc.setBackgroundColor(Integer.parseInt(element[14].toString()));
			sc.setBackgroundTextColor(Integer.parseInt(element[15].toString()));
			sh.setScreenCommons(sc);
			sh.setBrandName(element[16].toString());

			logger.log(Level.INFO, "ActionExecute", "GetAllMessagesFromDB","Getting brand icon " + element[17].toString() + " from DB");
			// The icons are looked up by the resource ids in columns 17 and 18. getName() is
			// called on each result right away, so both lookups must return a resource.
			MultimediaResource brandIcon = GetMultimediaResourceFromDB(context, element[17].toString());
			sh.setBrandIcon(brandIcon);
			logger.log(Level.INFO, "ActionExecute", "GetAllMessagesFromDB","Brand icon name:" + brandIcon.getName());

			logger.log(Level.INFO, "ActionExecute", "GetAllMessagesFromDB","Getting message icon " + element[18].toString() + " from DB");
			MultimediaResource messIcon = GetMultimediaResourceFromDB(context, element[18].toString());
			sh.setMessageIcon(messIcon);
			logger.log(Level.INFO, "ActionExecute", "GetAllMessagesFromDB","Message icon name:" + messIcon.getName());

			message.setScreenHeader(sh);

			screensV = GetScreensByMess(context, String.valueOf(message.getMessageId()));
			message.setScreens(screensV);
			allMessages.add(message);
		}

		return allMessages;
	}

	/**
	 * Opens a DBHelper on the instance context, not on the context argument. It looks up one media
	 * resource by id and closes the helper before returning.
	 */
	public MultimediaResource GetMultimediaResourceFromDB(Context context, String idMR) {
		DBHelper dbHelper = new DBHelper(_context);
		MultimediaResource multResourceDB = dbHelper.selectMultimediaResource(idMR);
		dbHelper.closeDB();
		return multResourceDB;
	}

	public Vector<Message> GetMessagesVisiblesFromDB(Context context) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "GetMessageVisiblesFromDB", "begin");
		Vector<Message> messages = new Vector<Message>();
		messages = GetAllMessagesFromDB(context);
		messages = GetMessagesVisibles(context, messages);
		return messages;
	}

	/**
	 * Removes from messages, in place, every message that is hidden, deleted, expired, or whose
	 * display time is more than 120000 ms (two minutes) ahead of now. Expired messages are also
	 * deleted from the database. The same vector is returned.
	 */
	public Vector<Message> GetMessagesVisibles(Context context, Vector<Message> messages) {
		LogManager logger = LogManager.getInstance();
		Message mess = new Message();
		long currentTime = System.currentTimeMillis();
		int numDeletes = 0;
		int totalMess = messages.size();
		logger.log(Level.INFO, "ActionExecute", "GetMessageVisibles", "user's messages "+ totalMess);
		logger.log(Level.INFO, "ActionExecute", "GetMessageVisibles", 
				"campaign message hidden read deleted update display expiration desc");
		for (int i = 0; i < totalMess; i++) {
			// numDeletes offsets the index for elements already removed. With three messages where
			// the second is hidden, i=1 removes index 1 and numDeletes becomes 1. Then i=2 reads
			// index 1, which is now the third message.
			mess = messages.elementAt(i-numDeletes);
			int hidden = mess.getHidden();
			int deleted = mess.getDeleted();
			long expirationDate = mess.getExpirationDate();
			long displayTime = mess.getDisplayTime();
			logger.log(Level.INFO, "ActionExecute", "GetMessageVisibles", 
					" " + mess.getCampaignId() 
					+ " " + mess.getMessageId()
					+ " " + mess.getHidden()
					+ " " + mess.getRead()
					+ " " + mess.getDeleted()
					+ " \"" + Utils.parseLongDate(mess.getUpdateDate())
					+ "\" \"" + Utils.parseLongDate(mess.getDisplayTime()) 
					+ "\" \"" + Utils.parseLongDate(mess.getExpirationDate()) 
					+ "\" \"" + mess.getScreenHeader().getMessageDesc() + "\"");
			// The margin lets a message show now if its display time is at most two minutes in the
			// future: displayTime = now + 60000 is visible, while now + 180000 is not.
			if (hidden == 1 
					|| deleted == 1 
					|| displayTime > currentTime + 120000L
					|| currentTime > expirationDate) {				
				messages.removeElementAt(i-numDeletes);
				// Expiry is checked first, so an expired message is deleted from the database even
				// when it is also hidden or deleted.
				if(currentTime > expirationDate) { //is expired, delete from DB and not show user
					logger.log(Level.INFO, "ActionExecute", "GetMessageVisibles", 
							"message " + mess.getMessageId() + " expired: deleted from DB and not visible");
					DBHelper dbHelper = new DBHelper(_context);
					dbHelper.deleteMessage(String.valueOf(mess.getMessageId()));
					dbHelper.closeDB();
				}
				else if(displayTime > currentTime + 120000L) { //not is visible yet
					logger.log(Level.INFO, "ActionExecute", "GetMessageVisibles", 
							"message " + mess.getMessageId() + " with displayTime=" + displayTime 
							+ " > currentTime=" + currentTime + "+marginTime=" 
							+ 120000L + ": not visible");
				} else if(hidden == 1) { //is hidden
					logger.log(Level.INFO, "ActionExecute", "GetMessageVisibles", 
							"message " + mess.getMessageId() + " hidden: not visible");
				} else if(deleted == 1) { //is deleted
					logger.log(Level.INFO, "ActionExecute", "GetMessageVisibles", 
							"message " + mess.getMessageId() + " deleted: not visible");
				}
				numDeletes++;
			}
		}
		return messages;
	}

	/**
	 * For each message not flagged deleted, adds the brand icon and then the message icon when
	 * four things hold. The name lacks "LK", the URL is not empty, FileUtils finds no local file,
	 * and MultimediaResourceManager has no data-table entry under that name.
	 */
	private Vector<MultimediaResource> GetMultResourcesPreview(Vector<Message> messages) {
		Vector<MultimediaResource> multResourcesV = new Vector<MultimediaResource>();
		Message mess = new Message();
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "GetMultResourcesPreview", "begin");
		for (int i = 0; i < messages.size(); i++) {
			mess = messages.elementAt(i);
			if(mess.getDeleted() != 1) {			
				//Only load in memory url of brandIcon and messageIcon
				//Check if name is not LK
				if(!mess.getScreenHeader().getBrandIcon().getName().contains("LK")) {
					MultimediaResource aux = mess.getScreenHeader().getBrandIcon();
					if(!aux.getUrl().equals("")) {
						String f = FileUtils.getInstance(_context).getMediaPathForReading(aux);
						if(f == null) {
							if(MultimediaResourceManager.getInstance().getFromDataTable(aux.getName()) == null) { // not is in data-table
								multResourcesV.add(aux);
							}
						}
					}
				}
				if(!mess.getScreenHeader().getMessageIcon().getName().contains("LK")) {
					MultimediaResource aux = mess.getScreenHeader().getMessageIcon();
					if(!aux.getUrl().equals("")) {
						String f = FileUtils.getInstance(_context).getMediaPathForReading(aux);
						if(f == null) {
							if(MultimediaResourceManager.getInstance().getFromDataTable(aux.getName()) == null) { // not is in data-table
								multResourcesV.add(aux);
							}
						}
					}
				}
			} else {
				logger.log(Level.INFO, "ActionExecute", "GetMessageVisibles", 
						"message " + mess.getMessageId() + " deleted, don't download anything");
			}
		}
		return multResourcesV;
	}

	/**
	 * Returns the result of DBHelper.updateMultResource; the starting value of 9 is always
	 * replaced.
	 */
	public int setMultResourceInDB(Context context, MultimediaResource mr) {
		int error = 9;
		DBHelper dbHelper = new DBHelper(_context);
		error = dbHelper.updateMultResource(mr);
		dbHelper.closeDB();
		return error;
	}

	/**
	 * Rebuilds the screens of one message from column positions. Each screen gets an action, an
	 * input screen with its options, and sound, image and video resources, each loaded by id
	 * through its own query.
	 */
	public Vector<Screen> GetScreensByMess(Context context, String messId) {
		Vector<Screen> screens = new Vector<Screen>();
		Screen screen = new Screen();

		DBHelper dbHelper = new DBHelper(_context);
		List<Object[]> screensDB = dbHelper.selectScreensFromMessage(messId);
		dbHelper.closeDB();
		for (Object[] element : screensDB) {
			screen = new Screen();
			screen.setScreenId(Integer.parseInt(element[0].toString()));
			screen.setType(Integer.parseInt(element[1].toString()));
			screen.setLastScreen(Integer.parseInt(element[2].toString()));
			screen.setNextScreen(Integer.parseInt(element[3].toString()));
			Action act = new Action();
			act.setActionId(Integer.parseInt(element[4].toString()));			
			act.setActionType(Integer.parseInt(element[5].toString()));			
			screen.setAction(act);
			screen.setText(element[6].toString());
			screen.setUrl(element[7].toString());
			InputScreen is = new InputScreen();
			is.setInputId(Integer.parseInt(element[9].toString()));
			is.setInputType(Integer.parseInt(element[10].toString()));
			is.setInputText(element[15].toString());
			Vector<Option> options = GetOptionsByScreenFromDB(context, String.valueOf(screen.getScreenId()));
			is.setOptions(options);
			screen.setInputScreen(is);
			MultimediaResource sound = GetMultimediaResourceFromDB(context, element[11].toString());
			screen.setSound(sound);
			MultimediaResource image = GetMultimediaResourceFromDB(context, element[12].toString());
			screen.setImage(image);
			MultimediaResource video = GetMultimediaResourceFromDB(context, element[13].toString());
			screen.setVideo(video);
			screens.add(screen);
		}
		return screens;
	}

	/**
	 * Loads the options of one screen. Each option's image is fetched by the resource id in column
	 * 4.
	 */
	private Vector<Option> GetOptionsByScreenFromDB(Context context, String idsc) {
		Vector<Option> options = new Vector<Option>();
		Option opt = new Option();

		DBHelper dbHelper = new DBHelper(_context);
		List<Object[]> optionsDB = dbHelper.selectOptionsByScreen(idsc);
		dbHelper.closeDB();
		for (Object[] element : optionsDB) {
			opt = new Option();
			opt.setOptionId(Integer.parseInt(element[0].toString()));
			opt.setText(element[1].toString());
			opt.setNextScreenId(Integer.parseInt(element[2].toString()));
			MultimediaResource image = GetMultimediaResourceFromDB(context, element[4].toString());
			opt.setImage(image);
			opt.setRandom(element[5].toString());
			options.add(opt);
		}
		return options;
	}

	/**
	 * Builds the query string that activateUser sends, from the stored install referrer. With
	 * several rows the last one wins; with none, every value is empty. For example, parent "p",
	 * pixel link "x" and campaign "c" give "parent_id=p&campaign=c&pixel_link=x", and an empty
	 * table gives "parent_id=&campaign=&pixel_link=".
	 */
	public String GetInstallReferrerFromDB() {
		DBHelper dbHelper = new DBHelper(_context);
		LogManager logger = LogManager.getInstance();

		List<Object[]> installReferrer = dbHelper.selectInstallReferrer();
		String parentId = "";
		String pixelLink = "";
		String campaignName = "";
		dbHelper.closeDB();
		for (Object[] element: installReferrer) {
			logger.log(Level.INFO, "ActionExecute", "GetInstallReferrerFromDB", "parentId in DB " + element[0].toString());
			parentId = element[0].toString();
			pixelLink = element[1].toString();
			campaignName = element[2].toString();
		}
		if(parentId == null) parentId = "";
		if(pixelLink == null) pixelLink = "";
		if(campaignName == null) campaignName = "";

		StringBuilder sbRef = new StringBuilder();
		sbRef.append("parent_id");
		sbRef.append("=");
		sbRef.append(parentId);
		sbRef.append("&");
		sbRef.append("campaign");
		sbRef.append("=");
		sbRef.append(campaignName);
		sbRef.append("&");
		sbRef.append("pixel_link");
		sbRef.append("=");
		sbRef.append(pixelLink);

		return sbRef.toString();
	}

	/**
	 * Picks the screen resources that still need fetching and moves images ahead with
	 * orderMultResourcesForDownload. It then runs the downloader on the calling thread through
	 * run() and returns its status, or DOWNLOAD_NO_ERROR when nothing is needed.
	 */
	public int downloadResourcesMessage(Context context, Vector<Screen> screens, 
			boolean flagMessOpened, int typeContent, int downloadType, boolean downloadBigFiles) {
		int downloadStatus; 
		downloadStatus = DownloadResource.DOWNLOAD_NO_ERROR;		
		Vector<MultimediaResource> multResourcesV = GetMultResToDownload(screens, 
				flagMessOpened, downloadBigFiles);
		multResourcesV = orderMultResourcesForDownload(multResourcesV);
		if(multResourcesV.size() > 0) {
			DownloadManagerThread down = new DownloadManagerThread(context, multResourcesV, typeContent, 
					downloadType);
			down.run();
			downloadStatus = down.getDownloadStatus();
		}
		return downloadStatus;
	}	

	/**
	 * Decides which media of the given screens to download. A sound is taken when its URL is set
	 * and no local file exists. A screen image must also be absent from the data table: when the
	 * message was opened any such image is taken, otherwise only names without "LK". Videos are
	 * considered only when downloadBigFiles is set and there is enough free internal storage.
	 * Option images follow the same opened/"LK" split.
	 */
	private Vector<MultimediaResource> GetMultResToDownload(Vector<Screen> screens, 
			boolean flagMessOpened, boolean downloadBigFiles) {
		Vector<MultimediaResource> multResourcesV = new Vector<MultimediaResource>();
		Screen sc = new Screen();
		LogManager logger = LogManager.getInstance();
		for (int i = 0; i < screens.size(); i++) {
			sc = screens.elementAt(i);
			logger.log(Level.INFO, "ActionExecute", "GetMultResToDownload", "screen " + sc.getScreenId());
			//if file doesn't exist and it isn't in memory, added to multResources to download
			String f = FileUtils.getInstance(_context).getMediaPathForReading(sc.getSound());
			if(!sc.getSound().getUrl().equals("")) {
				if(f == null) {
					multResourcesV.add(sc.getSound());
				}
			}
			f = FileUtils.getInstance(_context).getMediaPathForReading(sc.getImage());
			if(!sc.getImage().getUrl().equals("")) {
				if(f == null) {
					if(MultimediaResourceManager.getInstance().getFromDataTable(sc.getImage().getName()) == null) { 
						if (flagMessOpened) {
							multResourcesV.add(sc.getImage());
						} else if (!flagMessOpened ){
							//Only to download, it is not lookup
							if (sc.getImage().getName().contains("LK") == false) {
								multResourcesV.add(sc.getImage());
							}                     			
						}
					}
				}
			}
			// This block does not check for a local file or a URL, so with flagMessOpened every
			// "LK" image is queued, with its filename cleared, on each call.
			if (flagMessOpened) {
				if(sc.getImage().getName().contains("LK")) {
					MultimediaResource mmr = sc.getImage();
					mmr.setFilename("");
					multResourcesV.add(mmr);
				}
			}
			//We limit video download
			if(downloadBigFiles) {
				f = FileUtils.getInstance(_context).getMediaPathForReading(sc.getVideo());
				if(!sc.getVideo().getUrl().equals("") && f == null
						&& getFreeInternalStorage() > Constants.MIN_FREE_INTERNAL_STORAGE) {
					multResourcesV.add(sc.getVideo());
					logger.log(Level.INFO, "ActionExecute", "GetMultResToDownload", 
							"video to download: " + sc.getVideo().getName());
				} else if (!sc.getVideo().getUrl().equals("") && !sc.getVideo().getName().equals("")) {
					//Video is not download
					logger.log(Level.INFO, "ActionExecute", "GetMultResToDownload", 
							"video not to download: " + sc.getVideo().getName());
				}
			}
			Vector<Option> options = sc.getInputScreen().getOptions();
			Option opt = new Option();
			for (int j = 0; j < options.size(); j++) {
				opt = options.elementAt(j);
				//if file doesn't exist and it isn't in memory, added to multResources to download
				f = FileUtils.getInstance(_context).getMediaPathForReading(opt.getImage());
				if(!opt.getImage().getUrl().equals("")) {
					if(f == null) {
						if(!flagMessOpened) {
							//Only to download, it is not lookup
							if (opt.getImage().getName().contains("LK") == false) {
								multResourcesV.add(opt.getImage());
							}            					
						}
					}
				}
				// When the message was opened, only "LK" option images are queued, with their
				// filename cleared; the branch above adds the other option images only for
				// unopened messages.
				if(flagMessOpened) {
					if(opt.getImage().getName().contains("LK")) {
						MultimediaResource mmr = opt.getImage();
						mmr.setFilename("");
						multResourcesV.add(mmr);
					}
				}
			}
		}
		return multResourcesV;
	}

	// Moves the images found after the first non-image resource ahead of it, keeping their order
	public static Vector<MultimediaResource> orderMultResourcesForDownload(Vector<MultimediaResource> 
	multResources) {
		MultimediaResource current;
		int i = 0;
		boolean insertNextImg = false;
		int posToInsert = 0;
		// The vector is reordered in place and also returned. Trace with types A0, B1, C0, D2, E0:
		// B sets posToInsert to 1; C moves to index 1, giving A0 C0 B1 D2 E0; E moves to index 2,
		// giving A0 C0 E0 B1 D2. Removing at i and inserting before i only shifts earlier
		// positions, so i++ still lands on the next unvisited element.
		while(i < multResources.size()) {
			current = multResources.elementAt(i);
			if(current.getType() == 0) {
				if(insertNextImg) {
					multResources.remove(i);
					multResources.insertElementAt(current, posToInsert);
					posToInsert++;
				}
				i++;
			} else {
				if(!insertNextImg) {
					insertNextImg = true;
					posToInsert = i;
				}
				i++;
			}
		}
		return multResources;
	}

	/**
	 * Gathers the resources of every message not flagged deleted, treating each one as unopened
	 * with big files allowed. Videos can therefore be included and "LK" images are skipped.
	 * Everything is ordered and then fetched in one download on the calling thread.
	 */
	public int downloadResourcesAllMessages(Context context, Vector<Message> messages, 
			int typeContent, int downloadType) {

		int result = DownloadResource.DOWNLOAD_NO_ERROR;
		Message mess = new Message();
		Vector<Screen> screens = new Vector<Screen>();
		Vector<MultimediaResource> allResources = new Vector<MultimediaResource>();
		Vector<MultimediaResource> thisMsgRes = new Vector<MultimediaResource>();  
		boolean errorMemory = false;
		for (int i = 0; i < messages.size() && !errorMemory; i++) {
			mess = messages.elementAt(i);
			if(mess.getDeleted() != 1) {
				screens = mess.getScreens();
				thisMsgRes = GetMultResToDownload(screens, false, true);
				allResources.addAll(thisMsgRes);
			}			
		}
		if(allResources.size() > 0) {
			allResources = orderMultResourcesForDownload(allResources);
			DownloadManagerThread down = new DownloadManagerThread(context, allResources, typeContent, 
					downloadType);
			down.run();
			result = down.getDownloadStatus();
		}
		return result;
	}

	/**
	 * Judges whether a message's resources are ready by their stored filename only, without
	 * looking at the file system. Resources with an empty name and videos (type 1) are skipped.
	 * Any other resource with a null or empty filename, or whose name contains "LK", returns
	 * false.
	 */
	public boolean isDownloadedResources(Vector<Screen> screens) {
		Vector<MultimediaResource> multResV = new Vector<MultimediaResource>();
		MultimediaResource mr = new MultimediaResource();
		LogManager logger = LogManager.getInstance();
		multResV = GetMultResourcesMess(screens);
		for (int i = 0; i < multResV.size(); i++) {
			mr = multResV.elementAt(i);
			logger.log(Level.INFO, "ActionExecute", "isDownloadedResources", 
					"resource " + mr.getName() + " " + mr.getFilename());
			//If it is empty, the file is not really
			if(!mr.getName().equals("")) {
				if (mr.getType() == 1) {
					//don't check video because we limit download
					continue;
				} else {
					if(mr.getFilename() == null) {
						return false;
					} else if(mr.getFilename().equals("")) {
						return false;
					}
					else {
						if(mr.getName().contains("LK")) {
							return false;
						}
					}
				} 
			}


		}
		return true;		
	}

	/**
	 * Checks the file system and the data table instead of filenames, and includes videos.
	 * Resources with empty or "LK" names are ignored. It returns false at the first resource found
	 * in neither place.
	 */
	public boolean isDownloadedAllResources(Vector<Screen> screens, boolean downloadBigFiles) {
		Vector<MultimediaResource> multResV = new Vector<MultimediaResource>();
		MultimediaResource mr = new MultimediaResource();
		multResV = GetMultResourcesMess(screens);
		for (int i = 0; i < multResV.size(); i++) {
			mr = multResV.elementAt(i);
			if(!mr.getName().equals("") && !mr.getName().contains("LK")) {
				String f = FileUtils.getInstance(_context).getMediaPathForReading(mr);
				// the file doesn't exist and it's not in data table
				if(f == null && MultimediaResourceManager.getInstance().getFromDataTable(mr.getName()) == null) {
					return false;
				}    					
			}
		}		
		return true;		
	}

	/**
	 * Lists every sound, image, video and option image that has a non-empty URL, duplicates
	 * included, without checking whether it exists locally.
	 */
	private Vector<MultimediaResource> GetMultResourcesMess(Vector<Screen> screens) {
		Vector<MultimediaResource> multResourcesV = new Vector<MultimediaResource>();
		Screen sc = new Screen();
		for (int i = 0; i < screens.size(); i++) {
			sc = screens.elementAt(i);
			if(!sc.getSound().getUrl().equals(""))
				multResourcesV.add(sc.getSound());
			if(!sc.getImage().getUrl().equals(""))
				multResourcesV.add(sc.getImage());
			if(!sc.getVideo().getUrl().equals(""))
				multResourcesV.add(sc.getVideo());
			Vector<Option> options = sc.getInputScreen().getOptions();
			Option opt = new Option();
			for (int j = 0; j < options.size(); j++) {
				opt = options.elementAt(j);
				if(!opt.getImage().getUrl().equals("")) 
					multResourcesV.add(opt.getImage());
			}
		}
		return multResourcesV;
	}

	/**
	 * Deletes the local file that FileUtils resolves for mr. If no path is found, the call only
	 * logs. Any exception is caught and logged, so callers never see a failure.
	 */
	public void deleteFile(MultimediaResource mr) {
		LogManager logger = LogManager.getInstance();
		try {		
			String filename = FileUtils.getInstance(_context).getMediaPathForReading(mr);      
			if(filename != null) {
				File f = new File(filename);	
				if(f.exists()) {
					f.delete();
				}
			} else {
				logger.log(Level.SEVERE, "ActionExecute", "deleteFile", "error obtaining full name for: " + mr.getName());
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "ActionExecute", "deleteFile", "Error deleting file " + 
					mr.getFilename() + ":" + ex.getMessage());
		}
	}

	/**
	 * Deletes every file FileUtils lists. Each deletion has its own try, so one failure is logged
	 * and the loop carries on with the remaining files.
	 */
	public void deleteAllFiles() {
		LogManager logger = LogManager.getInstance();
		File[] files = FileUtils.getInstance(_context).fileList();      
		for (int i = 0; i < files.length; i++) {
			try {
				if(files[i].exists()){
					files[i].delete();
				}	    
			} catch (Exception e) {
				logger.log(Level.SEVERE, "ActionExecute", "deleteAllFiles", "exception deleting file: " + files[i] + ": " + e.getMessage());
			}
		}
	}

	public void setMessLeido(Context context, String idMess) {
		DBHelper dbHelper = new DBHelper(_context);
		dbHelper.updateMessageLeido(idMess);
		dbHelper.closeDB();
	}

	public void setMessNoNew(String idMess) {
		DBHelper dbHelper = new DBHelper(_context);
		dbHelper.updateMessageNoNew(idMess);
		dbHelper.closeDB();
	}

	public void insertVoucher(Context context, int voucherId, int messId) {
		DBHelper dbHelper = new DBHelper(_context);
		dbHelper.insertVoucher(voucherId, messId);
		dbHelper.closeDB();
	}

	/**
	 * Returns the first message id linked to screenId. It returns 0 when the query yields nothing,
	 * a value that is not a number, or any other exception.
	 */
	public int getMessIdFromScreen(Context context, int screenId) {
		int res = 0;
		LogManager logger = LogManager.getInstance();
		List<String> mess;
		try {
			DBHelper dbHelper = new DBHelper(_context);
			mess = dbHelper.selectMessageIdByScreen(String.valueOf(screenId));
			dbHelper.closeDB();
			res = Integer.parseInt(mess.get(0));
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "ActionExecute", "getMessIdFromScreen", 
					"Error select message by screen: " + ex.getMessage());
		}
		return res;
	}

	/**
	 * Builds a partial Message that holds only the header data used for vouchers. List position 0
	 * is the brand icon id, 1 the description, 2 the background color and 3 the text color;
	 * positions 2 and 3 must parse as ints.
	 */
	public Message getElementsMessForVouchers(int messageId) {
		MultimediaResource mr = new MultimediaResource();
		DBHelper dbHelper = new DBHelper(_context);
		List<String> list = dbHelper.selectMessageByIdForVouchers(String.valueOf(messageId));
		dbHelper.closeDB();
		Message mess = new Message();
		ScreenHeader sh = new ScreenHeader();
		mr = GetMultimediaResourceFromDB(_context, list.get(0));
		sh.setBrandIcon(mr);
		sh.setMessageDesc(list.get(1));
		ScreenCommons sc = new ScreenCommons();
		sc.setBackgroundColor(Integer.parseInt(list.get(2)));
		sc.setBackgroundTextColor(Integer.parseInt(list.get(3)));
		sh.setScreenCommons(sc);
		mess.setScreenHeader(sh);
		return mess;
	}


	public void deleteMessage(String idMessage) {
		DBHelper dbHelper = new DBHelper(_context);
		dbHelper.deleteMessage(idMessage);
		dbHelper.closeDB();		
	}

	/**
	 * deleteMessage removes the row, while this only sets the deleted flag. The message stays
	 * stored, and GetMessagesVisibles then leaves it out.
	 */
	public void deleteMessageLogic(String idMessage) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "deleteMessageLogic", "begin");
		DBHelper dbHelper = new DBHelper(_context);
		dbHelper.updateMessageDeleted(idMessage);		
		dbHelper.closeDB();
	}

	/**
	 * Returns a Screen holding only its text (list position 0) and its image (resource id at
	 * position 1).
	 */
	public Screen getElementsScreenForVouchers(int screenId) {
		DBHelper dbHelper = new DBHelper(_context);
		List<String> list = dbHelper.selectScreenByIdForVouchers(String.valueOf(screenId));
		dbHelper.closeDB();
		Screen s = new Screen();
		MultimediaResource mr = new MultimediaResource();
		//Get some values from the screen
		s.setText(list.get(0));
		mr = GetMultimediaResourceFromDB(_context, list.get(1));
		s.setImage(mr);
		return s;
	}

	/**
	 * Searches for messages of type APP and removes them
	 * @param messV message vector
	 */			
	public void deleteMessagesTypeQApp(Vector<Message> messV) {
		Vector<Screen> screensV = new Vector<Screen>();
		Message mess = new Message();
		Screen sc = new Screen();
		int j;
		boolean fin = false;
		int numMess = messV.size();
		for(int i = 0; i < numMess; i++) {
			mess = messV.elementAt(i);
			screensV = mess.getScreens();
			fin = false;
			// Removing element i shifts the next message into slot i, so numMess and i are both
			// decremented. fin stops the inner loop from scanning the removed message's other
			// screens. For example, with M0, M1, M2 where M1 holds a type-5 screen, the list
			// becomes M0, M2, and M2 is checked at i=1.
			for(j = 0; j < screensV.size() && fin == false; j++) {
				sc = screensV.elementAt(j);
				if(sc.getType() == 5) {
					messV.remove(i);
					fin = true;
					numMess--;
					i--;
				}
			}
		}
	}

	/**
	 * Reads every stored transaction and its selection rows into txV, appending to whatever txV
	 * already holds. Nullable columns are copied only when present. Column 8 becomes the
	 * message_id param unless it is "0" after trimming. The helper stays open through the loop
	 * because selections are queried per transaction id (column 0); it is closed at the end.
	 */
	public void getTransactionsFromDB(Vector<Transaction> txV) {
		DBHelper dbHelper = new DBHelper(_context);
		String messId = "";
		String campaignId = "";
		String expirationDate = "";
		//return data from table transactions
		List<Object[]> txDB = dbHelper.selectTransactions();
		for (Object[] element: txDB) {
			Transaction t = new Transaction();
			t.setTransType(Integer.parseInt(element[1].toString()));
			t.setTransactionDate(Long.parseLong(element[2].toString()));
			if(element[4] != null) {
				messId = element[4].toString();
				t.setMsgID(Integer.parseInt(messId));
			}
			if(element[9] != null) {
				campaignId = element[9].toString();
				t.setCampaignID(Integer.parseInt(campaignId));
			}
			if(element[10] != null) {
				expirationDate = element[10].toString();
				t.setExpirationDate(Long.parseLong(expirationDate));
			}
			if(element[3] != null) {
				t.setParam("screen_id", element[3].toString());
			}	
			if(element[8] != null) {
				if(!element[8].toString().trim().equals("0")) {
					t.setParam("message_id", element[8].toString());
				}
			}			
			if(element[5] != null) {
				t.setParam("msisdn", element[5].toString());
			}
			if(element[6] != null) {
				t.setParam("status", element[6].toString());
			}
			if(element[7] != null) {
				t.setParam("videoRep", element[7].toString());
			}
			//return data from table transactions_selections
			List<Object[]> selectionsDB = dbHelper.selectTransactionsSelectionsByTx(element[0].toString());
			for (Object[] sel: selectionsDB) {
				t.addSelectionParam(sel[1].toString(), sel[2].toString());
			}
			txV.add(t);
		}
		dbHelper.closeDB();
	}

	/**
	 * Delete all transactions from database 
	 */
	public void deleteTransactionsFromDB() {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "deleteTransactionsFromDB", "begin");
		DBHelper dbHelper = new DBHelper(_context);
		dbHelper.deleteTransactions();
		dbHelper.closeDB();		
	}

	/**
	 * Parses lookup XML from is into screen through LookupHandler and closes the stream on
	 * success. It returns 9 on success, 10 on a SAX error, 0 on a parser configuration error and
	 * 11 on an I/O error. getTextLookup treats anything but 9 as a failure.
	 */
	public static int ParserTextLookup(InputStream is, Screen screen) {

		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "ParserTextLookup", 
				"current thread " + Thread.currentThread().getId());

		int error;

		try {
			// Obtain a SAX Parser
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();

			// Create a new ContentHandler
			LookupHandler lookupHandler = new LookupHandler(screen);

			// parse the document using our custom ContentHandler
			InputSource inputSource = new InputSource(is);
			parser.parse(inputSource, lookupHandler);
			is.close();
			error = 9;
		} catch(SAXException e) {
			logger.log(Level.SEVERE, "ActionExecute", "ParserTextLookup", 
					"SAXException: " + e.getMessage());
			e.printStackTrace();
			error = 10;
		} catch(ParserConfigurationException e) {
			logger.log(Level.SEVERE, "ActionExecute", "ParserTextLookup", 
					"ParseException: " + e.getMessage());
			error = 0;
		} catch(IOException e) {
			logger.log(Level.SEVERE, "ActionExecute", "ParserTextLookup", 
					"IO exception: " + e.getMessage());
			error = 11;
		}
		return error;
	}

	/**
	 * Checks if there is any action to do in screen
	 * @param action action of the selected screen
	 * @return boolean true when an action is found, false in otherwise 
	 */
	public boolean checkActions(Action action, int messageId, int campaignId, int screenId, long expirationDate ) {
		boolean bRet = false;
		boolean bDelete = false;
		//check action of screen select
		LogManager logger = LogManager.getInstance();
		//check if there is ACTION_ELIMINAR_MENSAJE
		if (action != null) {
			int actionType = action.getActionType();
			// Only action type 1 is recognised. It queues a message-deleted transaction whose last
			// argument repeats messageId. Any other type, or a null action, returns false with no
			// side effect.
			switch (actionType ) {
			case 1:
				logger.log(Level.INFO, "ActionExecute", "CheckActions", "ACTION_ELIMINAR_MENSAJE");
				bDelete = true;
				break;
			} 
		}
		if (bDelete == true) {	
			// insert transaction for message delete
			TransactionManager tManager = TransactionManager.getInstance(_context);
			Transaction t = tManager.newMsgDeletedTransaction(messageId, campaignId, screenId, expirationDate, messageId);
			tManager.addTransaction(t);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Make visible a message that had screen option
	 * @param messIdToVisible id of the message to make visible
	 * @return boolean true when the message was made visible, false in otherwise 
	 */
	public boolean checkActionHacerVisible(int messIdToVisible, int messageId, int campaignId, int screenId, long expirationDate){
		//Return false when there is an error
		boolean dev = false;
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "CheckActionHacerVisible", "make visible message " + messIdToVisible);
		DBHelper dbHelper = new DBHelper(_context);
		// A result of 0 from updateMessageVisible counts as success. Only then is a visibility
		// transaction queued and true returned, so a failed update leaves no transaction behind.
		int error = dbHelper.updateMessageVisible(String.valueOf(messIdToVisible));
		dbHelper.closeDB();
		if(error == 0) {
			// insert transaction to make messageid visible
			TransactionManager tManager = TransactionManager.getInstance(_context);
			Transaction t = tManager.newMsgVisibleTransaction(messageId, campaignId, screenId, expirationDate, messIdToVisible);
			tManager.addTransaction(t);
			dev = true;
		}
		return dev;
	}

	/**
	 * Flushes the queued transactions for the right account. When the database holds a different
	 * user, the queue is sent under that older user's id, country and auth hash with
	 * sendingTxOldUser set to true, so it is cleared whatever the status. In that case no request
	 * is made for newUserId.
	 */
	public void checkTransactions(String newUserId, int country, String authHash) throws Exception {
		// check if the stored transactions belong to another user and send them for that user
		DBHelper dbHelper = new DBHelper(_context);
		String oldUserId = dbHelper.selectUserId();
		dbHelper.closeDB();
		if (oldUserId == null || oldUserId.equals("") || newUserId.equals(oldUserId)) {
			sendTransactions(newUserId, country, authHash, false);
		} else {
			User userDB = GetUserFromDB();
			sendTransactions(oldUserId, userDB.getCountry(), userDB.getAuthHash(), true);
		}
	}

	//Removes messages whose brand icon or message icon isn't stored, so they aren't shown to the user
	public Vector<Message> getMessagesResourcesPreviewDown(Vector<Message> mess) {
		int totalMess = mess.size();
		Message m = new Message();
		String contentBrandIcon;
		String contentMessIcon;
		int numDeletes = 0;
		// Checks both icons through FileUtils only, not the data table. Removal uses the same i -
		// numDeletes offset as GetMessagesVisibles, and the vector returned is the argument
		// itself.
		for (int i = 0; i < totalMess; i++) {
			m = mess.get(i-numDeletes);
			contentBrandIcon = FileUtils.getInstance(_context).getMediaPathForReading(m.getScreenHeader().getBrandIcon());
			contentMessIcon = FileUtils.getInstance(_context).getMediaPathForReading(m.getScreenHeader().getMessageIcon());
			if(contentBrandIcon == null || contentMessIcon == null) {
				mess.removeElementAt(i-numDeletes);
				numDeletes++;
			}
		}
		return mess;
	}

	//Memory free in internal storage
	public static long getFreeInternalStorage() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ActionExecute", "getFreeInternalStorage", 
				"Internal Storage Free = " + availableBlocks * blockSize + "bytes");
		// Both factors are long, so the product is computed in long: 1000 free blocks of 4096
		// bytes give 4096000 bytes. GetMultResToDownload compares this value with
		// Constants.MIN_FREE_INTERNAL_STORAGE before it queues a video.
		return availableBlocks * blockSize;
	}

	//Memory free in external storage
	public static double getFreeExternalStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are converted to double before multiplying, so the byte count comes back as
		// a floating-point value.
		double sdAvailSize = (double)stat.getAvailableBlocks() *(double)stat.getBlockSize();		
		return sdAvailSize;
	}

	public void updateTxMessReceived(String idMessage, int downloadStatus){
		DBHelper dbHelper = new DBHelper(_context);
		dbHelper.updateTxMessReceived(idMessage, downloadStatus);
		dbHelper.closeDB();
	}

	/**
	 * Replaces each screen's text with its lookup result. If any lookup gives "#error#", the
	 * method returns null at once, but the screens handled before it already have their new text.
	 * Otherwise it returns a new vector of the same screen objects.
	 */
	public Vector<Screen> checkLookupText(Vector<Screen> screens) {
		Vector<Screen> screensV = new Vector<Screen>();
		Screen sc;
		int i = 0;
		boolean fin = false;
		while(i < screens.size() && !fin) {
			sc = screens.elementAt(i);
			String text = getTextLookup(sc.getText());
			if(text.equals("#error#")) {
				fin = true;
				screensV = null;
			} else {
				sc.setText(text);
				screensV.addElement(sc);
			}
			i++;
		}
		return screensV;
	}

	public static String getTextLookup(String url) {
		String text = new String("");
		Screen s = new Screen();
		LogManager logger = LogManager.getInstance();
		if(url.startsWith("http://")) {
			InputStream response = ServerCommunicator.getLookupText(url);
			if(response != null) {
				if(ParserTextLookup(response, s) == 9) {
					text = s.getText();
				} else{
					text = "#error#";
				}
				logger.log(Level.INFO, "ActionExecute", "getTextLookup", "lookup text = " + text);
			} else {
				text = "#error#";
			}
		} else { //display previous text
			text = url;
		}
		return text;
	}
	
	
	/**
	 * Log into the server and update the user 
	 * data from the user in the parameters
	 */
	public boolean recoverSession(User user) {
		Login(user.getPhoneNumber(), user.getPassword(), user.getCountry());
		ServerStatus status = new ServerStatus();
		// Login and parseLogin use _defaultHttpClient and _response. parseLogin writes the new
		// session data, including the auth hash, into the caller's user object, and callers then
		// read user.getAuthHash() again for their retry.
		int result = parseLogin(user, status);
		DBHelper dbHelper = new DBHelper(_context);
		// The user row is written back to the database even when the parse did not return 9.
		dbHelper.updateUser(user);
		dbHelper.closeDB();
		return (result == 9); // error == 9 -> no error
		
	}
}
