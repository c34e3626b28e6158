package com.org.qustodian.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GcmRegistration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.inmobi.commons.InMobi;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model_db.DBHelper;
import com.melnovio.tracking.api.TMUniversalTracking;

import java.util.logging.Level;

public class StartupActivity extends Activity{
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static LogManager logger = LogManager.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		logger.log(Level.INFO,"StartupActivity","onCreate","begin");
		
		// This must run before setContentView; the platform rejects window features requested
		// after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //Set the screen to portrait orientation
		
		setContentView(R.layout.splash);
		
		//Check Google Play Services
		if(checkPlayServices()){
			
		}else{
			Toast.makeText(this,
					"Google Play Services must be installed.",
					Toast.LENGTH_SHORT).show();
		    // Stop here; checkPlayServices finishes the activity unless the error is recoverable.
		    return;
		}
			
		//INITIALIZE TMUNIVERSAL
		TMUniversalTracking tracker = TMUniversalTracking.getTracker();
		// Initialise the tracker
		tracker.initialise(this);	
		logger.log(Level.INFO,"StartupActivity","onCreate","TMUniversalTracking: tracker initialised");		
		// code to track appstart
		tracker.trackAppload();
		logger.log(Level.INFO,"StartupActivity","onCreate","TMUniversalTracking: appstart action tracked");
		
		
		//INITIALISE INMOBI
		InMobi.initialize(this, "YOUR_INMOBI_APP_ID");	
		
		
		// The file name "Qustodian" must match the one used in onResume and onPause, or they touch
		// a different preferences file.
		final SharedPreferences sharedPreferences = getSharedPreferences("Qustodian",Context.MODE_PRIVATE);
		logger.log(Level.INFO,"StartupActivity","onCreate","got sharedPreferences");
		
		// This one editor also carries firstExecutionTime later; each commit writes everything put
		// so far.
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		logger.log(Level.INFO,"StartupActivity","onCreate","got preferences editor");
		
		//Initialize the default settings
		if(!sharedPreferences.contains("conf_savePasswrd"))			
			spEditor.putBoolean("conf_savePasswrd", true);
		
		if(!sharedPreferences.contains("conf_sound"))			
			spEditor.putBoolean("conf_sound", true);
		
		if(!sharedPreferences.contains("conf_vibration"))			
			spEditor.putBoolean("conf_vibration", false);
		
		if(!sharedPreferences.contains("conf_toggleNotif"))
			spEditor.putBoolean("conf_toggleNotif", true);
		spEditor.commit();  
		
		//Initialize database
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.closeDB();
		
		//Initialise the push notifications code Google.
		if(sharedPreferences.getBoolean("conf_toggleNotif", true)){
	   		GcmRegistration gcmRegist = new GcmRegistration(this);
	   		gcmRegist.RegisterIdGooglePush();
		}	
		
		// An absent key reads as false, so a fresh install always routes to WelcomeActivity.
		boolean firstExecutionFull = sharedPreferences.getBoolean("firstExecutionFull", false);
		
		if(firstExecutionFull == false){
			//first time execution of the app, no credentials saved, lead to creation
			logger.log(Level.INFO,"StartupActivity","onCreate","first execution of the app");				
			//Save time of first run
			spEditor.putLong("firstExecutionTime", System.currentTimeMillis());
			spEditor.commit();
						
			//Go to the welcome page
			Intent createInitUserIntent = new Intent(this, WelcomeActivity.class);
			startActivity(createInitUserIntent);
			finish();
				
		}else{				
			//check if save password is set, otherwise go to the welcome page
			if (sharedPreferences.getBoolean("conf_savePasswrd", true)== false){
				logger.log(Level.INFO,"StartupActivity","onCreate","save password OFF");
				Intent createIntent = new Intent(this, WelcomeActivity.class);
				startActivity(createIntent);
				finish();
			}else{
				logger.log(Level.INFO,"StartupActivity","onCreate","not first execution");				
				
				ActionExecute actionEx = new ActionExecute(this); //get credentials from DB 
				User user = actionEx.GetUserFromDB();
				
				// Phone number, password and auth hash must all be non-empty; any empty one sends
				// the user to log in.
				if(!"".equals(user.getPhoneNumber()) && !"".equals(user.getPassword()) && !"".equals(user.getAuthHash())){
					logger.log(Level.INFO,"StartupActivity","onCreate","credentials found, starting inbox");
					
					Intent intent = new Intent(this, MainTabActivity.class);
					startActivity(intent);
					// Every route ends in finish(), so back from the next screen does not return
					// to the splash.
					finish();//finish the activity management history of the application				
				}else{
					logger.log(Level.INFO,"StartupActivity","onCreate","startupActivity: credentials not found, starting login");
					Intent intentCreate = new Intent(this, WelcomeActivity.class);
					startActivity(intentCreate);
					finish();										
				}	
			}
		}	
	}
	@Override
	protected void onStart() {
	    super.onStart();
	   

	 // Replace the placeholder key below with your own.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");


	}
	@Override
	protected void onResume() {	    
		super.onResume();
		
		logger.log(java.util.logging.Level.INFO,"StartupActivity","onResume","onResume");		
		
		// The result is ignored here; a recoverable error just shows the dialog again.
		checkPlayServices();
		
	    final SharedPreferences prefs = getSharedPreferences("Qustodian",	Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs_editor = prefs.edit();
		
		// The flag is false while visible and set true in onPause; commit writes synchronously.
		prefs_editor.putBoolean("isAppInBackground", false);            
		try{
			prefs_editor.commit();				
		}catch (Exception ex){
			logger.log(java.util.logging.Level.SEVERE,"StartupActivity","onCreate","Error guardando preferences:"+ex.getMessage());
		}		
	}
	@Override
	protected void onPause()
	{
	    super.onPause();	                
	    
	    logger.log(java.util.logging.Level.INFO,"StartupActivity","onPause","onPause");
	    
	    final SharedPreferences prefs = getSharedPreferences("Qustodian",	Context.MODE_PRIVATE);
		
		SharedPreferences.Editor prefs_editor = prefs.edit();
		prefs_editor.putBoolean("isAppInBackground", true);           
		try{
			prefs_editor.commit();				
		}catch (Exception ex){
			logger.log(java.util.logging.Level.INFO,"StartupActivity","onPause","Error guardando preferences:"+ex.getMessage());
		}
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// This closes the session opened in onStart; the two calls must stay paired.
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        // A recoverable error keeps the activity open behind the dialog; otherwise it
	        // finishes.
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            logger.log(Level.SEVERE,"StartupActivity","checkPlayServices","This device is not supported.");
	            finish();
	        }
	        // Both failure paths return false.
	        return false;
	    }
	    return true;
	}
}
