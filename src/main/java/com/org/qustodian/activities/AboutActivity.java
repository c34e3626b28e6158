/*
 * Shows the About screen: a version label, help, terms and privacy buttons that open other
 * screens, and a support button that opens an email composer. Each button has click, touch and
 * focus listeners. The touch and focus listeners only swap the text color between the selected and
 * unselected constants. The click listeners for help, terms and privacy hold the selected color
 * for one second. onResume and onPause write the "isAppInBackground" preference that
 * GcmIntentService reads to choose between a notification and a broadcast. onStart and onStop open
 * and close an analytics session.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.User;

import java.util.logging.Level;

public class AboutActivity extends Activity {
	private static LogManager logger = LogManager.getInstance();
	private TextView versionTextView;
	private Button help_button;
	private Button privacy_button;
	private Button terms_button;
	private Button supportButton;
	/**
	 * Starts as an empty User so the field is not null before onCreate replaces it with the stored
	 * user.
	 */
	private User user = new User();
	/**
	 * Set in onCreate from the user's country; it supplies both the support button label and the
	 * email recipient.
	 */
	private String supportEmail;
	
	/**
	 * Depends on onCreate having loaded user and supportEmail. Builds a mailto URI whose subject
	 * carries the user id and phone number, then lets the system chooser pick an email app.
	 */
	View.OnClickListener SupportClickListener = new View.OnClickListener() { 
		public void onClick(View v) { 
			logger.log(Level.INFO, "AboutActivity", "onClick", "support");
			
	        Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
	        String subject = getResources().getString(R.string.notify_err_subject) + " (uid " + user.getId() + ", " + user.getPhoneNumber() + ")";
	        Uri data = Uri.parse("mailto:?subject=" + subject + "&to=" + supportEmail);
	        emailIntent.setData(data);
	        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
	        
	        logger.log(Level.INFO, "AboutActivity", "SupportClickListener", "Mail sent to support: " + subject);
	        FlurryAgent.logEvent("SupportEmailInAbout");
		}
	};
	
	/**
	 * Returns false so the event is not consumed and the button still receives its click.
	 * ACTION_DOWN highlights the text and ACTION_UP restores it.
	 */
	View.OnTouchListener SupportTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				supportButton.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				supportButton.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			}
			return false;
		}
	};
	
	/**
	 * Keeps the highlight for as long as the button holds focus, for example when it is reached
	 * with a keyboard or directional pad.
	 */
	View.OnFocusChangeListener SupportFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus)
			{
				supportButton.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			}else
			{
				supportButton.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			}
		}
	};
	
	/**
	 * The help screen opens at once, while a separate thread waits one second and then restores
	 * the color. The restore goes through runOnUiThread because views may only be changed on the
	 * UI thread.
	 */
	View.OnClickListener HelpClickListener = new View.OnClickListener() { 
		public void onClick(View v) { 
			logger.log(Level.INFO, "AboutActivity", "onClick", "help");
			help_button.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			new Thread() {
			    public void run() {
			        try {
			            sleep(1000);
			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
			        runOnUiThread(new Runnable() {
			            public void run() {
			            	help_button.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			            }
			        });
			    }
			}.start();
			
			Bundle b = new Bundle();
			// Help goes to HelpActivity. Terms and privacy both go to OtherBrowserActivity and
			// differ only in this extra's value.
			b.putString("intent_browser_type", "help"); 
			startActivity(new Intent(AboutActivity.this, HelpActivity.class).putExtras(b));
		}
	};
	
	View.OnTouchListener HelpTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				help_button.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				help_button.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			}
			// Not consuming the event lets HelpClickListener still fire after ACTION_UP.
			return false;
		}
	};
	
	View.OnFocusChangeListener HelpFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus)
			{
				help_button.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			}else
			{
				help_button.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			}
		}
	};
	
	/**
	 * Same one-second highlight and launch flow as HelpClickListener, but it targets
	 * OtherBrowserActivity with "terms".
	 */
	View.OnClickListener TermsClickListener = new View.OnClickListener() { 
		public void onClick(View v) { 
			logger.log(Level.INFO, "AboutActivity", "onClick", "terms");
			terms_button.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			new Thread() {
			    public void run() {
			        try {
			            sleep(1000);
			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
			        runOnUiThread(new Runnable() {
			            public void run() {
			            	terms_button.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			            }
			        });
			    }
			}.start();
			
			Bundle b = new Bundle();
			b.putString("intent_browser_type", "terms"); 
			startActivity(new Intent(AboutActivity.this, OtherBrowserActivity.class).putExtras(b));
		}
	};
	
	View.OnTouchListener TermsTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				terms_button.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				terms_button.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			}
			return false;
		}
	};
	
	View.OnFocusChangeListener TermsFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus)
			{
				terms_button.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			}else
			{
				terms_button.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			}
		}
	};
	
	/**
	 * Same flow again, with the privacy button and the "privacy" extra.
	 */
	View.OnClickListener PrivacyClickListener = new View.OnClickListener() { 
		public void onClick(View v) { 
			logger.log(Level.INFO, "AboutActivity", "onClick", "privacy");
			privacy_button.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			new Thread() {
			    public void run() {
			        try {
			            sleep(1000);
			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
			        runOnUiThread(new Runnable() {
			            public void run() {
			            	privacy_button.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			            }
			        });
			    }
			}.start();
			
			Bundle b = new Bundle();
			b.putString("intent_browser_type", "privacy"); 
			startActivity(new Intent(AboutActivity.this, OtherBrowserActivity.class).putExtras(b));
		}
	};
	
	View.OnTouchListener PrivacyTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				privacy_button.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				privacy_button.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			}
			return false;
		}
	};
	
	View.OnFocusChangeListener PrivacyFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus)
			{
				privacy_button.setTextColor(Constants.INFO_TEXT_BUTTON_SELECTED_COLOR);
			}else
			{
				privacy_button.setTextColor(Constants.INFO_TEXT_BUTTON_UNSELECTED_COLOR);
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.log(Level.INFO, "AboutActivity", "onCreate", "begin");
		
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must run before setContentView; calling it afterwards throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.about);
		versionTextView = (TextView) findViewById(R.id.about_version_text_view);
		versionTextView.setText(getResources().getString(R.string.app_about_version) + " " + "2.2.6");
		help_button = (Button) findViewById(R.id.help);
		help_button.setOnClickListener(HelpClickListener);
		help_button.setOnTouchListener(HelpTouchListener);
		help_button.setOnFocusChangeListener(HelpFocusListener);
		terms_button = (Button) findViewById(R.id.terms);
		terms_button.setOnClickListener(TermsClickListener);
		terms_button.setOnTouchListener(TermsTouchListener);
		terms_button.setOnFocusChangeListener(TermsFocusListener);
		privacy_button = (Button) findViewById(R.id.privacy);
		privacy_button.setOnClickListener(PrivacyClickListener);
		privacy_button.setOnTouchListener(PrivacyTouchListener);
		privacy_button.setOnFocusChangeListener(PrivacyFocusListener);
		
		ActionExecute actionEx = new ActionExecute(this);
		// The stored user's id and phone number later go into the support email subject, and its
		// country selects the address.
		user = actionEx.GetUserFromDB();
		
		// Country 0 selects the first address; any other value selects the second.
		supportEmail = user.getCountry() == 0 ? "support@mail.example" : "ayuda@mail.example";
		
		supportButton = (Button) findViewById(R.id.about_button_support);
		supportButton.setText(" " + supportEmail);
		supportButton.setOnClickListener(SupportClickListener);
		supportButton.setOnTouchListener(SupportTouchListener);
		supportButton.setOnFocusChangeListener(SupportFocusListener);
}
    
	/**
	 * The back key finishes this activity and returns true to mark the key handled. Every other
	 * key goes to the default handling.
	 */
	@Override 
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
		 boolean ok = false;
		
		 if (keyCode == KeyEvent.KEYCODE_BACK)
		 {
			 finish();
			 ok = true;
		 }
		 else
		 {
			 ok = super.onKeyDown(keyCode, event);
		 }
		 return ok;
	 }
	
	@Override
	 protected void onResume() {
		logger.log(Level.INFO, "AboutActivity", "onResume", "begin");
		FlurryAgent.logEvent("AboutActivityResume");				

		// Mode 0 is MODE_PRIVATE. While this screen is in front the flag is false, so
		// GcmIntentService broadcasts instead of posting a notification.
		SharedPreferences prefs = getSharedPreferences("Qustodian", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("isAppInBackground", false);
		// commit() writes synchronously, so the flag is stored before onResume returns; a failure
		// is only logged.
		try {
			edit.commit();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "AboutActivity", "onResume", "Error save preferences." + ex.getMessage());
		}
	
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		logger.log(Level.INFO, "AboutActivity", "onPause", "begin");
		SharedPreferences prefs = getSharedPreferences("Qustodian", 0);
		SharedPreferences.Editor edit = prefs.edit();
		// Leaving the screen sets the flag back to true, so later pushes produce notifications
		// unless something writes false again on resume.
		edit.putBoolean("isAppInBackground", true);
		try {
			edit.commit();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "AboutActivity", "onPause", "Error save preferences." + ex.getMessage());
		}
		super.onPause();
	}
	
	@Override
	public void onStart()
	{
	  super.onStart();      
	  // The session opened here is closed in onStop, so it spans the period when the screen is
	  // visible.
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");      
	}
	 
	@Override
	protected void onStop(){
	    super.onStop();
	    FlurryAgent.onEndSession(this);	    
	}
	 
}
