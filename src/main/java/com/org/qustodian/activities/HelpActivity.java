/*
 * Shows the help layout in a portrait window with no title and keeps the app's shared lifecycle
 * bookkeeping: each resume and pause writes the isAppInBackground flag to the private "Qustodian"
 * preferences, and a Flurry session is opened in onStart and closed in onStop.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.LogManager;

import java.util.logging.Level;

public class HelpActivity extends Activity {
	
	private static LogManager logger = LogManager.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO, "HelpActivity", "onCreate", "onCreate");
		
		// Orientation and the title feature are set before setContentView, because
		// requestWindowFeature must be called before any content is added.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onResume() {
		logger.log(Level.INFO, "HelpActivity", "onResume", "onResume");
		FlurryAgent.logEvent("HelpActivityResume");
		SharedPreferences settings = getSharedPreferences("Qustodian", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isAppInBackground", false);
		try
		{
			// commit writes synchronously, and a thrown failure is only logged, so the flag may
			// keep its earlier value.
			editor.commit();
		}
		catch(Exception e)	
		{	logger.log(Level.SEVERE, "HelpActivity", "onResume", "Error save preferences." + e.getMessage());
		}
		super.onResume();
	}

    @Override
	protected void onPause() {
    	logger.log(Level.INFO, "HelpActivity", "onPause", "onPause");
		SharedPreferences settings = getSharedPreferences("Qustodian", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// This mirrors onResume: the flag reads true from this pause until a screen that writes it
		// resumes and clears it.
		editor.putBoolean("isAppInBackground", true);
		try
		{
			editor.commit();
		}
		catch(Exception e)	
		{	logger.log(Level.SEVERE, "HelpActivity", "onPause", "Error save preferences." + e.getMessage());
		}
		
		super.onPause();
	}
    
	@Override
	protected void onStop() {
	   super.onStop();	
	   FlurryAgent.onEndSession(this);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        // Back closes this screen directly and reports the key as handled; every other key falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	finish();
        	ret = true;
      	
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
