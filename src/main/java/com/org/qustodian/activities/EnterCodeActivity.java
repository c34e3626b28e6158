/*
 * Runs the step where the user types a four-character confirmation code or asks for the code to be
 * sent again. Taps start worker threads that save the current user to the database, call the
 * server through ActionExecute, and post the outcome back to the UI thread, where 200 or 201
 * counts as success. Local network failures are shown at once; other failures start a third thread
 * that parses the server's error before a dialog shows it. The listeners and threads share the
 * user, myProgressDialog and counter fields, and every request shows a progress dialog before its
 * thread starts. The resend button stays disabled for a 30-second countdown, started on creation
 * and again after each successful resend.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.inmobi.analytics.InMobiAnalytics;
import com.org.qustodian.activities.R;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model_db.DBHelper;
import com.melnovio.tracking.api.TMUniversalTracking;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class EnterCodeActivity extends Activity {

	private static LogManager logger = LogManager.getInstance();
	
	private EditText editCode;
	private Button skipButton;
	private Button buttonConfirm;
	private Button buttonResend;
	private String sResendButtonText;
	
	/**
	 * True only when the launching intent carries the extra inYoad equal to "yes". In that case
	 * the skip button is hidden, and a successful confirmation sends funnel analytics and closes
	 * this screen.
	 */
	private boolean inYoad = false;

	/**
	 * Built with this activity at field initialisation and used from both the UI thread and the
	 * worker threads, for database reads and server calls.
	 */
	private ActionExecute actionEx = new ActionExecute(this);
	private ParseErrorThread parseResponseThread;
	private ConfirmUserThread confirmUserThread;
	private ConfirmationCodeThread resendSMSThread;
	/**
	 * The initial empty instance is replaced by the database copy in onCreate and again after each
	 * successful request. The resend listener branches on this object's resend count.
	 */
	private User user = new User();
	/**
	 * Each request creates and shows this dialog before its thread starts, and the thread's UI
	 * callback dismisses it. onStop and the error parser also set the field to null, which the
	 * later null checks rely on.
	 */
	private ProgressDialog myProgressDialog;
	private ConnectivityManager conManag;
	/**
	 * Re-created after each successful resend, so the field always refers to the most recently
	 * started countdown.
	 */
	private ResendSMSCounter counter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 logger.log(Level.INFO, "EnterCodeActivity", "onCreate", "onCreate");
		 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.enter_code);
		
		inYoad = false;
		Bundle bundle = getIntent().getExtras();
		// With no extras at all, inYoad keeps the false value set just above.
		if (bundle!=null)
			if (bundle.getString("inYoad").compareTo("yes") == 0)
				inYoad = true;

		buttonResend = (Button) findViewById(R.id.entercode_resend);
		buttonResend.setOnClickListener(ResendClickListener);
		sResendButtonText = getResources().getString(R.string.code_resend);
		
		buttonConfirm = (Button) findViewById(R.id.entercode_register);
		buttonConfirm.setOnClickListener(ConfirmClickListener);
		editCode = (EditText) findViewById(R.id.entercode_codetext);
		// Asks for the soft keyboard to be visible when the screen opens, so the code can be typed
		// right away.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		skipButton = (Button) findViewById(R.id.skip_step);
		// The touch and focus listeners only recolour the text. The click listener does the
		// navigation.
		skipButton.setOnTouchListener(SkipTouchListener);
		skipButton.setOnFocusChangeListener(SkipFocusListener);
		skipButton.setOnClickListener(SkipClickListener);
		if (inYoad)
			skipButton.setVisibility(View.INVISIBLE);
		
		conManag = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);		
		// Reads the stored user so the resend count and phone number are available before any tap.
		user = actionEx.GetUserFromDB();
		
		// Starts with 30000 ms at 1000 ms ticks, so the resend button is disabled for the first 30
		// seconds and its label counts down once per second.
		counter = new ResendSMSCounter(30000, 1000);
		counter.start();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		 
        // Start the Local Flurry Session (Context, Application ID)
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onResume() 
	{
		 logger.log(Level.INFO, "EnterCodeActivity", "onResume", "begin");
		// ********** FLURRY ********
		// Track Page Views/Layouts:
		FlurryAgent.logEvent("EnterCodeActivityResume");
		// **************************
		
		//Mark the app as in the foreground in the preferences
		SharedPreferences appPreferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
        Editor editor = appPreferences.edit();
        // Set to false here and back to true in onPause, so the preference follows whether this
        // screen is in the foreground. A failed commit is only logged, and the lifecycle call
        // still goes ahead.
        editor.putBoolean("isAppInBackground", false);
        try
        {
            editor.commit();
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "EnterCodeActivity", "onResume", "Error save preferences." + ex.getMessage());
        }
		
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		 logger.log(Level.INFO, "EnterCodeActivity", "onPause", "begin");
		
		//Mark the app as in the background in the preferences
		SharedPreferences appPreferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
        Editor editor = appPreferences.edit();
        editor.putBoolean("isAppInBackground", true);
        try
        {
            editor.commit();
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "EnterCodeActivity", "onPause", "Error save preferences." + ex.getMessage());
        }
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		 logger.log(Level.INFO, "EnterCodeActivity", "onStop", "onStop");
			
		// Dismisses any progress dialog still showing when the screen leaves view, and nulls it so
		// the error-parsing path treats it as absent.
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
		
		// ********** FLURRY ********
		// Stops the Local Flurry Session
		FlurryAgent.onEndSession(this);
		// **************************
	}

	/**
	 * Opens the main tab screen and finishes this one, so Back does not return to code entry.
	 */
	View.OnClickListener SkipClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent myIntent = new Intent(EnterCodeActivity.this,
					MainTabActivity.class);
			startActivity(myIntent);
			EnterCodeActivity.this.finish();
		}
	};
	
	View.OnTouchListener SkipTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				skipButton.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				skipButton.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
			}
			// Returning false leaves the event unconsumed, so the click listener still receives
			// the tap after the colour change.
			return false;
		}
	};

	View.OnFocusChangeListener SkipFocusListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus == true) {
				skipButton.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);
			} else {
				skipButton.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
			}
		}
	};

	View.OnClickListener ConfirmClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String sCode = editCode.getText().toString();
			// Only the length is checked. Any four characters pass and go to the server, while
			// three or five characters get the four-digits message without a request.
			if (sCode.length() != 4) {
				showErrorMessageDialog(v.getRootView().getContext(), 
						getResources().getString(R.string.code_four_digits));
			} else {
				confirmUserWithCode();
			}
		}
	};

	View.OnClickListener ResendClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The count selects the step. At 0 the code is resent at once. At 1 a dialog offers to
			// resend or to postpone into the main screen. Above 1 the user is offered a mail to
			// support instead. A negative count matches no branch, so the tap does nothing.
			if (user.getResendSMSCount() == 0) {
				resendSMS();
			}
			else if (user.getResendSMSCount() == 1) {
				new AlertDialog.Builder(v.getRootView().getContext())
				.setTitle(getResources().getString(R.string.resend_title_1))
				.setMessage(getResources().getString(R.string.resend_text_1))
				.setPositiveButton(getResources().getString(R.string.code_resend),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								resendSMS();
							}
						})
				.setNegativeButton(getResources().getString(R.string.resend_postpone),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Intent myIntent = new Intent(EnterCodeActivity.this, MainTabActivity.class);
								startActivity(myIntent);
								EnterCodeActivity.this.finish();
							}
						}
				).show();
			}
			else if (user.getResendSMSCount() > 1) {
				// The support address is chosen by whether the user's country value is 0.
				String code = user.getCountry() == 0 ? "support@helpdesk.example" : "ayuda@helpdesk.example";
				final String supportEmail = code;
				AlertDialog alert = new AlertDialog.Builder(v.getRootView().getContext()).create();
				alert.setTitle(getResources().getString(R.string.resend_title_2));
				alert.setMessage(getResources().getString(R.string.resend_text_2));
				alert.setButton(AlertDialog.BUTTON_POSITIVE,
						getResources().getString(R.string.error_notify),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Resets only the in-memory count, so the next tap on resend sends
								// the code directly again.
								user.setResendSMSCount(0);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// The subject carries the user id and phone number so support can
								// match the report to an account.
								String subject = getResources().getString(R.string.notify_err_subject) + " (uid " + user.getId() + ", " + user.getPhoneNumber() + ")";
								Uri uri = Uri.parse("mailto:?subject=" + subject + "&body=" + getResources().getString(R.string.send_email_no_sms) + "&to=" + supportEmail);
								intent.setData(uri);								
								// The chooser lets the user pick which mail app handles the mailto
								// link with the prefilled subject, body and recipient.
								startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email)));
								logger.log(Level.INFO, "EnterCodeActivity", "ResendClickListener", "Mail sent to support: " + subject);
							}
						});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE,
						getResources().getString(R.string.resend_postpone),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Intent myIntent = new Intent(EnterCodeActivity.this, MainTabActivity.class);
								startActivity(myIntent);
								EnterCodeActivity.this.finish();
							}
						});
				alert.show();
			}
		}
	};

	public void showErrorMessageDialog(Context context, String sMessage) {
		// Any exception while building or showing the dialog is swallowed, so in that case the
		// message is silently not shown.
		try {
			new AlertDialog.Builder(context)
					.setTitle(getResources().getString(R.string.error_title))
					.setMessage(sMessage).setNeutralButton(
							getResources().getString(R.string.error_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} catch (Exception ex) {
		}
	}

	/**
	 * Maps the two locally detected network codes to their own messages. Every other code,
	 * including server HTTP codes, gets the default error text.
	 */
	private String getErrorMessage(int errorCode) {
		
		String sMessage;
		
		switch (errorCode)
		{
		case Constants.ERROR_NO_INTERNET:
			sMessage = getResources().getString(R.string.error_no_internet);
			break;
		case Constants.ERROR_ROAMING:
			sMessage = getResources().getString(R.string.error_roaming);
			break;
		default:
			sMessage = getResources().getString(R.string.error_default);
			break;
		}		
		return sMessage;
	}

	// ==================================================================
	// ======================= Threads BEGIN ============================
	// ==================================================================
	private void confirmUserWithCode() {
		// The thread is created before the dialog is shown and started only after it, so the
		// progress dialog is up before any result can arrive to dismiss it.
		confirmUserThread = new ConfirmUserThread(this);
		
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setTitle("");
		myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
		myProgressDialog.setCancelable(false);
		myProgressDialog.show();
		
		confirmUserThread.start();
	}

	private void resendSMS() {
		resendSMSThread = new ConfirmationCodeThread(this);
		
		// A leftover dialog is dismissed first, so that creating a new one leaves no earlier
		// dialog on screen.
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
		
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setTitle("");
		myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
		myProgressDialog.setCancelable(false);
		myProgressDialog.show();
		
		resendSMSThread.start();
		
		// ********** FLURRY ********
		//Track Metodologia Test:
		FlurryAgent.logEvent("ResendSMS");
		// **************************
	}

	/**
	 * The constructor disables the resend button and gives it the pressed grey background.
	 * onFinish restores the plain label, enables the button and puts back the selector background.
	 */
	public class ResendSMSCounter extends CountDownTimer {
	    public ResendSMSCounter(long millisInFuture, long countDownInterval) {
	        super(millisInFuture, countDownInterval);
	        buttonResend.setEnabled(false);
	        buttonResend.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_grey_pressed));
	    }
	    public void onFinish() {
			buttonResend.setText(sResendButtonText);
	        buttonResend.setEnabled(true);
	        buttonResend.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_grey_selector));
	    }
	    public void onTick(long millisUntilFinished) {
	        // With 29000 ms left the label reads the resend text, a newline, then "(00 : 29)".
	        buttonResend.setText(sResendButtonText + '\n' + formatTime(millisUntilFinished));
	    }
	}

	/**
	 * Worked example: 65000 ms gives 65 s, so min is 1 and sec is 5, and the result is "(01 :
	 * 05)". Because of min % 60, whole hours are dropped, so 3665000 ms also gives "(01 : 05)".
	 */
	public String formatTime(long millis)
	{
	    // convert to seconds
	    long seconds = millis / 1000;

	    // format
	    long min = seconds / 60;
	    long sec = seconds % 60;

	    min = min % 60;
	    sec = sec % 60;

	    String Str_sec = String.valueOf(sec);
	    String Str_min = String.valueOf(min);

	    // Pads single digits with a zero, so 9 seconds shows as "09".
	    if (sec < 10) Str_sec = "0" + sec;
	    if (min < 10) Str_min = "0" + min;

	    return "(" + Str_min + " : " + Str_sec + ")";
	}
	// ==================================================================
	// ======================= Threads END ==============================
	// ==================================================================

	// ==================================================================
	// ===================== Runnable BEGIN =============================
	// ==================================================================

	private class ConfirmUserThread extends Thread {

		Context _context;
		/**
		 * Starts at 500, so if the server call throws, the code stays 500 and the UI step takes
		 * the server-error path.
		 */
		int httpCode = 500;

		ConfirmUserThread(Context c) {
			_context = c;
		}

		public void run() {
			// A request is attempted only when some network is active. Otherwise no request is
			// made and a local code is chosen.
			if (conManag.getActiveNetworkInfo()!=null)
			{
				try {
					DBHelper db = new DBHelper(_context);
					// The current user is written to the database before the request is sent.
					db.updateUser(user);
					db.closeDB();
					// Sends the typed code as it is in the field when this worker runs.
					httpCode = actionEx.confirmUser(editCode.getText().toString());
				} catch (Exception e) {
					Log.i("Qustodian",
							"EnterCodeActivity.ConfirmUserThread.run(): SessionExpiredException");
				}
			}
			else
			{
				// 7 = roaming, 8 = no internet connection
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
					httpCode = Constants.ERROR_ROAMING;
				else
					httpCode = Constants.ERROR_NO_INTERNET;
			}

			// Views and dialogs may only be touched on the UI thread, so the result is handled
			// there.
			runOnUiThread(new Runnable() {
				public void run() {
					logger.log(Level.INFO, "EnterCodeActivity.ConfirmUserThread.runOnUiThread", "run", "httpCode="+httpCode);
					// Taken down on every outcome; the server-error branch shows it again while parsing.
					if (myProgressDialog != null)
						myProgressDialog.dismiss();
					// Both 200 and 201 count as success. Any other value goes to the error branch
					// below.
					if (httpCode == HttpURLConnection.HTTP_OK || httpCode == HttpURLConnection.HTTP_CREATED) {
						user = actionEx.GetUserFromDB();							
						// Marks the stored user as no longer anonymous once the server has
						// accepted the code.
						user.setAnonymous(0);
						DBHelper db = new DBHelper(_context);
						db.updateUser(user);
						db.closeDB();
						// Outside the inYoad flow a successful confirmation neither navigates nor
						// closes, so the screen stays open.
						if (inYoad)
						{
							// ********** FLURRY ********
							// Track Metodologia Test funnel
							FlurryAgent.logEvent("ConfirmationDone");
							// **************************
							//Analytic funnel
							TMUniversalTracking tracker = TMUniversalTracking.getTracker();
							// The tracker is initialised lazily with this context the first time
							// it is needed.
							if (!tracker.isInitialised())
								tracker.initialise(_context);
			                tracker.trackActionAlways("Confirmation", 0, "Done");
			                
							//*****************************
							//Inmobi funnel
							String userId = user.getId();
							Map<String,String> map = new HashMap<String,String>();
							map.put("UserId",userId);
				
							// The InMobi session is opened and closed around the calls, so the tag
							// and the goal are sent as one manual session.
							InMobiAnalytics.startSessionManually();
							InMobiAnalytics.tagEvent("ConfirmationDone",map);
							InMobiAnalytics.reportCustomGoal("ConfirmationDone");
							InMobiAnalytics.endSessionManually();
							EnterCodeActivity.this.finish();
						}
					}
					else
					{
						// Locally detected network codes get a fixed message straight away. Any
						// HTTP error code instead starts a thread that fetches the server's error
						// description.
						if (httpCode == Constants.ERROR_ROAMING || httpCode == Constants.ERROR_NO_INTERNET)
							showErrorMessageDialog(_context,getErrorMessage(httpCode));
						else
						{
							logger.log(Level.INFO, "EnterCodeActivity.ConfirmUserThread.runOnUiThread", "run", "parsing error response...");									
							
							try {
								parseResponseThread = new ParseErrorThread(_context,httpCode);
								
								if (myProgressDialog == null)
									myProgressDialog = new ProgressDialog(_context.getApplicationContext());
								else
								{
									myProgressDialog.setTitle("");
									myProgressDialog.setMessage(getResources().getString(R.string.app_loading));	
									myProgressDialog.show();
								}
								parseResponseThread.start();											
							}
					        catch (Exception ex)
					        {
					        	
					        }
						}
					}
				}
			});
		}
	}

	/**
	 * Asks the server to send a new code by SMS to the user's phone number, following the same
	 * network check and result handling as code confirmation.
	 */
	private class ConfirmationCodeThread extends Thread {

		Context _context;
		int httpCode = 500;

		ConfirmationCodeThread(Context c) {
			_context = c;
		}

		public void run() {
			if (conManag.getActiveNetworkInfo()!=null)
			{
				try {
					DBHelper db = new DBHelper(_context);
					db.updateUser(user);
					db.closeDB();
					httpCode = actionEx.confirmationCode(user.getPhoneNumber());
				} catch (Exception e) {
					Log.i("Qustodian",
							"ConfirmActivity.ConnectThread.run(): SessionExpiredException");
				}
			}
			else
			{
				// 7 = roaming, 8 = no internet connection
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
					httpCode = Constants.ERROR_ROAMING;
				else
					httpCode = Constants.ERROR_NO_INTERNET;
			}

			runOnUiThread(new Runnable() {
				public void run() {
					logger.log(Level.INFO, "EnterCodeActivity.ConfirmationCodeThread.runOnUiThread", "run", "httpCode="+httpCode);
					// Taken down on every outcome; the server-error branch shows it again while parsing.
					if (myProgressDialog != null)
						myProgressDialog.dismiss();
					if (httpCode == HttpURLConnection.HTTP_OK || httpCode == HttpURLConnection.HTTP_CREATED) {            
						try {
							new AlertDialog.Builder(_context)
							.setTitle(getResources().getString(R.string.code_resend))
							.setMessage(getResources().getString(R.string.sms_sent))
							.setNeutralButton(getResources().getString(R.string.alert_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}
							).show();
						} catch (Exception ex) {
						}						
						// The user is reloaded from the database, which holds no resend count, so
						// the count this screen's user holds is kept across the reload. For
						// example, 1 becomes 2, and the next tap on resend opens the support dialog.
						final int count = user.getResendSMSCount(); 
						user = actionEx.GetUserFromDB();
						user.setResendSMSCount(count+1);
						DBHelper db = new DBHelper(_context);
						db.updateUser(user);
						db.closeDB();
						// A new countdown disables the resend button for another 30 seconds after
						// each successful send.
						counter = new ResendSMSCounter(30000, 1000);
						counter.start();
					}
					else
					{
						if (httpCode == Constants.ERROR_ROAMING || httpCode == Constants.ERROR_NO_INTERNET)
							showErrorMessageDialog(_context,getErrorMessage(httpCode));
						else
						{
							logger.log(Level.INFO, "EnterCodeActivity.ConfirmationCodeThread.runOnUiThread", "run", "parsing error response...");									
							
							try {
								parseResponseThread = new ParseErrorThread(_context,httpCode);
								if (myProgressDialog == null)
									myProgressDialog = new ProgressDialog(_context);
								else
								{
									myProgressDialog.setTitle("");
									myProgressDialog.setMessage(getResources().getString(R.string.app_loading));	
									myProgressDialog.show();
								}
								parseResponseThread.start();											
							}
					        catch (Exception ex)
					        {
					        	
					        }
						}
					}
				}
			});
		}
	}

    /**
     * Runs actionEx.parseError off the UI thread to fill a ServerStatus. It then shows that
     * status's error text, or the default text when none is given, and reports the HTTP code to
     * Flurry.
     */
    private class ParseErrorThread extends Thread 
    {
        ServerStatus status = new ServerStatus();
        /**
         * Kept only so the failing HTTP code can be reported with the error event.
         */
        int errorCode;
        
        ParseErrorThread(Context c, int httpCode) {
			_context = c;
			errorCode = httpCode;
		}

		Context _context;
        
        public void run()
        {
        	logger.log(Level.INFO, "EnterCodeActivity.ParseErrorThread", "run", "run");	
        	
        	actionEx.parseError(status);
        	
        	logger.log(Level.INFO, "EnterCodeActivity.ParseErrorThread", "run", "ErrorId="+status.getServerStatus());	
        	
        	runOnUiThread(new Runnable() 
        	{
    			public void run() 
    			{
    		        // Dismisses the dialog re-shown by the calling thread's error branch and
    		        // clears the field, so later requests start without one.
    		        if (myProgressDialog != null)
    		        {
    		        	myProgressDialog.dismiss();
    		        	myProgressDialog = null;
    		        }
    		        
    		        String sErrorDescription = status.getServerError();
    		        // An error description that is null or empty falls back to the generic error
    		        // message, so the dialog never shows blank text.
    		        if (sErrorDescription==null || sErrorDescription.equals(""))
    		        	sErrorDescription =  getResources().getString(R.string.error_default);
    		        showErrorMessageDialog(_context, sErrorDescription);
					
					// ********** FLURRY ********
					// Track Errors:
					FlurryAgent.onError(Integer.toString(errorCode), sErrorDescription, "EnterCodeActivity::ParseErrorThread");
					// **************************
    			}
        	});
        }
    }	
	// ==================================================================
	// ===================== Runnable END ===============================
	// ==================================================================	
}
