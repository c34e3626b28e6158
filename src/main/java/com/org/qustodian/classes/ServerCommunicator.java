/*
 * Wraps each request the app makes to its remote HTTP server in a static method that builds the
 * URL, sends the request and hands back the raw result. Most methods join Constants URL pieces
 * with a country prefix and a user id, get a new DefaultHttpClient from getHttpClient, and set
 * headers, adding the authorization hash for user-scoped calls. They then execute a GET, PUT or
 * POST. Most return a three-slot Object array: the client at 0, the body at 1 (an unread
 * InputStream, or a String for the JSON calls) and the boxed status at 2. getLogin and
 * recoverPassword return only the first two slots, sendTransactions returns an int and
 * getLookupText returns a bare stream. Calls share no state; failures are logged through
 * LogManager and swallowed, leaving null slots, and a returned stream stays tied to its client's
 * connection, so it must be read before that client is shut down.
 */
package com.org.qustodian.classes;

import android.net.SSLCertificateSocketFactory;
import android.util.Log;

import com.org.qustodian.model.beans.Category;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Has no fields and only static methods, so concurrent calls share nothing. Each call builds its
 * own client, and on success the caller holds whatever the method returns.
 */
public class ServerCommunicator 
{		
	/**
	 * Builds a fresh client for one request. The client passed in is never read, only replaced, so
	 * callers pass null and keep the return value. The same millisecond value limits opening the
	 * connection, each wait for socket data and the TLS handshake.
	 */
	private static DefaultHttpClient getHttpClient(DefaultHttpClient httpclient, int iTimeOut) 
	{
		// The connection timeout caps how long opening the socket may take. The socket timeout
		// caps each wait for incoming data; when it expires during execute, the call throws
		// SocketTimeoutException, which every caller that builds a client here catches first.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, iTimeOut);
		HttpConnectionParams.setSoTimeout(params, iTimeOut);
		
		// Sets UTF-8 as the default content charset in the params and HTTP/1.1 as the protocol
		// version for requests the client sends.
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		
		// Building the client with these params makes every request it executes inherit the
		// timeouts and protocol settings above. A new instance also means a new connection manager
		// per call, which is never shared between methods.
		httpclient = new DefaultHttpClient(params);
		
		// Registering under the name "https" replaces the scheme the client set up by default.
		// https URLs with no explicit port therefore go to 443 through the Android SSL socket
		// factory, whose handshake timeout is iTimeOut; with a null session cache it keeps no TLS
		// sessions for reuse.
		SchemeRegistry registry = httpclient.getConnectionManager().getSchemeRegistry();
        registry.register(new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(iTimeOut, null), 443));
                
