/*
 * Shows the settings screen: an auto-login toggle and buttons that open the About and notification
 * settings screens. The toggle starts from the "conf_savePasswrd" preference, its state is kept in
 * bAutoLogin, and saveSettings writes it back when the back key is pressed and in onPause.
 * onResume loads the user from the database, and onCheckedChanged uses that user to warn anonymous
 * users who switch auto-login off. The notifications button first checks for an active network,
 * and the lifecycle methods maintain "isAppInBackground" as the video screen does.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.User;

import java.util.logging.Level;

public class SettingsActivity extends Activity implements OnCheckedChangeListener {
	
	private static LogManager logger = LogManager.getInstance();	
	private ToggleButton toggleAutoLogin=null;
	/**
	 * Mirrors the toggle; it is written to preferences only when saveSettings runs.
	 */
	private boolean bAutoLogin=false;
	/**
	 * Stays null until onResume loads it; onCheckedChanged relies on it being set by the time the
	 * toggle can be tapped.
	 */
	private User user;
	private Button btAbout;
	private Button btNotifications;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO,
				"SettingsActivity",
				"onCreate",
				"onCreate");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		
		btAbout= (Button)findViewById(R.id.settings_info_button);
		btAbout.setOnClickListener(ButtonClickListener);	
		
		btNotifications = (Button)findViewById(R.id.settings_notifications_button);
		btNotifications.setOnClickListener(ButtonClickListener);
		
		//cargar las preferencias guardadas
		final SharedPreferences preferences = getSharedPreferences("Qustodian",
		   		Activity.MODE_PRIVATE);
		// A missing key counts as true, so auto-login starts enabled on a fresh install.
		bAutoLogin = preferences.getBoolean("conf_savePasswrd", true);
		
		toggleAutoLogin = (ToggleButton) findViewById(R.id.conf_autologin);
		if(bAutoLogin){
			toggleAutoLogin.setChecked(true);
		}else{
			toggleAutoLogin.setChecked(false);
		}

		// The listener is attached only after the initial setChecked, so loading the saved state
		// does not trigger onCheckedChanged or its alert.
		toggleAutoLogin.setOnCheckedChangeListener(this);
	}
	OnClickListener ButtonClickListener = new OnClickListener() {
 	   public void onClick(View v) {
 		   if (v == btAbout){
 			   Intent i = new Intent(SettingsActivity.this, AboutActivity.class);
 			   startActivity(i);
 		   }else if(v == btNotifications){
 			  	ConnectivityManager conManag = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				// With no active network an offline dialog is shown and the notifications screen
				// is not opened.
				if( conManag.getActiveNetworkInfo()==null ) {
					showOfflineModeErrorMsg(SettingsActivity.this);
				}else{	
					Intent i = new Intent(SettingsActivity.this, NotificationsSettingsActivity.class);
					startActivity(i);
				}
 		   }
 	   }
 	};
	@Override
	protected void onResume() {
		logger.log(Level.INFO,
				"SettingsActivity",
				"onResume",
				"onResume");
		FlurryAgent.logEvent("SettingsActivityResume");
		SharedPreferences preferences = getSharedPreferences("Qustodian",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isAppInBackground", false);
		try {
	    	editor.commit();
	    } catch(Exception ex) {
	    	logger.log(Level.INFO,
					"SettingsActivity",
					"onResume",
					"Error guardando preferences:" + ex.getMessage());
	    } 
		ActionExecute actionExecute = new ActionExecute(this);
		// Reloaded on every resume, so the anonymous check uses the user as currently stored.
		user = actionExecute.GetUserFromDB();
		super.onResume();

	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		bAutoLogin = toggleAutoLogin.isChecked();
		// The warning appears only when auto-login is being switched off and getAnonymous()
		// returns 1; switching it on never shows it.
		if(bAutoLogin == false && user.getAnonymous() == 1){
			try{
				new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.menu_config))
	        	.setMessage(getResources().getString(R.string.remember_password_alert))
	        	.setNeutralButton(getResources().getString(R.string.alert_ok), 
	        	new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, 
	        		int which) {
	        		dialog.dismiss();
	        		}
	        	})
	        	.show();          
			}catch(Exception e){
			}	
		}
	}
	
	/**
	 * Shows a one-button offline dialog; any exception while building or showing it is ignored.
	 */
	private void showOfflineModeErrorMsg(Context context){
		try{
			new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.info_label_offline_mode))
			.setMessage(getResources().getString(R.string.error_offline_mode))
			.setNeutralButton(getResources().getString(R.string.error_button), 
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
			int which) {
			dialog.dismiss();
			}
			})
			.show();          
		}catch(Exception e){
		}	
	}
	/**
	 * Se encarga de guardar los cambios de configuración
	 */
	private void saveSettings(){
		
		// Only "conf_savePasswrd" is written here; a failing commit is logged and the old value
		// stays.
		SharedPreferences preferences = getSharedPreferences("Qustodian",
				Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    
    editor.putBoolean("conf_savePasswrd", bAutoLogin);
    
    try {
    	editor.commit();
    } catch(Exception ex) {
    	logger.log(Level.SEVERE,
				"SettingsActivity",
				"saveSettings",
				"Exception = " + ex.getMessage());
    }
	}

	/**
	 * Controla el boton back. 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  if (keyCode == KeyEvent.KEYCODE_BACK) {       
	     // The setting is also saved again in onPause, so leaving with back writes it twice.
	     saveSettings();
	  	finish();
	  }

	  return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {

		logger.log(Level.INFO,
				"SettingsActivity",
				"onPause",
				"saving settings...");


		// The setting is saved before "isAppInBackground" is set to true, so every route away from
		// the screen persists the toggle.
		saveSettings();
		SharedPreferences preferences = getSharedPreferences("Qustodian",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isAppInBackground", true);
		try {
	    	editor.commit();
	    } catch(Exception ex) {
	    	logger.log(Level.INFO,
					"SettingsActivity",
					"onResume",
					"Error guardando preferences:" + ex.getMessage());
	    } 
		
		super.onPause();

	}
	
	// FLURRY CODE
		
	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with FlurryAgent.onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
