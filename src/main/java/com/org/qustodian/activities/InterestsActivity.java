/*
 * Lets the user rate twelve interest categories on five-step sliders and exchanges those ratings
 * with the server through ActionExecute. When started with the extra inYoad set to "yes", each
 * resume first fetches the current interests; otherwise the sliders start at the middle value.
 * Network work runs in two chained threads: DownloadInterestsThread calls the server and passes
 * its status to the UI thread, which finishes, shows a connectivity error or starts
 * ParseInterestsThread to read the reply into the shared user and ServerStatus. All steps share
 * myProgressDialog and check it for null.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;

import java.util.logging.Level;

public class InterestsActivity extends Activity {

	/**
	 * Slider progress runs 0..4, five positions that are shown and stored as 1..5; the default 2
	 * is stored as 3.
	 */
	private static final int SEEKBAR_MAX_VALUE = 4;
	private static final int SEEKBAR_DEFAULT_VALUE = 2;
	/**
	 * Number of slider positions, used only to split the bar width when placing the hint bubble.
	 */
	private static final int SEEKBAR_FRACTIONS = 5;
	
	private static LogManager logger = LogManager.getInstance();
	private ProgressDialog myProgressDialog;
	private ConnectivityManager conManag;		// Used to check the WiFi and cellular data connectivity

	private DownloadInterestsThread downInterestsThread;
	private ParseInterestsThread parseInterestsThread;
	
	private Button sendButton;
	private SeekBar seekbarFood;
	private SeekBar seekbarSports;
	private SeekBar seekbarLife;
	private SeekBar seekbarFun;
	private SeekBar seekbarTravel;
	private SeekBar seekbarMusic;
	private SeekBar seekbarBeauty;
	private SeekBar seekbarFashion;
	private SeekBar seekbarMotor;
	private SeekBar seekbarMoney;
	private SeekBar seekbarTechnology;
	private SeekBar seekbarEducation;
	/**
	 * Whether the screen was opened from a YoAd; it controls back handling, the fetch on resume
	 * and where a successful send leads.
	 */
	private boolean inYoad = true;
	
	private TextView hintText;
	private View viewHint;
	
	/**
	 * Shared by the UI thread and both worker threads: loaded from the database on resume, filled
	 * by parseInterests and edited by setUserInterests.
	 */
	private User user = new User();
	private ActionExecute actionEx = new ActionExecute(this);
	/**
	 * Set as soon as the user starts dragging any slider and cleared after a successful send; it
	 * drives the unsaved-changes prompt on back.
	 */
	private boolean bChangesMade = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO, "InterestsActivity", "onCreate", "onCreate");
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.interests);
		
		// Reset before the extras are read, so a missing bundle or any value other than "yes"
		// leaves the screen in its standalone mode.
		inYoad = false;
		
		// When opened from a YoAd, the current interests are requested from the server first
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			if (bundle.getString("inYoad").compareTo("yes") == 0 ) 
					inYoad = true;
		}
		
		sendButton = (Button)findViewById(R.id.interests_button);
		sendButton.setOnClickListener(new View.OnClickListener() 
		{
				public void onClick(View v)
				{
					setUserInterests();
				}
	 		});
		
		// The hint bubble is inflated once and reused for every slider; it stays invisible until a
		// drag starts.
		viewHint = ((ViewStub)findViewById(R.id.interest_hint)).inflate();
		viewHint.setVisibility(View.INVISIBLE);	
		
		hintText = (TextView)viewHint.findViewById(R.id.hintlayout_text);
		
		// All twelve sliders share one listener, so the hint and the changes flag behave the same
		// for each.
		seekbarFood = (SeekBar)findViewById(R.id.interests_interest_food_seekBar);
		seekbarFood.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarFood.setMax(SEEKBAR_MAX_VALUE);
		seekbarFood.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		seekbarSports = (SeekBar)findViewById(R.id.interests_interest_sports_seekBar);
		seekbarSports.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarSports.setMax(SEEKBAR_MAX_VALUE);
		seekbarSports.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		seekbarLife = (SeekBar)findViewById(R.id.interests_interest_life_seekBar);
		seekbarLife.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarLife.setMax(SEEKBAR_MAX_VALUE);
		seekbarLife.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		seekbarFun = (SeekBar)findViewById(R.id.interests_interest_fun_seekBar);
		seekbarFun.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarFun.setMax(SEEKBAR_MAX_VALUE);
		seekbarFun.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		seekbarTravel = (SeekBar)findViewById(R.id.interests_interest_travel_seekBar);
		seekbarTravel.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarTravel.setMax(SEEKBAR_MAX_VALUE);
		seekbarTravel.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		seekbarMusic = (SeekBar)findViewById(R.id.interests_interest_music_seekBar);
		seekbarMusic.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarMusic.setMax(SEEKBAR_MAX_VALUE);
		seekbarMusic.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		seekbarBeauty = (SeekBar)findViewById(R.id.interests_interest_beauty_seekBar);
		seekbarBeauty.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarBeauty.setMax(SEEKBAR_MAX_VALUE);
		seekbarBeauty.setProgress(SEEKBAR_DEFAULT_VALUE);

		seekbarFashion = (SeekBar)findViewById(R.id.interests_interest_fashion_seekBar);
		seekbarFashion.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarFashion.setMax(SEEKBAR_MAX_VALUE);
		seekbarFashion.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		seekbarMotor = (SeekBar)findViewById(R.id.interests_interest_motor_seekBar);
		seekbarMotor.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarMotor.setMax(SEEKBAR_MAX_VALUE);
		seekbarMotor.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		seekbarMoney = (SeekBar)findViewById(R.id.interests_interest_money_seekBar);
		seekbarMoney.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarMoney.setMax(SEEKBAR_MAX_VALUE);
		seekbarMoney.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		seekbarEducation = (SeekBar)findViewById(R.id.interests_interest_education_seekBar);
		seekbarEducation.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarEducation.setMax(SEEKBAR_MAX_VALUE);
		seekbarEducation.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		seekbarTechnology = (SeekBar)findViewById(R.id.interests_interest_technology_seekBar);
		seekbarTechnology.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbarTechnology.setMax(SEEKBAR_MAX_VALUE);
		seekbarTechnology.setProgress(SEEKBAR_DEFAULT_VALUE);
		
		// Kept for DownloadInterestsThread, which checks connectivity before calling the server.
		conManag = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
        // Without the YoAd extra, back is consumed and the screen stays, so it is left only
        // through a successful send. Otherwise back leaves at once if nothing was dragged, or asks
        // whether to discard or save; Save runs the normal send, which finishes the screen only on
        // success.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
			if(!inYoad)
				return true;
			
			if(!bChangesMade) {
				finish();
				return true;
			}
			else {
				try {
					new AlertDialog.Builder(this).
						setTitle(getResources().getString(R.string.changes_made_title)).
						setMessage(getResources().getString(R.string.changes_made_text)).
						setNeutralButton(getResources().getString(R.string.changes_made_do_not_save), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								finish();
							}
						}).
						setPositiveButton(getResources().getString(R.string.changes_made_save), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								setUserInterests();
							}
						}).show();
				}
				catch (Exception ex) {
				}
				return true;
			}
        }
        // Keys other than back get the default handling.
        ret = super.onKeyDown(keyCode, event);
        return ret;
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onResume() {
		logger.log(Level.INFO, "InterestsActivity", "onResume", "onResume");
		FlurryAgent.logEvent("InterestsActivityResume");
		SharedPreferences settings = getSharedPreferences("Qustodian", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isAppInBackground", false);
		try
		{
			editor.commit();
		}
		catch(Exception e)	
		{	logger.log(Level.SEVERE, "InterestsActivity", "onResume", "Error save preferences." + e.getMessage());
		}
		// The user is reloaded from the database on every resume, before any request, so the
		// worker threads act on this fresh object.
		user = actionEx.GetUserFromDB();
		// This runs on every resume, so returning to the screen fetches the interests again and
		// resets the sliders to the server's values once they are parsed.
		if(inYoad)
			getUserInterests(true);		//first need to receive the interests, then allow the user to change them
		super.onResume();
	}

    @Override
	protected void onPause() {
    	logger.log(Level.INFO, "InterestsActivity", "onPause", "onPause");
		SharedPreferences settings = getSharedPreferences("Qustodian", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isAppInBackground", true);
		try
		{
			editor.commit();
		}
		catch(Exception e)
    	{
    		logger.log(Level.INFO, "InterestsActivity", "onPause", "Error save preferences." + e.getMessage());

    	}
		super.onPause();
		
	}
    
	@Override
	protected void onStop() {
	   super.onStop();
	   logger.log(Level.INFO, "InterestsActivity", "onStop", "onStop");
	   // Dismissing the dialog and clearing the field keeps it from outliving the window; the
	   // thread callbacks check for null before they use it.
	   if(myProgressDialog != null)
	   {	myProgressDialog.dismiss();
	   		myProgressDialog = null;
	   }
	   FlurryAgent.onEndSession(this);
	}

    private String getErrorMessage(int httpCode)
	{
		String sMessage;
		// Only the two connectivity codes get their own texts; any HTTP status falls to the
		// default message.
		switch(httpCode)
		{
			case Constants.ERROR_NO_INTERNET:	sMessage = getResources().getString(R.string.error_no_internet);
			break;
			case Constants.ERROR_ROAMING: sMessage = getResources().getString(R.string.error_roaming);
			break;
			default:
			sMessage = getResources().getString(R.string.error_default); 
		}
		
		return sMessage;
	}

	public void showErrorMessageDialog(Context context, String sMessage)
	{
		// Any exception while building or showing the dialog is swallowed, and the message is then
		// not shown at all.
		try {
			new AlertDialog.Builder(context).
				setTitle(getResources().getString(R.string.error_title)).
				setMessage(sMessage).
				setNeutralButton(getResources().getString(R.string.error_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
		}
		catch (Exception ex) {
		}
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()  
	{
			 
	        @Override  
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	        {  
	        	// Only user drags move the hint; the setProgress calls from onCreate and
	        	// updateInterests are ignored here.
	        	if(fromUser)
	        	{
		        	//progress will result in values between 0 and SEEKBAR_MAX_VALUE.
	        		int [] seekBarLocation = new int[2];
	        		seekBar.getLocationOnScreen(seekBarLocation);
	        		
	        		float scale = getResources().getDisplayMetrics().density;
	        		int leftMargin = 0;
	        		if(scale >= 1)
	        		{
	        			// Example with density 2, width 400 px and bar x 10: everySeekMark = 400 /
	        			// 10 = 40, and progress 2 gives leftMargin = (10 - 23 * 2) + 38 * 2 * 2 =
	        			// -36 + 152 = 116, so each step moves the hint 76 px.
	        			int everySeekMark = seekBar.getWidth()/(int)(SEEKBAR_FRACTIONS * scale);
		        		leftMargin = (int)(seekBarLocation[0] - (everySeekMark - 17) * scale) + (int)((everySeekMark -2) * progress * scale);  
	        		}
	        		else
	        		{
	        			// Low-density path with no scaling: a width of 300 gives everySeekMark 60,
	        			// so leftMargin = x - 60 + 12 + progress * 59.
	        			int everySeekMark = seekBar.getWidth()/SEEKBAR_FRACTIONS;
		        		leftMargin = (int)(seekBarLocation[0] - everySeekMark + 12 + progress * (everySeekMark -1));  
	        		}
	        		// Places the hint two bar heights above the bar's top edge on screen.
	        		int topMargin = seekBarLocation[1] - 2 * seekBar.getHeight();
	        		
	        		FrameLayout.LayoutParams hintlay = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	        		hintlay.setMargins(leftMargin, topMargin, 0, 0);  
	        		hintlay.gravity = Gravity.TOP;
					viewHint.setLayoutParams(hintlay);
	        		
	        		// The bubble shows the stored value, progress plus one, so progress 0 shows 1.
	        		int value = progress + 1;
	        		hintText.setText(new String(""+value));
	        	}
	        }  
	 
	        @Override  
	        public void onStartTrackingTouch(SeekBar arg0)
	        {
	    		Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
	    		viewHint.startAnimation(fadeInAnimation);
				viewHint.setVisibility(View.VISIBLE);
				// Touching a bar counts as a change even if the value ends where it started.
				bChangesMade = true;
	        }
	 
	        @Override  
	        public void onStopTrackingTouch(SeekBar seekBar)
	        {
	        	Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
	    		viewHint.startAnimation(fadeOutAnimation);
				viewHint.setVisibility(View.INVISIBLE);
	        }  
	};
	
	private void setUserInterests()
	{
		// Array slots map to sliders in a fixed order that differs from the layout;
		// updateInterests reads the same slots back, so both must change together. The array needs
		// at least twelve entries.
		int []arrayInterests = user.getInterests();
		
		arrayInterests[0] = seekbarBeauty.getProgress() + 1;
		arrayInterests[1] = seekbarLife.getProgress() + 1;
		arrayInterests[2] = seekbarMusic.getProgress() + 1;
		arrayInterests[3] = seekbarSports.getProgress() + 1;
		arrayInterests[4] = seekbarFood.getProgress() + 1;
		arrayInterests[5] = seekbarFun.getProgress() + 1;
		arrayInterests[6] = seekbarFashion.getProgress() + 1;
		arrayInterests[7] = seekbarMotor.getProgress() + 1;
		arrayInterests[8] = seekbarMoney.getProgress() + 1;
		arrayInterests[9] = seekbarTravel.getProgress() + 1;
		arrayInterests[10] = seekbarEducation.getProgress() + 1;
		arrayInterests[11] = seekbarTechnology.getProgress() + 1;

 		user.setInterests(arrayInterests);
 		// Sends with bRequest false; the screen finishes only when the server answers 200 or 201.
 		getUserInterests(false);
	}
	
	private void updateInterests()
	{
		int []arrayInterests = user.getInterests();
		
		// Inverse of setUserInterests: stored values 1..5 become progress 0..4, so 3 gives the
		// middle position.
		seekbarBeauty.setProgress(arrayInterests[0] - 1);
		seekbarLife.setProgress(arrayInterests[1] - 1);
		seekbarMusic.setProgress(arrayInterests[2] - 1);
		seekbarSports.setProgress(arrayInterests[3] - 1);
		seekbarFood.setProgress(arrayInterests[4] - 1);
		seekbarFun.setProgress(arrayInterests[5] - 1);
		seekbarFashion.setProgress(arrayInterests[6] - 1);
		seekbarMotor.setProgress(arrayInterests[7] - 1);
		seekbarMoney.setProgress(arrayInterests[8] - 1);
		seekbarTravel.setProgress(arrayInterests[9] - 1);
		seekbarEducation.setProgress(arrayInterests[10] - 1);
		seekbarTechnology.setProgress(arrayInterests[11] - 1);
	}
	
	private void getUserInterests(boolean bRequest)
	{
		// The dialog is shown before the thread starts, so it is on screen when the thread's UI
		// callback looks for it; because it can't be cancelled, the user waits for that callback.
		this.downInterestsThread = new DownloadInterestsThread(this, bRequest);

		// Create a new progress dialog while 
		// the interests are requested or sent.
		myProgressDialog = new ProgressDialog(this); 
		myProgressDialog.setTitle("");   		
		myProgressDialog.setMessage(getResources().getString(R.string.app_loading)); 
		myProgressDialog.setCancelable(false);
   		
		if(myProgressDialog != null)
		{	
			myProgressDialog.show();
			this.downInterestsThread.start();
		}
	}
	
	public class DownloadInterestsThread extends Thread
	{
		/**
		 * Stays 500 when the server call throws, which sends the flow on to ParseInterestsThread
		 * and its error path.
		 */
		int httpCode = 500;		// 500 means an internal error and no feedback from the server
		Context _context;
		boolean bRequest;
		
		/**
		 * Constructor.
		 * 
		 * @param context Current context
		 * @param request true to request the interests, false to send them
		 */
		DownloadInterestsThread(Context context, boolean request)
		{
			this._context = context;
			this.bRequest = request;
		}  

		public void run()
		{
			logger.log(Level.INFO, "InterestsActivity.DownloadInterestsThread", "run", "run");
			// The server is contacted only when some network is active. Without one, mobile data
			// that is present, roaming and unavailable is reported as a roaming error; every other
			// case, including a device with no mobile network, becomes the no-internet error.
			if(conManag.getActiveNetworkInfo() != null)
			{
				try
				{
					if(bRequest) // request user interests
						httpCode = actionEx.requestInterests();
					else
						httpCode = actionEx.setInterests(user);
				}
				catch (Exception e) {
					Log.i("Qustodian", "InterestsActivity.DownloadInterestsThread.run(): SessionExpiredException ");
				}
			}
			else
			{
				if(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() &&  !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
					httpCode = Constants.ERROR_ROAMING;	// no data connection and roaming message
		 		else
					httpCode = Constants.ERROR_NO_INTERNET;	// no wi-fi and no data connection
			}
			logger.log(Level.INFO, "InterestsActivity.DownloadInterestsThread", "run", "httpCode="+httpCode);
			
			// Results are handled on the UI thread, since the dialog, finish and navigation must
			// run there.
			runOnUiThread(new Runnable() {
				public void run()
				{
					// A successful send finishes here without parsing: from a YoAd it returns to
					// the caller, otherwise it opens ConfirmActivity first.
					if(!bRequest)
					{
						if((httpCode == 200 || httpCode == 201))
						{
							if(myProgressDialog != null)
							{	myProgressDialog.dismiss();
								myProgressDialog = null;
							}
							
							if(inYoad) {
								FlurryAgent.logEvent("InterestsUpdatedInYoad");
								bChangesMade = false;
								finish(); //go back to yoad
							}
							else {
								startActivity(new Intent(InterestsActivity.this, ConfirmActivity.class));
								finish();
							}
							
						    return;
						}
					}
				
					// Connectivity errors end the flow with a message. Every other outcome,
					// meaning any request result or failed send, goes to ParseInterestsThread with
					// a showing dialog, recreated here if onStop cleared it.
					if((httpCode == Constants.ERROR_ROAMING) || (httpCode == Constants.ERROR_NO_INTERNET))
					{
						if(myProgressDialog != null)
						{	myProgressDialog.dismiss();
							myProgressDialog = null;
						}
						String sMessage = getErrorMessage(httpCode);
						showErrorMessageDialog(_context, sMessage);
					}
					else
					{
	   					try
						{
	   						// Start a parse data thread
	   						parseInterestsThread = new ParseInterestsThread(_context, bRequest, httpCode);

	   						if(myProgressDialog == null)
	   							myProgressDialog = new ProgressDialog(_context);
	   						myProgressDialog.setTitle("");
	   						myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
	   						if(myProgressDialog != null)
	   							myProgressDialog.show();
	   						
	   						parseInterestsThread.start();
	   					}
	   					catch(Exception ex)
	   					{
	   					}
					}
				}
			});			
		}
	}

	// Used to parse the result of the downloading operation
	private class ParseInterestsThread extends Thread {
		Context _context;
		/**
		 * Filled by parseInterests so a failure can show the server's own error text.
		 */
		ServerStatus serverStatus = new ServerStatus();	//current server status
		boolean bRequest;
		int httpCode = 500; // 500 means an internal error and no feedback from the server
		
		ParseInterestsThread(Context context, boolean request, int downloadResult) {
			_context = context;
			bRequest = request;
			httpCode = downloadResult;
		}

		public void run() {
			logger.log(Level.INFO, "InterestsActivity.ParseInterestsThread", "run", "run");
			
			// Reads the last server reply into the shared user and serverStatus off the UI thread;
			// updateInterests later reads user on the UI thread.
			actionEx.parseInterests(user, serverStatus);
			logger.log(Level.INFO, "InterestsActivity.ParseInterestsThread", "run", "httpCode="+httpCode);

			runOnUiThread(new Runnable() {
				public void run()
				{
					if(myProgressDialog != null)
					{	myProgressDialog.dismiss();
						myProgressDialog = null;
					}

					// Codes other than 200 and 201 show the server's error text, or the default
					// text when it is null or empty, and report the code to Flurry.
					if((httpCode != 200) && (httpCode != 201))
					{
						String sErrorDescription = serverStatus.getServerError();
						if(sErrorDescription == null || sErrorDescription.equals(""))
							sErrorDescription = getResources().getString(R.string.error_default);
						showErrorMessageDialog(_context, sErrorDescription);
						FlurryAgent.onError(Integer.toString(httpCode), sErrorDescription, "InterestsActivity::ParseInterestsThread");
					}
					else
					{	
						// A successful request copies the parsed interests into the sliders; a
						// successful send clears the changes flag and closes the screen.
						if (bRequest)	//if this was a request for user interests
							updateInterests();
						else {	//interests were changed
							bChangesMade = false;
							finish();	//go back to the previous screen
						}
					}
				}
			});
		}
	} 
}
