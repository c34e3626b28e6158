/*
 * Registers the device for push messaging and reports the resulting registration id to the app's
 * server. RegisterIdGooglePush starts an AsyncTask that obtains the id and saves it with the app's
 * version code in the "Qustodian" preferences. The task then sends the id through
 * ServerCommunicator for the stored user, and a 401 reply triggers one fresh login through
 * recoverSession followed by a single retry. UnregisterIdGooglePush reverses the preference state.
 * Every method uses the static context set by the constructor, so an instance must be created
 * first.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.classes.ServerCommunicator;
import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model_db.DBHelper;

import java.io.IOException;
import java.util.logging.Level;

public class GcmRegistration {
	/**
	 * Static, so the context from the most recently constructed instance is the one every instance
	 * and getAppVersion use.
	 */
	private static Context context;
    private LogManager logger = LogManager.getInstance();
	
	public GcmRegistration(Context c)
	{
		context = c;
	}

	/**
	 * Returns the installed package's versionCode, which is saved next to the registration id.
	 */
	private static int getAppVersion() {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	public void RegisterIdGooglePush()
	{
		try
		{
			SharedPreferences prefs = context.getSharedPreferences("Qustodian", 0);
			
			SharedPreferences.Editor edit = prefs.edit();
			
			logger.log(Level.INFO, "GcmRegistration", "RegisterIdGooglePush", "registering");
			
			// Returns at once while registration continues on a background thread. The flag below
			// is therefore committed as true before the outcome is known, even if registration
			// later fails.
			registerInBackground();
			
			edit.putBoolean("notificationPushActive", true);
			try {
				edit.commit();
				
			} catch (Exception ex) {
				logger.log(Level.SEVERE,"GcmRegistration","RegisterIdGooglePush","Exception (error save pref.) = " + ex.getMessage());
			}
			
		}catch(Exception ex)
		{
			logger.log(Level.SEVERE,"GcmRegistration","RegisterIdGooglePush", "Exception = " + ex.getMessage());
		}
	}
	
	/**
	 * Runs on the AsyncTask thread, so the synchronous commit() does not block the UI.
	 */
	private void storeRegistrationId(String regId) {
		SharedPreferences prefs = context.getSharedPreferences("Qustodian", 0);
		int appVersion = getAppVersion();
		logger.log(Level.SEVERE, "GcmRegistration", "storeRegistrationId", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gcmPushRegistrationId", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

	/**
	 * Sends only for a stored user with a non-empty id and otherwise returns silently. The status
	 * code is read from oResponse[2], and a null first element skips all status handling.
	 */
	public void sendPushRegistrationIDtoProxy(String registrationId) throws IOException
	{	
		Object[] oResponse = new Object[2];
		int StatusCode=0;
		ActionExecute actionExecute = new ActionExecute(context);

		User user = actionExecute.GetUserFromDB();
		if (user != null && user.getId() != null && !user.getId().equals(""))
		{
			oResponse = ServerCommunicator.setPushRegistrationID(user.getId(), user.getCountry(), user.getAuthHash(), registrationId);
			if (oResponse[0] != null)
			{
				StatusCode=((Integer)oResponse[2]).intValue();
				// Exactly one retry: after recoverSession succeeds the call repeats with the
				// refreshed user, and its new status is read but not evaluated further.
				if (StatusCode==401) //Unauthorized
				{
					if (recoverSession(user))
					{					
						logger.log(Level.INFO, "GcmRegistration", "sendPushRegistrationIDtoProxy", "recoverSession");
						oResponse = ServerCommunicator.setPushRegistrationID(user.getId(), user.getCountry(), user.getAuthHash(), registrationId);
						StatusCode=((Integer)oResponse[2]).intValue();
					}else
					{
						logger.log(Level.INFO, "GcmRegistration", "sendPushRegistrationIDtoProxy", "not recoverSession");
						// Propagates to registerInBackground, where it is caught and logged.
						throw new IOException();
					}
				}
				else if (StatusCode != 200 && StatusCode != 201)
				{
					logger.log(Level.INFO, "GcmRegistration", "sendPushRegistrationIDtoProxy", "error: " + StatusCode);
				}
				else
				{
					logger.log(Level.INFO, "GcmRegistration", "sendPushRegistrationIDtoProxy", "push registration id sent successfully");
				}
			}
		}
	}
	
	/**
	 * Logs in again with the stored phone number, password and country, and lets parseLogin update
	 * the user and the status object. The user is saved to the database whatever the result.
	 * Returns true only when parseLogin yields 9.
	 */
	public boolean recoverSession(User user)
	{
		ActionExecute actionExecute = new ActionExecute(context);
		
			actionExecute.Login(user.getPhoneNumber(), user.getPassword(), user.getCountry());
			
			ServerStatus sst = new ServerStatus();
			int res = actionExecute.parseLogin(user, sst);
			DBHelper dbh = new DBHelper(context);
			dbh.updateUser(user);
			dbh.closeDB();
			
			if (res==9)
				return true;
			else
				return false;
	}
	
	private void registerInBackground() {
	    // register() blocks on network I/O, so it runs in doInBackground off the main thread. msg
	    // is always "" and onPostExecute does nothing.
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	            	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
	                String regid = gcm.register("YOUR_GCM_SENDER_ID");
	                msg = "";
	                logger.log(Level.INFO, "GcmRegistration", "registerInBackground", "Device registered, registration ID=" + regid);
	                
	                // The local save comes before the server call, so the id is kept even when
	                // sending throws IOException.
	                storeRegistrationId(regid);
	                sendPushRegistrationIDtoProxy(regid);
	            } catch (IOException ex) {
	                msg = "";
	                logger.log(Level.INFO, "GcmRegistration", "registerInBackground", "Error :" + ex.getMessage());
	            }
	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {}
	    }.execute(null, null, null);
	}
	
	/**
	 * gcm.unregister() blocks on the calling thread. If it throws, the outer catch logs the error
	 * before any preference changes, so the flag and id stay unchanged. On success the id is
	 * cleared to "" and the flag set to false.
	 */
	public void UnregisterIdGooglePush()
	{
		try
		{
			SharedPreferences prefs = context.getSharedPreferences("Qustodian", 0);
			
			SharedPreferences.Editor edit = prefs.edit();
			
			logger.log(Level.INFO, "GcmRegistration", "UnregisterIdGooglePush", "unregistering");
			
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		      
			gcm.unregister();
				
			edit.putBoolean("notificationPushActive", false);
			edit.putString("gcmPushRegistrationId", "");
			try {
				edit.commit();
				
			} catch (Exception ex) {
				logger.log(Level.SEVERE,"GcmRegistration","UnregisterIdGooglePush","Exception (error save pref.) = " + ex.getMessage());
			}
			
		}catch(Exception ex)
		{
			logger.log(Level.SEVERE,"GcmRegistration","UnregisterIdGooglePush", "Exception = " + ex.getMessage());
		}
	}
}