        return httpclient;
	}
	
	/**
	 * Sends the login body in sDataToSend as a PUT to the country's login path, with no
	 * authorization header. The caller gets a two-slot array, the client at 0 and the raw response
	 * stream at 1, and no status code.
	 */
	public static Object[] getLogin(String sPrefixCountry, String sDataToSend) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getLogin", "start");
		
		// Declared outside the try so that the catch blocks and the array built at the end can see
		// whatever was assigned before a failure.
		DefaultHttpClient httpclient = null;
        InputStream response = null;
        Object[] toReturn = new Object[3];
        
        try
        {			 
            // The pieces are joined with no separators added, so any slashes must already be part
            // of the Constants values. sPrefixCountry is inserted exactly as given, for example
            // "0034".
            String sConnectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
            							sPrefixCountry + Constants.URL_V2_LOGIN;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getLogin", "URL: " + sConnectURL);
            // the login body carries the user's credentials, so its content is not logged
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getLogin", "params: [hidden]");
            
            // Login uses the general server timeout. The registration calls further down build
            // their client with a separate registration timeout.
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
            
            HttpPut httpPut = new HttpPut(sConnectURL);
			httpPut.setHeader("accept", "*/*");;
			httpPut.setHeader("content-type", "text/xml");
			// The body is sent exactly as provided. text/xml is set both as a request header and
			// as the entity's own content type.
			StringEntity se = new StringEntity(sDataToSend);
			se.setContentType("text/xml");
			httpPut.setEntity(se);
			
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getLogin", "logging in...");
            // execute blocks until the status line and headers arrive. A timeout here goes to the
            // SocketTimeoutException handler, which shuts the client down.
            HttpResponse httpResponse = httpclient.execute(httpPut);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getLogin", "getting response...");
            // The stream is not read here, so the connection stays in use until the caller
            // consumes or closes it, or shuts the client down.
            response = httpResponse.getEntity().getContent();
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getLogin", "login request completed");
            
            int responseCode = httpResponse.getStatusLine().getStatusCode();                     
            
            toReturn[0] = httpclient;
            toReturn[2] = responseCode;
            toReturn[1] = response;
        }
        catch (SocketTimeoutException e) 
        {
        	// Only the timeout path shuts the client down. The other handlers leave it as it is.
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getLogin", "SocketTimeoutException: " + e.getMessage());
        	if (httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
        catch (MalformedURLException e) 
        {
        	// SocketTimeoutException and MalformedURLException are both IOException subclasses, so
        	// they have to be caught before the generic handler for their own branches to run.
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getLogin", "MalformedURLException: " + e.getMessage());
        }
        catch (Exception e) 
        {
        	// Any other failure is logged with its stack trace and swallowed. This includes a
        	// network IOException, or the IllegalArgumentException HttpPut raises for a URL it
        	// cannot parse as a URI.
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getLogin", "Exception: " + e.getMessage() + " (stack trace follows)");
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getLogin", Log.getStackTraceString(e));
        }
        
        // Built after the try/catch, so it is returned on every path. Slot 0 is null only if the
        // client was never created, so after a timeout it can hold a client that is already shut
        // down. Slot 1 is null unless getContent succeeded.
        Object[] toReturn2 = new Object[2];
        toReturn2[0] = httpclient;
        toReturn2[1] = response;
        
        return toReturn2;
	}
	
	/**
	 * Asks the server for password recovery for a phone number, using a bodiless GET with no
	 * authorization header. It returns the same two-slot layout as getLogin, client then response
	 * stream, with no status code.
	 */
	public static Object[] recoverPassword(String sPrefixCountry, String sNumber) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "recoverPassword", "start");
		
		DefaultHttpClient httpclient = null;
        InputStream response = null;
        HttpResponse httpResponse;
        
        try
        {		
        	// The full number is the prefix followed by the local number. Prefix "0034" and number
        	// "123456789" give "0034123456789", which ends the URL after the forgot-password path.
        	String msisdn = sPrefixCountry + sNumber;
            String sConnectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
            							sPrefixCountry + Constants.URL_V2_USERS + Constants.URL_V2_FORGOT_PASSWORD + msisdn;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "recoverPassword", "URL: " + sConnectURL);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
            
            HttpGet httpGet = new HttpGet(sConnectURL);
			httpGet.setHeader("accept", "*/*");;
			httpGet.setHeader("content-type", "text/xml");
			
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "recoverPassword", "sending query...");
            httpResponse = httpclient.execute(httpGet);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "recoverPassword", "getting response...");
            // The body is handed back unread, as a stream tied to this client's connection.
            response = httpResponse.getEntity().getContent();
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "recoverPassword", "recover password completed");
        }
        catch (SocketTimeoutException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "recoverPassword", "SocketTimeoutException: " + e.getMessage());
        	if (httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
        catch (MalformedURLException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "recoverPassword", "MalformedURLException: " + e.getMessage());
        }
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "recoverPassword", "Exception: " + e.getMessage() + " (stack trace follows)");
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "recoverPassword", Log.getStackTraceString(e));
        }
        
        // Slot 0 holds the client whenever it was created, even after a failure. A null slot 1 is
        // therefore the only sign that no response arrived.
        Object[] toReturn2 = new Object[2];
        toReturn2[0] = httpclient;
        toReturn2[1] = response;
        
        return toReturn2;
	}
	
	/**
	 * Reads the user's properties resource with an authenticated GET. All three slots are filled
	 * together at the end of the try block, so any failure returns the array with every slot null.
	 */
	public static Object[] getInterests(String sPrefixCountry, String userId, String sAuthHash) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getInterests", "start");
		
		DefaultHttpClient httpclient = null;
        // Created before the try so that a failure still returns an array with null slots, never
        // null itself.
        Object[] toReturn = new Object[3];
        InputStream response;
        
        try
        {			 							
            // Same URL as setInterests; only the HTTP method separates reading (GET) from writing
            // (PUT).
            String sConnectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
            							sPrefixCountry + Constants.URL_V2_USERS + userId + Constants.URL_V2_USER_PROPERTIES;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getInterests", "URL: " + sConnectURL);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
            
            HttpGet httpGet = new HttpGet(sConnectURL);
			httpGet.setHeader("accept", "*/*");;
			httpGet.setHeader("content-type", "text/xml");
			// sAuthHash goes out verbatim in the custom authorization header. Every call here with
			// a user id in its path sets this header; the login, password-recovery and create-user
			// calls do not.
			httpGet.setHeader("X-Qustodian-Authorization", sAuthHash);
			
            HttpResponse httpResponse = httpclient.execute(httpGet);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getInterests", "getting response...");
            response = httpResponse.getEntity().getContent();
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getInterests", "request completed");
            
            // The int status is autoboxed into an Integer when stored in the Object array. A
            // caller has to check slot 2 for null before unboxing it.
            int responseCode = httpResponse.getStatusLine().getStatusCode();                     
            
            toReturn[0] = httpclient;
            toReturn[2] = responseCode;
            toReturn[1] = response;
        }
        catch (SocketTimeoutException e) 
        {
        	// Shutting the connection manager down releases the connection the timed-out request
        	// held. The array still returns with all slots null.
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getInterests", "SocketTimeoutException: " + e.getMessage());
        	if (httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
        catch (MalformedURLException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getInterests", "MalformedURLException: " + e.getMessage());
        }
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getInterests", "Exception: " + e.getMessage() + " (stack trace follows)");
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getInterests", Log.getStackTraceString(e));
        }
        
        return toReturn;
	}
	
	/**
	 * Writes the user's properties by PUTting sDataToSend as text/xml to the URL getInterests
	 * reads, authenticated with sAuthHash. The return layout and failure behaviour match
	 * getInterests: client, unread stream and status on success, all nulls on failure.
	 */
	public static Object[] setInterests(String sPrefixCountry, String userId, String sAuthHash, String sDataToSend) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setInterests", "start");
		
		DefaultHttpClient httpclient = null;
        Object[] toReturn = new Object[3];
        InputStream response;
        
        try
        {					 							
            String sConnectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
            							sPrefixCountry + Constants.URL_V2_USERS + userId + Constants.URL_V2_USER_PROPERTIES;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setInterests", "URL: " + sConnectURL);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
			
            HttpPut httpPut = new HttpPut(sConnectURL);
			httpPut.setHeader("accept", "*/*");;
			httpPut.setHeader("content-type", "text/xml");
			httpPut.setHeader("X-Qustodian-Authorization", sAuthHash);
			// StringEntity holds the whole body up front, so its length is known and sent as
			// Content-Length rather than in chunks.
			StringEntity se = new StringEntity(sDataToSend);
			se.setContentType("text/xml");
			httpPut.setEntity(se);
			        	
            HttpResponse httpResponse = httpclient.execute(httpPut);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setInterests", "getting response...");
            response = httpResponse.getEntity().getContent();    
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setInterests", "request completed");
            
            int responseCode = httpResponse.getStatusLine().getStatusCode();                     
            
            toReturn[0] = httpclient;
            toReturn[2] = responseCode;
            toReturn[1] = response;
        }
        catch (SocketTimeoutException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setInterests", "SocketTimeoutException: " + e.getMessage());
        	if (httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
        catch (MalformedURLException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setInterests", "MalformedURLException: " + e.getMessage());
        }
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setInterests", "Exception: " + e.getMessage() + " (stack trace follows)");
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setInterests", Log.getStackTraceString(e));
        }
        
        return toReturn;
	}
	
	/**
	 * PUTs sDataToSend to the user-data path, the same path getYoad reads with GET. It otherwise
	 * follows setInterests step for step, including the three-slot result.
	 */
	public static Object[] setUserData(String sPrefixCountry, String userId, String sAuthHash, String sDataToSend) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setUserData", "start");
		
		DefaultHttpClient httpclient = null;
        Object[] toReturn = new Object[3];
        InputStream response;
        
        try
        {		
            String sConnectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
            							sPrefixCountry + Constants.URL_V2_USERS + userId + Constants.URL_V2_USER_DATA;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setUserData", "URL: " + sConnectURL);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
			
            HttpPut httpPut = new HttpPut(sConnectURL);
			httpPut.setHeader("accept", "*/*");;
			httpPut.setHeader("content-type", "text/xml");
			httpPut.setHeader("X-Qustodian-Authorization", sAuthHash);
			StringEntity se = new StringEntity(sDataToSend);
			se.setContentType("text/xml");
			httpPut.setEntity(se);
			        	
            HttpResponse httpResponse = httpclient.execute(httpPut);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setUserData", "getting response...");
            response = httpResponse.getEntity().getContent();   
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setUserData", "request completed");
            
            int responseCode = httpResponse.getStatusLine().getStatusCode();                     
            
            toReturn[0] = httpclient;
            toReturn[2] = responseCode;
            toReturn[1] = response;
        }
        catch (SocketTimeoutException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setUserData", "SocketTimeoutException: " + e.getMessage());
        	if (httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
        catch (MalformedURLException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setUserData", "MalformedURLException: " + e.getMessage());
        }
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setUserData", "Exception: " + e.getMessage() + " (stack trace follows)");
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setUserData", Log.getStackTraceString(e));
        }
        
        return toReturn;
	}	
	
	/**
	 * POSTs the new account data in sDataToSend to the country's create-user path and sends no
	 * authorization header. The result is the usual three-slot array of client, unread stream and
	 * status.
	 */
	public static Object[] createUser(String sPrefixCountry, String sDataToSend) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "createUser", "start");
		
		DefaultHttpClient httpclient = null;
        Object[] toReturn = new Object[3];
        InputStream response;
        
        try
        {					 
            String sConnectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
            							sPrefixCountry + Constants.URL_V2_CREATE_USER;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "createUser", "URL: " + sConnectURL);
            
            // The registration calls (createUser, confirmationCode, confirmUser, activateUser) use
            // the registration timeout instead of the general server timeout.
            httpclient = getHttpClient(httpclient, Constants.REGISTRATION_CONNECTION_TIMEOUT);
			
            HttpPost httpPost = new HttpPost(sConnectURL);
			httpPost.setHeader("accept", "*/*");;
			httpPost.setHeader("content-type", "text/xml");
			StringEntity se = new StringEntity(sDataToSend);
			se.setContentType("text/xml");
			httpPost.setEntity(se);			
			
            HttpResponse httpResponse = httpclient.execute(httpPost);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "createUser", "getting response...");
            response = httpResponse.getEntity().getContent(); 
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "createUser", "request completed");
            
            int responseCode = httpResponse.getStatusLine().getStatusCode();                     
            
            toReturn[0] = httpclient;
            toReturn[2] = responseCode;
            toReturn[1] = response;
        }
        catch (SocketTimeoutException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "createUser", "SocketTimeoutException: " + e.getMessage());
        	if (httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
        catch (MalformedURLException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "createUser", "MalformedURLException: " + e.getMessage());
        }
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "createUser", "Exception: " + e.getMessage() + " (stack trace follows)");
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "createUser", Log.getStackTraceString(e));
        }
        
        return toReturn;
	}
	
	/**
	 * Requests a confirmation code for a phone with an authenticated GET on the registration
	 * timeout. The result is the three-slot array of client, unread stream and status, all null on
	 * failure.
	 */
	public static Object[] confirmationCode(String sPrefixCountry, String sPhone, String userId, String sAuthHash) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "confirmationCode", "start");
		
		DefaultHttpClient httpclient = null;
        Object[] toReturn = new Object[3];
        InputStream response;
        
        try
        {						
            // The prefix appears twice: as the country segment and again before the phone. With
            // prefix "0034", user "7" and phone "123456789", the URL runs base, countries path,
            // "0034", users path, "7", confirmation-code path, "0034123456789".
            String sConnectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
            							sPrefixCountry + Constants.URL_V2_USERS + userId + Constants.URL_V2_CONFIRMATION_CODE +
							            	sPrefixCountry + sPhone;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "confirmationCode", "URL: " + sConnectURL);
            
            httpclient = getHttpClient(httpclient, Constants.REGISTRATION_CONNECTION_TIMEOUT);
			
            HttpGet httpGet = new HttpGet(sConnectURL);
			httpGet.setHeader("accept", "*/*");;
			httpGet.setHeader("content-type", "text/xml");
			httpGet.setHeader("X-Qustodian-Authorization", sAuthHash);
			
            HttpResponse httpResponse = httpclient.execute(httpGet);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "confirmationCode", "getting response...");
            response = httpResponse.getEntity().getContent();   
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "confirmationCode", "request completed");
            
            int responseCode = httpResponse.getStatusLine().getStatusCode();                     
            
            toReturn[0] = httpclient;
            toReturn[2] = responseCode;
            toReturn[1] = response;
        }
        catch (SocketTimeoutException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "confirmationCode", "SocketTimeoutException: " + e.getMessage());
        	if (httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
        catch (MalformedURLException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "confirmationCode", "MalformedURLException: " + e.getMessage());
        }
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "confirmationCode", "Exception: " + e.getMessage() + " (stack trace follows)");
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "confirmationCode", Log.getStackTraceString(e));
        }
        
        return toReturn;
	}
	
	/**
	 * PUTs sDataToSend to the user's confirm path with the authorization header, on the
	 * registration timeout. The result array is built as in createUser.
	 */
	public static Object[] confirmUser(String sPrefixCountry, String sDataToSend, String userId, String sAuthHash) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "confirmUser", "start");
		
		DefaultHttpClient httpclient = null;
        Object[] toReturn = new Object[3];
        InputStream response;
        
        try
        {			
            String sConnectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
            							sPrefixCountry + Constants.URL_V2_USERS + userId + Constants.URL_V2_CONFIRM;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "confirmUser", "URL: " + sConnectURL);
            
            httpclient = getHttpClient(httpclient, Constants.REGISTRATION_CONNECTION_TIMEOUT);
			
            HttpPut httpPut = new HttpPut(sConnectURL);
			httpPut.setHeader("accept", "*/*");;
			httpPut.setHeader("content-type", "text/xml");
			httpPut.setHeader("X-Qustodian-Authorization", sAuthHash);
			StringEntity se = new StringEntity(sDataToSend);
			se.setContentType("text/xml");
			httpPut.setEntity(se);
			
            HttpResponse httpResponse = httpclient.execute(httpPut);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "confirmUser", "getting response...");
            response = httpResponse.getEntity().getContent(); 
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "confirmUser", "request completed");
            
            int responseCode = httpResponse.getStatusLine().getStatusCode();                     
            
            toReturn[0] = httpclient;
            toReturn[2] = responseCode;
            toReturn[1] = response;
        }
        catch (SocketTimeoutException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "confirmUser", "SocketTimeoutException: " + e.getMessage());
        	if (httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
        catch (MalformedURLException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "confirmUser", "MalformedURLException: " + e.getMessage());
        }
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "confirmUser", "Exception: " + e.getMessage() + " (stack trace follows)");
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "confirmUser", Log.getStackTraceString(e));
        }
        
        return toReturn;
	}
	
	/**
	 * Follows an activation link supplied by the caller instead of a Constants URL, using a GET
	 * with no authorization header. It returns client, unread stream and status, all null on
	 * failure.
	 */
	public static Object[] activateUser(String sPrefixCountry, String sAuthHash, String activateLink, String sInstallReferrer) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "activateUser", "start");
		
		DefaultHttpClient httpclient = null;
        Object[] toReturn = new Object[3];
        InputStream response;
        
        try
        {					 
            // Appends ".xml?", then sInstallReferrer verbatim, then "&perform_action=1": link "L"
            // with referrer "r=1" gives "L.xml?r=1&perform_action=1". The referrer is not encoded,
            // so it has to be a valid query fragment or HttpGet rejects the URL. A null referrer
            // is appended as the text "null".
            String sConnectURL =  activateLink + ".xml?" + sInstallReferrer
			 			+ "&perform_action=1";
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "activateUser", "URL: " + sConnectURL);
            
            httpclient = getHttpClient(httpclient, Constants.REGISTRATION_CONNECTION_TIMEOUT);
			
            HttpGet httpGet = new HttpGet(sConnectURL);
			httpGet.setHeader("accept", "*/*");;
			httpGet.setHeader("content-type", "text/xml");
						       	
            HttpResponse httpResponse = httpclient.execute(httpGet);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "activateUser", "getting response...");
            response = httpResponse.getEntity().getContent(); 
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "activateUser", "request completed");
            
            int responseCode = httpResponse.getStatusLine().getStatusCode();                     
            
            toReturn[0] = httpclient;
            toReturn[2] = responseCode;
            toReturn[1] = response;
        }
        catch (SocketTimeoutException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "activateUser", "SocketTimeoutException: " + e.getMessage());
        	if (httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
        catch (MalformedURLException e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "activateUser", "MalformedURLException: " + e.getMessage());
        }
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "activateUser", "Exception: " + e.getMessage() + " (stack trace follows)");
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "activateUser", Log.getStackTraceString(e));
        }
        
        return toReturn;
	}
	
	/**
	 * POSTs urlParameters as a text/xml body to the user's messages path, with version=1 in the
	 * query. It returns client, response stream and status in a three-slot array.
	 */
	public static Object[] getMessages(String userId, String authHash, int country, String urlParameters) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getMessages", "start");
		
		Object[] toReturn = new Object[3];
		DefaultHttpClient httpclient = null;
        String sPrefixCountry;
        InputStream response = null;
		
		try
        {				
        	// country 1 selects prefix "0034"; every other value, including 0 and negatives,
        	// selects "0044". The same two-way choice is repeated in every method here that takes
        	// an int country.
        	if (country == 1)
        		sPrefixCountry = "0034";
        	else
        		sPrefixCountry = "0044";
        	
            // version=1 is a fixed query parameter. urlParameters travels in the request body, not
            // the query string.
            String connectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
                													sPrefixCountry + Constants.URL_V2_USERS + userId +
                														Constants.URL_V2_MESSAGES + "?version=1";
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getMessages", "url: " + connectURL);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getMessages", "params: " + urlParameters);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
			
            HttpPost httpPost = new HttpPost(connectURL);
			httpPost.setHeader("accept", "*/*");;
			httpPost.setHeader("content-type", "text/xml");
			httpPost.setHeader("X-Qustodian-Authorization", authHash);
			StringEntity se = new StringEntity(urlParameters);
			se.setContentType("text/xml");
			httpPost.setEntity(se);
			       	
			HttpResponse httpResponse = httpclient.execute(httpPost);            
            response = httpResponse.getEntity().getContent();  
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            toReturn[0] = httpclient;
            toReturn[2] = responseCode;
            toReturn[1] = response;
            
            // The status is logged after it is stored, so a failure earlier in the try skips this
            // line.
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getMessages", " response code " + responseCode);
		}
        catch (SocketTimeoutException socketTimeoutEx)
        {
        	if (httpclient != null)  
        		httpclient.getConnectionManager().shutdown();
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getMessages", "SocketTimeoutException. " + socketTimeoutEx.getLocalizedMessage());        	
        }
        catch(MalformedURLException mex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getMessages", "MalformedURLException. " + mex.getLocalizedMessage());        	
        }     
        catch (Exception ex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getMessages", "Exception. " + ex.getLocalizedMessage());
        }
		
		// Runs after the handlers, so slot 1 holds the stream whenever getContent succeeded, even
		// if a later step failed. On success it repeats the earlier assignment.
		toReturn[1] = response;
		
	    return toReturn ;
	}
	
	/**
	 * GETs the user-data resource that setUserData writes, with the authorization header. It
	 * returns client, unread stream and status. Every slot is filled only after getContent
	 * returns, so failures before that leave all three null.
	 */
	public static Object[] getYoad(String userId, String authHash, int country) 
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getYoad", "start");
		
		Object[] toReturn = new Object[3];
		DefaultHttpClient httpclient = null;
		
		try
        {				
			String sPrefixCountry;
        	if (country == 1)
        		sPrefixCountry = "0034";
        	else
        		sPrefixCountry = "0044";
        	
            String connectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
                													sPrefixCountry + Constants.URL_V2_USERS + userId + 
                														Constants.URL_V2_USER_DATA;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getYoad", "url: " + connectURL);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
			
            HttpGet httpGet = new HttpGet(connectURL);
			httpGet.setHeader("accept", "*/*");;
			httpGet.setHeader("content-type", "text/xml");
			httpGet.setHeader("X-Qustodian-Authorization", authHash);
			       	
            // The response is read as a raw stream, not a String, so the caller must consume it
            // while this client is still open.
            HttpResponse httpResponse = httpclient.execute(httpGet);            	        	
			InputStream response = httpResponse.getEntity().getContent();  
			
			toReturn[0] = httpclient;
			toReturn[1] = response;
			toReturn[2] = httpResponse.getStatusLine().getStatusCode();				
			
			// Reads the status line again only for logging; the value is the same one already
			// stored in slot 2.
			logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getYoad", "Response = " + httpResponse.getStatusLine().getStatusCode());
        }
        catch (SocketTimeoutException socketTimeoutEx)
        {
        	if (httpclient != null)  
        		httpclient.getConnectionManager().shutdown();
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getYoad", "SocketTimeoutException: " + socketTimeoutEx.getMessage());        	
        }
        catch(MalformedURLException mex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getYoad", "MalformedURLException: " + mex.getMessage());        	
        }     
        catch (IOException ex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getYoad", "ServerCommunicator.getYoad(): IOException " + ex.getMessage());
        }
        catch (Exception exception)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getYoad", "ServerCommunicator.getYoad(): Exception " + exception.getMessage());
        }
		
	    return toReturn ;
	}
	
	/**
	 * Sends an invitation from phoneNumber to phoneFriend with an authenticated GET. The URL
	 * starts from Constants.URL_PETITION rather than the versioned base used elsewhere. It returns
	 * client, unread stream and status, and the status alone can be present when reading the body
	 * failed after a response arrived.
	 */
	public static Object[] inviteFriend(String phoneNumber, String phoneFriend, int country, String authHash) 
	{	
		DefaultHttpClient httpclient = null;
		HttpResponse httpResponse = null;
		Object[] toReturn = new Object[3];

		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "inviteFriend", "start");
		
		try
		{
			String connectURL;

			// country 1 builds prefix "0034" with language "es"; any other value gives "0044" with
			// "en". For phone "1", friend "2" and country 1, the text after URL_PETITION is
			// "00341/invite/2/lang/es?eol_tag=EOL". Neither number is encoded, so a space or other
			// invalid URI character makes HttpGet throw IllegalArgumentException.
			if (country == 1)
			{
				connectURL = Constants.URL_PETITION + "0034" + phoneNumber +
								"/invite/" + phoneFriend +
								"/lang/es?eol_tag=EOL";
			}
			else
			{
				connectURL = Constants.URL_PETITION + "0044" + phoneNumber +
								"/invite/" + phoneFriend +
								"/lang/en?eol_tag=EOL";
			}

			httpclient= getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
			HttpGet httpGet = new HttpGet(connectURL);
			httpGet.setHeader("accept", "*/*");;
			httpGet.setHeader("content-type", "text/xml");
			httpGet.setHeader("X-Qustodian-Authorization", authHash);

			// Kept in the outer variable so the IOException handler can still read the status
			// after execute succeeded but reading the body failed.
			httpResponse = httpclient.execute(httpGet);
			
			InputStream response = httpResponse.getEntity().getContent();

			// All three slots are filled only after getContent succeeds, so on success every slot
			// is set, whatever their order.
			toReturn[2] = httpResponse.getStatusLine().getStatusCode();
			toReturn[1] = response;
			toReturn[0] = httpclient;
			
			logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "inviteFriend", "ServerCommunicator.inviteFriend(): url " + connectURL);
			logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "inviteFriend", "ServerCommunicator.inviteFriend(): response code " + 
					httpResponse.getStatusLine().getStatusCode());
		}
		catch(SocketTimeoutException exception)
		{
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
			logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "inviteFriend", "ServerCommunicator.inviteFriend(): SocketTimeoutException: " + exception.getMessage());
		}
		catch(MalformedURLException exception)
		{
			logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "inviteFriend", "ServerCommunicator.inviteFriend(): MalformedURLException: " + exception.getMessage());
		}
        catch(IllegalArgumentException exception)
        {
        	// Reached when the concatenated URL is not a valid URI and HttpGet's constructor
        	// rejects it. The array comes back all null.
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "inviteFriend", "ServerCommunicator.inviteFriend(): IllegalArgumentException: " + exception.getMessage());
        }
        catch(NullPointerException exception)
        {
        	// A response without an entity makes getEntity return null, so the getContent call
        	// throws and lands here with the array all null.
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "inviteFriend", "ServerCommunicator.inviteFriend(): NullPointerException: " + exception.getMessage());
        }
        catch(IOException exception)
        {
        	// no response exists when the request itself failed
        	if (httpResponse != null)
        		toReturn[2] = httpResponse.getStatusLine().getStatusCode();
        	// When the body failed after execute returned, slot 2 now carries the status while
        	// slots 0 and 1 stay null.
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "inviteFriend", "ServerCommunicator.inviteFriend(): IOException: " + exception.getMessage());
        }
        catch (Exception exception)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "inviteFriend", "ServerCommunicator.inviteFriend(): Exception exception: " + exception.getMessage());
        }

		return toReturn;
	}
	
	/**
	 * POSTs xmlToSend to the user's transactions path and returns only the HTTP status as an int,
	 * or 0 when no status was obtained. The response body is never read, and the method shuts the
	 * client down itself, so the caller has nothing to release.
	 */
	public static int sendTransactions(String userId, String xmlToSend, int country, String authHash)
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "sendTransactions", "start");
		
		DefaultHttpClient httpclient = null;  
        String sPrefixCountry;
        // Starts at 0, and stays 0 on every failure because the status is assigned only after
        // execute returns.
        int iReturnCode = 0;
        
        // A copy of the XML kept only to build the log line after the request.
        StringBuilder onlySb = new StringBuilder();          
        onlySb.append(xmlToSend);
        
		try
        {				        	
        	if (country == 1)
        		sPrefixCountry = "0034";
        	else
        		sPrefixCountry = "0044";
			
            String connectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
            										sPrefixCountry + Constants.URL_V2_USERS + userId +
            											Constants.URL_V2_TRANSACTIONS;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "sendTransactions", "ServerCommunicator.sendTransactions(): url " + connectURL);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "sendTransactions", "ServerCommunicator.sendTransactions(): xml " + xmlToSend);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
			
            HttpPost httpPost = new HttpPost(connectURL);
			httpPost.setHeader("accept", "*/*");;
			httpPost.setHeader("content-type", "text/xml");
			httpPost.setHeader("X-Qustodian-Authorization", authHash);
			StringEntity se = new StringEntity(xmlToSend);
			se.setContentType("text/xml");
			httpPost.setEntity(se);
			
            HttpResponse httpResponse = httpclient.execute(httpPost);
				        
			// Any non-zero return means the server answered, whatever the code. Callers tell
			// success from an error response by this value alone.
			iReturnCode = httpResponse.getStatusLine().getStatusCode();
			logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "sendTransactions", "URL: " + connectURL);                                        
            String toLogString2 = "TRANSACTIONS. XML = " + onlySb.toString();
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "sendTransactions", toLogString2);
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "sendTransactions", "RESPONSE CODE TX = " + iReturnCode);
        }
        catch(SocketTimeoutException exception)
        {
        	if (httpclient != null)  
        		httpclient.getConnectionManager().shutdown();
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "sendTransactions", "SocketTimeoutException: " + exception.getMessage());        	
        }
        catch(MalformedURLException exception)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "sendTransactions", "MalformedURLException: " + exception.getMessage());
        } 
        catch(IOException exception)
        {
        	// SocketTimeoutException and MalformedURLException are caught above, so this branch
        	// gets the remaining network and encoding errors and reports 0.
        	iReturnCode = 0;
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "sendTransactions", "IOException: " + exception.getMessage());
        }  
        catch (Exception exception)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "sendTransactions", "Exception: " + exception.getMessage());
        }
        
        // Runs after the try/catch on every path that reaches it. It releases the connection whose
        // response body was left unread.
        httpclient.getConnectionManager().shutdown();
		
	    return iReturnCode;
	}
	
	/**
	 * The search text is URL-encoded; the other query values are appended as they are.
	 */
	public static Object[] getOffers(String userId, String authHash, int country,
										int radius, int page, double latitude, double longitude, Category category, String sSearchQuery)
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		// Fetches a page of the user's product list with an authenticated GET. It returns client,
		// body text and status, or all nulls on failure.
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getOffers", "start");
		
		Object[] toReturn = new Object[3];
		DefaultHttpClient httpclient = null;		
		
		try
        {				
			String sPrefixCountry;
        	if (country == 1)
        		sPrefixCountry = "0034";
        	else
        		sPrefixCountry = "0044";
        	
        	// Without a category, both category_id and user_segment are sent with empty values
        	// rather than left out. String.valueOf turns the category id into text, so 12 becomes
        	// "12".
        	String sCategoryId = "";
        	String sUserSegment = "";
        	if (category != null)
        	{
        		sCategoryId = String.valueOf(category.getCategoryId());
        		sUserSegment = category.getUserSegment();
        	}
        	
            // With radius 5, page 2, no category, latitude 40.5, longitude -3.5 and search "red
            // shoes", the query is
            // "?radius=5&page=2&category_id=&user_segment=&lat=40.5&lng=-3.5&search_text=red+shoes".
            // A null sSearchQuery makes URLEncoder throw NullPointerException, which the generic
            // handler catches, leaving all slots null.
            String connectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
                													sPrefixCountry + Constants.URL_V2_USERS + userId + 
                														Constants.URL_V2_PRODUCTS + "?radius=" + radius + "&page=" + page
                														+ "&category_id=" + sCategoryId
                														+ "&user_segment=" + sUserSegment
                														+ "&lat=" + latitude
                														+ "&lng=" + longitude
                														+ "&search_text=" + URLEncoder.encode(sSearchQuery, "UTF-8");
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getOffers", "url: " + connectURL);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
			
            HttpGet httpGet = new HttpGet(connectURL);
			httpGet.setHeader("accept", "*/*");
			// The JSON endpoints label their bodiless requests application/json, where the
			// stream-returning calls use text/xml.
			httpGet.setHeader("content-type", "application/json");
			httpGet.setHeader("X-Qustodian-Authorization", authHash);
			       	
            HttpResponse httpResponse = httpclient.execute(httpGet);            	        	
			// EntityUtils reads the whole body into a String, decoding with the response's
			// declared charset or else UTF-8, and closes the stream. Slot 1 therefore holds a
			// String here, not an InputStream, and the connection is already released.
			String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			
			toReturn[0] = httpclient;
			toReturn[1] = response;
			toReturn[2] = httpResponse.getStatusLine().getStatusCode();				
			
			logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getOffers", "Response = " + httpResponse.getStatusLine().getStatusCode());
        }
        catch (SocketTimeoutException socketTimeoutEx)
        {
        	if (httpclient != null)  
        		httpclient.getConnectionManager().shutdown();
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getOffers", "SocketTimeoutException: " + socketTimeoutEx.getMessage());        	
        }
        catch(MalformedURLException mex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getOffers", "MalformedURLException: " + mex.getMessage());        	
        }     
        catch (IOException ex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getOffers", "IOException " + ex.getMessage());
        }
        catch (Exception exception)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getOffers", "Exception " + exception.getMessage());
        }
		
	    return toReturn;
	}	
	
	/**
	 * Same flow as getOffers against the user's categories path, with no query string. It makes an
	 * authenticated JSON GET, reads the body into a String, and returns client, body text and
	 * status in three slots.
	 */
	public static Object[] getCategories(String userId, String authHash, int country)
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getCategories", "start");
		
		Object[] toReturn = new Object[3];
		DefaultHttpClient httpclient = null;		
		
		try
        {				
			String sPrefixCountry;
        	if (country == 1)
        		sPrefixCountry = "0034";
        	else
        		sPrefixCountry = "0044";
        	
            // Needs only the user id and country prefix. The server picks the categories, since no
            // filter goes into the request.
            String connectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
                													sPrefixCountry + Constants.URL_V2_USERS + userId + 
                														Constants.URL_V2_CATEGORIES;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getCategories", "url: " + connectURL);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
			
            HttpGet httpGet = new HttpGet(connectURL);
			httpGet.setHeader("accept", "*/*");
			httpGet.setHeader("content-type", "application/json");
			httpGet.setHeader("X-Qustodian-Authorization", authHash);
			       	
            HttpResponse httpResponse = httpclient.execute(httpGet);            	        	
			String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			
			toReturn[0] = httpclient;
			toReturn[1] = response;
			toReturn[2] = httpResponse.getStatusLine().getStatusCode();				
			
			logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getCategories", "Response = " + httpResponse.getStatusLine().getStatusCode());
        }
        catch (SocketTimeoutException socketTimeoutEx)
        {
        	if (httpclient != null)  
        		httpclient.getConnectionManager().shutdown();
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getCategories", "SocketTimeoutException: " + socketTimeoutEx.getMessage());        	
        }
        catch(MalformedURLException mex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getCategories", "MalformedURLException: " + mex.getMessage());        	
        }     
        catch (IOException ex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getCategories", "IOException " + ex.getMessage());
        }
        catch (Exception exception)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getCategories", "Exception " + exception.getMessage());
        }
		
	    return toReturn;
	}
	
	/**
	 * Same flow as getCategories, reading the path formed by URL_V2_PRODUCTS followed directly by
	 * URL_V2_FAVORITED.
	 */
	public static Object[] getFavorites (String userId, String authHash, int country)
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getFavorites", "start");
		
		Object[] toReturn = new Object[3];
		DefaultHttpClient httpclient = null;		
		
		try
        {				
			String sPrefixCountry;
        	if (country == 1)
        		sPrefixCountry = "0034";
        	else
        		sPrefixCountry = "0044";
        	
            String connectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
                													sPrefixCountry + Constants.URL_V2_USERS + userId + 
                														Constants.URL_V2_PRODUCTS + Constants.URL_V2_FAVORITED;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getFavorites", "url: " + connectURL);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
			
            HttpGet httpGet = new HttpGet(connectURL);
			httpGet.setHeader("accept", "*/*");
			httpGet.setHeader("content-type", "application/json");
			httpGet.setHeader("X-Qustodian-Authorization", authHash);
			       	
            HttpResponse httpResponse = httpclient.execute(httpGet);            	        	
			String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			
			toReturn[0] = httpclient;
			toReturn[1] = response;
			toReturn[2] = httpResponse.getStatusLine().getStatusCode();				
			
			logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getFavorites", "Response = " + httpResponse.getStatusLine().getStatusCode());
        }
        catch (SocketTimeoutException socketTimeoutEx)
        {
        	if (httpclient != null)  
        		httpclient.getConnectionManager().shutdown();
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getFavorites", "SocketTimeoutException: " + socketTimeoutEx.getMessage());        	
        }
        catch(MalformedURLException mex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getFavorites", "MalformedURLException: " + mex.getMessage());        	
        }     
        catch (IOException ex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getFavorites", "IOException " + ex.getMessage());
        }
        catch (Exception exception)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getFavorites", "Exception " + exception.getMessage());
        }
		
	    return toReturn;
	}
	
	/**
	 * POSTs, with no body, to one product's favourite path, authenticated with authHash. The reply
	 * is read into a String as in getOffers and returned with client and status.
	 */
	public static Object[] favoriteProduct(String userId, String authHash, int country, int productId)
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "favoriteProduct", "start");
		
		Object[] toReturn = new Object[3];
		DefaultHttpClient httpclient = null;		
		
		try
        {				
			String sPrefixCountry;
        	if (country == 1)
        		sPrefixCountry = "0034";
        	else
        		sPrefixCountry = "0044";
        	
            // productId 42 inserts "/42" between URL_V2_PRODUCTS and URL_V2_FAVORITE. The slash is
            // added here, unlike the other joins, which rely on the Constants values.
            String connectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
                													sPrefixCountry + Constants.URL_V2_USERS + userId +
                													Constants.URL_V2_PRODUCTS + "/" + productId + 
                														Constants.URL_V2_FAVORITE;
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "favoriteProduct", "url: " + connectURL);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
			
            HttpPost httpPost = new HttpPost(connectURL);
			httpPost.setHeader("accept", "*/*");
			httpPost.setHeader("content-type", "application/json");
			httpPost.setHeader("X-Qustodian-Authorization", authHash);
			       	
            HttpResponse httpResponse = httpclient.execute(httpPost);            	        	
			// If the reply has no entity, EntityUtils.toString rejects the null and the generic
			// handler catches the IllegalArgumentException. Slot 2 then stays null even though a
			// status arrived.
			String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			
			toReturn[0] = httpclient;
			toReturn[1] = response;
			toReturn[2] = httpResponse.getStatusLine().getStatusCode();				
			
			logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "favoriteProduct", "Response = " + httpResponse.getStatusLine().getStatusCode());
        }
        catch (SocketTimeoutException socketTimeoutEx)
        {
        	if (httpclient != null)  
        		httpclient.getConnectionManager().shutdown();
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "favoriteProduct", "SocketTimeoutException: " + socketTimeoutEx.getMessage());        	
        }
        catch(MalformedURLException mex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "favoriteProduct", "MalformedURLException: " + mex.getMessage());        	
        }     
        catch (IOException ex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "favoriteProduct", "IOException " + ex.getMessage());
        }
        catch (Exception exception)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "favoriteProduct", "Exception " + exception.getMessage());
        }
		
	    return toReturn;
	}
	
	/**
	 * Fetches an arbitrary URL with HttpURLConnection instead of the Apache client. It returns the
	 * open response stream, or null if an IOException occurred. Only a connect timeout is set, so
	 * reading the returned stream gets no timeout from this method. On success the connection is
	 * left open, and closing the stream is up to the caller.
	 */
	public static InputStream getLookupText(String url)
	{		
		InputStream response = null;	
		HttpURLConnection conn = null;
		
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
        
		try
		{			
        	logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getLookupText", "url: " + url);
			
			URL connectURL = new URL(url);					
			// url must use http or https. Any other scheme makes openConnection return a different
			// type, and the resulting ClassCastException is not caught here, so it propagates to
			// the caller.
			conn = (HttpURLConnection) connectURL.openConnection();
			conn.setConnectTimeout(Constants.SERVER_CONNECTION_TIMEOUT);
			conn.connect();
			
			// getInputStream throws an IOException for statuses of 400 and above, so such
			// responses end in the IOException branch and the method returns null.
			response = conn.getInputStream();
			
			logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getLookupText", "URL: " + connectURL);
			// getResponseCode returns the status already received, so logging it sends no second
			// request.
			logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "getLookupText", "LOOKUP RESPONSE = " + conn.getResponseCode()); 
        }
        catch (SocketTimeoutException socketTimeoutEx)
        {
        	// Disconnects only on a timeout; the other failures leave conn as it is.
        	if (conn != null)  
        		conn.disconnect();
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getLookupText", "SocketTimeoutException: " + socketTimeoutEx.getMessage());        	
        }
        catch(MalformedURLException mex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getLookupText", "MalformedURLException: " + mex.getMessage());
        }     
        catch (IOException ex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "getLookupText", "Exception: " + ex.getMessage());
        }
		
	    return response;
	}
	
	/**
	 * Sends the push registration ID with an authenticated PUT, carrying the value in the URL
	 * rather than the body. It closes the response stream and shuts the client down itself, so of
	 * the three slots only slot 2, the status, can still be used by the caller.
	 */
	public static Object[] setPushRegistrationID(String userId, int country, String authHash, String registrationID)
	{
		/* get a logger reference */
        LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setPushRegistrationID", "start");
		
		DefaultHttpClient httpclient = null;        
        Object[] toReturn = new Object[3];
        InputStream inputValue = null;
		
		try
        {				        	
			String sPrefixCountry;
        	if (country == 1)
        		sPrefixCountry = "0034";
        	else
        		sPrefixCountry = "0044";
            
            // URLEncoder makes the ID safe as a path segment: "a:b/c" becomes "a%3Ab%2Fc". A null
            // ID throws NullPointerException inside URLEncoder, which the generic handler catches,
            // leaving all slots null.
            String connectURL =  Constants.URL_V2_BASE + Constants.URL_V2_COUNTRIES +
            										sPrefixCountry + Constants.URL_V2_USERS + userId +
            											Constants.URL_V2_PUSH_REGISTRATION + URLEncoder.encode(registrationID, "utf-8");
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setPushRegistrationID", "URL send push registrationId: " + connectURL);
            
            httpclient = getHttpClient(httpclient, Constants.SERVER_CONNECTION_TIMEOUT);
            
            HttpPut httpPut = new HttpPut(connectURL);
			httpPut.setHeader("accept", "*/*");;
			httpPut.setHeader("content-type", "text/xml");
			httpPut.setHeader("X-Qustodian-Authorization", authHash);
			        	
            HttpResponse httpResponse = httpclient.execute(httpPut);
            inputValue = httpResponse.getEntity().getContent();
                                    
            // Read after getContent, so a response without an entity fails before the status is
            // taken and the array stays empty.
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            
            logger.log(Level.INFO, ServerCommunicator.class.getSimpleName(), "setPushRegistrationID", "request completed, http status: " + responseCode);

            toReturn[0] = httpclient;
            toReturn[2] = responseCode;
            toReturn[1] = inputValue;
            // Closing the stream before shutdown releases the connection cleanly. The closed
            // objects remain in slots 0 and 1.
            inputValue.close();
            httpclient.getConnectionManager().shutdown();
        }
        catch (SocketTimeoutException socketTimeoutEx)
        {
        	// A timeout from execute leaves inputValue null and the slots empty, so shutting the
        	// client down is the only cleanup left to do.
        	if (httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setPushRegistrationID", "SocketTimeoutException. " + socketTimeoutEx.getLocalizedMessage());
        }
        catch(MalformedURLException mex)
        {
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setPushRegistrationID", "MalformedURLException. " + mex.getLocalizedMessage());
        }     
        catch (Exception ex)
        {
        	// If close or shutdown throws after the slots were filled, the array keeps them and is
        	// still returned.
        	logger.log(Level.SEVERE, ServerCommunicator.class.getSimpleName(), "setPushRegistrationID", "Exception. " + ex.getLocalizedMessage());
        }
	    return toReturn;
	}
}
