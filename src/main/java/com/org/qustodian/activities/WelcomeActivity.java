/*
 * Shows the start screen and sends the user on to either registration or login. About one second
 * after creation the register button is faded in. Tapping it opens a dialog with a country
 * spinner, preselected from the device language, and its accept button starts the registration
 * tutorial with the chosen country and closes this screen. Login is started for a result, and this
 * screen closes when it reports RESULT_OK. The lifecycle methods keep the shared isAppInBackground
 * preference current, and the first resume, while firstExecutionFull is unset, reports a one-time
 * event to several analytics services.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.inmobi.analytics.InMobiAnalytics;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.utils.Utils;
import com.melnovio.tracking.api.TMUniversalTracking;

import java.util.logging.Level;

/**
 * Welcome screen with the register and login buttons
 **/
public class WelcomeActivity extends Activity {

	/**
	 * Loaded in onCreate and played by ButtonsVisibilityTask on the register button.
	 */
	private Animation fadeInAnimation;
	private Handler handler;
	
	/**
	 * Limits the first-run analytics in onResume to one report per instance of this activity; a
	 * new instance starts at true again.
	 */
	private boolean bFirstExecution = true;
	
	/**
	 * Holds -1 until the register dialog sets it to 0 or 1; the spinner listener then overwrites
	 * it with the selected index, and it is sent as the "country" extra.
	 */
	private int country = -1;
	
	/**
	 * Matched in onActivityResult so that only a result from LoginActivity can close this screen.
	 */
	private static final int REQUEST_CODE = 10;
	
	private static LogManager logger = LogManager.getInstance();
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		logger.log(Level.INFO,"WelcomeActivity","onCreate","onCreate");
        
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature must come before setContentView, otherwise Android throws when the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		
        setContentView(R.layout.welcome);     
        
        // Screens 600 pixels tall or more show an extra spacer view.
        if (getResources().getDisplayMetrics().heightPixels >= 600){
			((TextView)findViewById(R.id.screen_margin)).setVisibility(View.VISIBLE);
		} 
        
        btnRegister = (Button)findViewById(R.id.welcome_btn_register);
        btnRegister.setOnClickListener(mRegisterListener);
        
        // Alpha is set to 0.0 here; the fade_in animation posted below is what runs on the button
        // later.
        Utils.changeAlpha(btnRegister, (float) 0.0);
        
        btnLogin = (Button)findViewById(R.id.welcome_btn_login);
        btnLogin.setOnClickListener(mLoginClickListener);
        btnLogin.setOnTouchListener(mLoginTouchListener);
        
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        
        handler = new Handler();
		// The Handler was created on the UI thread, so the task runs there 1000 ms from now.
		handler.postDelayed(ButtonsVisibilityTask,1000);
    }
    
	private Runnable ButtonsVisibilityTask = new Runnable() {
		public void run() {
			btnRegister.startAnimation(fadeInAnimation);
		}
	};
    
    /** 
     * Asks for the country, then redirects to the registration tutorial
     **/
	private Button btnRegister;
	
	View.OnClickListener mRegisterListener = new OnClickListener() {
		public void onClick(View v) {
	
			// Each tap builds a new spinner and a new dialog, so no selection is carried over
			// between taps.
			final Spinner spinnerCountry = new Spinner(WelcomeActivity.this);
            ArrayAdapter <?> adaptCountry = ArrayAdapter.createFromResource(WelcomeActivity.this, R.array.country,R.layout.spinner_right_layout);
            adaptCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCountry.setAdapter(adaptCountry);
            // Attaching the listener in a posted runnable delays it until after this click handler
            // has returned and the preselection below has been applied.
            spinnerCountry.post(new Runnable(){
                	public void run(){
                		spinnerCountry.setOnItemSelectedListener(countrySelectListener);                	
                		}
                });
            
    		// A language of "ES" selects item 1 and country 1; any other language selects item 0
    		// and country 0.
    		if (Utils.getCurrentLanguage(WelcomeActivity.this).equals("ES")){
    			spinnerCountry.setSelection(1);
    			country = 1;
    		}
    		else{
    			spinnerCountry.setSelection(0); 
    			country = 0;
    		}
    		AlertDialog.Builder builder;
    		builder = new AlertDialog.Builder(v.getRootView().getContext());
    		builder.setView(spinnerCountry);
    		builder.setTitle(WelcomeActivity.this.getResources().getString(R.string.user_data_country));
    		AlertDialog alert = builder.create();
    		// Accept passes the current country on and finishes this activity, so back from the
    		// tutorial does not return here.
    		alert.setButton(DialogInterface.BUTTON_NEUTRAL, WelcomeActivity.this.getResources().getString(R.string.app_accept), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    				Intent i = new Intent(WelcomeActivity.this, RegistrationTutorialActivity.class);
    				i.putExtra("country", country);
    				startActivity(i);
    				finish();
    			}
    		});
    		alert.show();
		}
	};
	
    AdapterView.OnItemSelectedListener countrySelectListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView <?> parent, View v, int position, long id)
        {
        	// position is the index within R.array.country, the same scale as the 0/1 preselection
        	// above.
        	country = position;
        }

		public void onNothingSelected(AdapterView <?> arg0) {
			
		}

    };
    
    /** 
     * Redirect to login activity
     **/
	private Button btnLogin;
	
	View.OnClickListener mLoginClickListener = new OnClickListener() {
		public void onClick(View v) {
			startActivityForResult(new Intent(WelcomeActivity.this, LoginActivity.class),REQUEST_CODE); 
		}
	};
	
	View.OnTouchListener mLoginTouchListener = new OnTouchListener() {
		
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
				btnLogin.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);
			} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
				btnLogin.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
			}
			// Returning false leaves the event unconsumed, so the click still reaches
			// mLoginClickListener; this listener only switches the text colour on press and
			// release.
			return false;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful login closes the welcome screen; any other result leaves it showing.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			finish();
		}
	}
	
	@Override
	public void onStart()
    {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}	
	
	@Override
	protected void onResume() {
		logger.log(Level.INFO,"WelcomeActivity","onResume","onResume");
		SharedPreferences preferences  =  getSharedPreferences("Qustodian", 0);
		// Only while firstExecutionFull is missing or false; this class never writes that key.
		if (preferences.getBoolean("firstExecutionFull", false) == false){
			if (bFirstExecution == true){
				logger.log(Level.INFO,"WelcomeActivity","onResume","FirstExecutionWelcome");
				FlurryAgent.logEvent("FirstExecutionWelcome");
				TMUniversalTracking tracker = TMUniversalTracking.getTracker();
				// The tracker is initialised on demand before its first use.
				if (tracker.isInitialised() == false) tracker.initialise(this);
			    tracker.trackActionAlways("FirstExecutionWelcome", 0, "");
			    // The InMobi session is opened and closed around just these two reports.
			    InMobiAnalytics.startSessionManually();
			    InMobiAnalytics.tagEvent("FirstExecutionWelcome");
			    InMobiAnalytics.reportCustomGoal("FirstExecutionWelcome");
			    InMobiAnalytics.endSessionManually();
			    bFirstExecution = false;
			}
		}
		SharedPreferences.Editor editor = preferences.edit();
		// Set to false on resume and to true in onPause, in the same "Qustodian" file that
		// YoadActivity writes; a commit that throws is only logged.
		editor.putBoolean("isAppInBackground", false);   
		try{
			editor.commit();
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,"WelcomeActivity","onResume","Error save preferences."+ex.getMessage());
		}
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		logger.log(Level.INFO,"WelcomeActivity","onPause","onPause");
		SharedPreferences preferences  =  getSharedPreferences("Qustodian", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isAppInBackground", true);   
		try{
			editor.commit();
		}
		catch (Exception ex) {
			logger.log(Level.INFO,"WelcomeActivity","onPause","Error save preferences."+ex.getMessage());
		}
		super.onPause();
	}
}
