/*
 * Screen where a user enters a phone number and password to request a confirmation code, or skips
 * that step and activates the account directly. Each action shows a non-cancelable progress dialog
 * and starts a worker thread. The thread checks connectivity, calls the server through
 * ActionExecute, and posts the result back with runOnUiThread. On success the user moves to the
 * code-entry screen or the main tabs. Roaming and no-network codes show a local message, and any
 * other code starts a ParseErrorThread that fetches the server's error text. The "inYoad" extra
 * hides the skip button, lets Back work and is passed on to the next screen.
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
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.utils.Utils;
import com.org.qustodian.model_db.DBHelper;
import com.melnovio.tracking.api.TMUniversalTracking;

import java.util.logging.Level;

public class ConfirmActivity extends Activity {
	private static LogManager logger = LogManager.getInstance();
	private ParseErrorThread parseResponseThread;
	private ConfirmationCodeThread confirmThread;
	private ActivateUserThread activateThread;
	/**
	 * Shared by confirm(), activate() and every UI-thread callback; each one dismisses it and sets
	 * it to null before going on, and so does onStop, so later code must null-check it.
	 */
	private ProgressDialog myProgressDialog;
	private EditText editPassword;
	private EditText editPhone;
	private Button confirmButton;
	private Button skipButton;
	private Button legalButton;
	private ToggleButton toggle;
	private ConnectivityManager conManag;
	/**
	 * True only when the launching intent carries the extra "inYoad" equal to "yes"; it decides
	 * whether Skip is shown, whether Back is consumed, and whether the flag is forwarded to
	 * EnterCodeActivity.
	 */
	private boolean inYoad = false;
	/**
	 * Bound to this activity; its methods are called both from worker threads and from the UI
	 * thread.
	 */
	private ActionExecute actionEx = new ActionExecute(this);
	/**
	 * Replaced in onCreate by the copy stored in the local database; its country picks the phone
	 * placeholder and drives phone validation and normalisation.
	 */
	private User user = new User();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO,"ConfirmActivity","onCreate","onCreate");
		
		//Turn off screen rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm);
        inYoad = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null){
        	if ("yes".equals(extras.getString("inYoad")))
        		inYoad = true;
        }
        toggle = (ToggleButton) findViewById(R.id.register_toggle);
        // A checked toggle masks the password and an unchecked one shows plain text; both branches
        // move the cursor to the end after the input type changes. The listener reads
        // editPassword, which is assigned a few lines below; this works because clicks only arrive
        // after onCreate returns.
        toggle.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {

             	 if (toggle.isChecked()) {

	          		editPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	          		editPassword.setSelection(editPassword.getText().length()); 
	          		
	         	 } 
	          	 else {
	         		editPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_NORMAL);
	         		editPassword.setSelection(editPassword.getText().length()); 
	         	 }                     
              }
         });
         // Starts checked, so the toggle agrees with the masked input type set on the next lines.
         toggle.setChecked(true);		
        editPassword = (EditText)findViewById(R.id.register_password);
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editPhone = (EditText)findViewById(R.id.register_phone);
        editPhone.setOnTouchListener(PhoneTouchListener);
        skipButton = (Button)findViewById(R.id.confirm_skip_step);
        skipButton.setOnTouchListener(SkipTouchListener);
        skipButton.setOnFocusChangeListener(SkipFocusListener);
        skipButton.setOnClickListener(SkipClickListener);
        // INVISIBLE rather than GONE, so the layout keeps the button's space.
        if (inYoad) {
        		skipButton.setVisibility(View.INVISIBLE);
        }
        confirmButton = (Button)findViewById(R.id.ok_confirm);
        confirmButton.setOnClickListener(ConfirmClickListener);
        // Country 1 gets the shorter placeholder and any other value the longer one; the same two
        // strings are compared in ConfirmClickListener and PhoneTouchListener, so all three places
        // must change together.
        user = actionEx.GetUserFromDB();
        if (user.getCountry() == 1)
            editPhone.setText("6XXXXXXXX");
        else
        		editPhone.setText("07XXXXXXXXX");
        legalButton = (Button)findViewById(R.id.confirm_textbottom2);
        legalButton.setOnClickListener( new View.OnClickListener(){
        	public void onClick(View v) {
        		Bundle b = new Bundle();
                b.putString("intent_browser_type", "legal_conditions");
	            startActivity(new Intent(ConfirmActivity.this, OtherBrowserActivity.class).putExtras(b));
       		 }
        	});
        legalButton.setText(Html.fromHtml(getString(R.string.register_acept_tc2))); 
        // Kept for the worker threads, which check the active network before any server call.
        conManag = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
    }
	
	@Override 
	 public boolean onKeyDown(int keyCode, KeyEvent event){
		// Outside the inYoad flow, Back is consumed by returning true, so the user cannot leave
		// this step that way; in the inYoad flow the key gets default handling.
		if (!inYoad) {
			if ((keyCode == KeyEvent.KEYCODE_BACK))  {
		  		return true;
		  	}
		 }
		return super.onKeyDown(keyCode, event);
	  }
	
	@Override 
	 public void onStart(){
		  super.onStart();
	      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	  }	 
	
	@Override
    protected void onResume() {
        logger.log(Level.INFO,"RegisterActivity","onResume","onResume");
        FlurryAgent.logEvent("ConfirmActivityResume");
        // Marks the app as in the foreground; onPause writes true to the same key. Mode 0 is a
        // private file, and commit writes synchronously, with any exception only logged.
        SharedPreferences preferences = getSharedPreferences("Qustodian", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isAppInBackground", false);
        try {editor.commit();}
        catch (Exception ex) {logger.log(Level.SEVERE,"RegisterActivity","onResume","Error save preferences."+ex.getMessage());}
        super.onResume();
    }
	
	@Override
	protected void onPause()
	{
	    logger.log(Level.INFO,"RegisterActivity","onPause","onPause");
	    SharedPreferences preferences = getSharedPreferences("Qustodian", 0);
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putBoolean("isAppInBackground", true);
	    try {editor.commit();}
        catch (Exception ex) {logger.log(Level.INFO,"ConfirmActivity","onPause","Error save preferences."+ex.getMessage());}
	    super.onPause();
	}
	
	@Override
	protected void onStop(){
	   super.onStop();
	   logger.log(Level.INFO,"ConfirmActivity","onStop","onStop");
	   // Dismisses a dialog that is still showing when the activity stops; a thread callback
	   // arriving later finds it null and skips the dismiss.
	   if (myProgressDialog != null) {
        	myProgressDialog.dismiss();
        	myProgressDialog = null;
       }
	   FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Shows a titled dialog with one button that closes it. Any exception thrown while building or
	 * showing it is ignored, so no message appears in that case.
	 */
	public void showErrorMessageDialog(Context context, String sMessage)
	{
		try {
		new AlertDialog.Builder(context)
	          .setTitle(getResources().getString(R.string.error_title))
	          .setMessage(sMessage)
	          .setNeutralButton(getResources().getString(R.string.error_button), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
	          		}
	          	}).show();
		} catch (Exception e) {}
	}
	
	/**
	 * Only ERROR_ROAMING and ERROR_NO_INTERNET get their own text; any other value, including
	 * server HTTP codes, falls to the default message.
	 */
	private String getErrorMessage(int status){
      	String str = "";
      	switch (status) {
				case Constants.ERROR_ROAMING:
					str = getResources().getString(R.string.error_roaming);
					break;
				case Constants.ERROR_NO_INTERNET:
					str = getResources().getString(R.string.error_no_internet);
					break;
				default: 
					str = getResources().getString(R.string.error_default);
					break;
      		}
      	return str;
      }
	
	/**
	 * Checks run in order and the first failure shows its message and stops: empty phone or
	 * password, the untouched placeholder, Utils.isPhoneValid for the user's country, then
	 * Utils.isPasswordValid. Only when all pass is the keyboard hidden and a yes/no dialog shown
	 * with the number; Yes calls confirm().
	 */
	OnClickListener ConfirmClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {			
			String sPhone = editPhone.getText().toString();
			String sPassword = editPassword.getText().toString();
			if (sPhone.equals("") || sPassword.equals(""))
		    {
		    	showErrorMessageDialog(v.getRootView().getContext(), getResources().getString(R.string.error_login_empty));
		    }
			else { if (sPhone.equals("6XXXXXXXX") ||  (sPhone.equals("07XXXXXXXXX")))
				    {
						showErrorMessageDialog(v.getRootView().getContext(), getResources().getString(R.string.confirm_number_missing));
				    }
				else {
					if (!Utils.isPhoneValid(sPhone, user.getCountry())){
			    		showErrorMessageDialog(v.getRootView().getContext(), getResources().getString(R.string.error_incorrect_number));
			    	}
			    	else {
			    		if (!Utils.isPasswordValid(sPassword)) {
			    			showErrorMessageDialog(v.getRootView().getContext(), getResources().getString(R.string.confirm_password_too_short));
			    		}
			    		else {
			    			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
							// getCurrentFocus returns null when no view has focus, and calling
							// getWindowToken on it would throw.
							if (getCurrentFocus() != null) {
								inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmActivity.this)
				 				.setTitle(getResources().getString(R.string.confirm_warn_title))
				 				.setMessage(getResources().getString(R.string.confirm_warn_text)+" "+sPhone)
				 				.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
				 					public void onClick(DialogInterface dialog, int id) {
				 						confirm();
				 			 		}})
								.setNegativeButton(getResources().getString(R.string.app_no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
					 				}});
							AlertDialog alert = builder.create();
							alert.show();
			    		}
			    	}
				}
	    	}
		}
	};
	
	/**
	 * The dialog is shown before the thread starts, and it is not cancelable, so the user waits
	 * until the thread's UI callback dismisses it.
	 */
	private void confirm() {
		confirmThread = new ConfirmationCodeThread(ConfirmActivity.this);
		myProgressDialog = new ProgressDialog(ConfirmActivity.this);
		myProgressDialog.setTitle("");
	   	myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
    	myProgressDialog.setCancelable(false);
    	if (null != myProgressDialog){
    		myProgressDialog.show();
    		confirmThread.start();
    	}
	}
	
	private class ConfirmationCodeThread extends Thread{
		/**
		 * Starts at 500, so if the server call throws, the value stays 500 and the result goes
		 * down the parse-error path.
		 */
		int httpCode = 500;
		
		Context _context;

		ConfirmationCodeThread(Context c) { 
             _context = c; 
		} 
		@Override 
		public void run() { 
			// With no active network there is no server call: the code is ERROR_ROAMING only when
			// mobile info exists, is roaming and is not available, and ERROR_NO_INTERNET
			// otherwise.
			NetworkInfo aNet = conManag.getActiveNetworkInfo();
			if (aNet != null)
			{
				try {
	        			// The typed number is normalised for the user's country before it is sent;
	        			// the raw typed text is what gets saved to the database on success.
	        			String sPhoneValid = Utils.getPhoneValid(editPhone.getText().toString(), user.getCountry());
	        			httpCode=actionEx.confirmationCode(sPhoneValid);
	        		} catch (Exception e) {Log.i("Qustodian", "ConfirmActivity.confirmThread.run(): SessionExpiredException");}
				 
			} else {
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
					httpCode = Constants.ERROR_ROAMING;
				else
					httpCode = Constants.ERROR_NO_INTERNET;        			
			}
			// Dialogs, views and activity changes must run on the main thread; this runnable reads
			// the httpCode the worker just wrote.
			runOnUiThread(new Runnable(){
				public void run(){
				    logger.log(Level.INFO,"LoginActivity.confirmThread.runOnUiThread", "run","httpCode=" + httpCode);
			    		if (myProgressDialog != null) {
			        	myProgressDialog.dismiss();
			        	myProgressDialog = null;
			    		}
			    		// 200 and 201 both count as success: the user is reloaded from the
			    		// database, given the typed phone and password, and written back. The
			    		// activity then finishes, so Back from the next screen does not return
			    		// here.
			    		if ((httpCode == 200) || (httpCode == 201))
			    		{
			    			user = actionEx.GetUserFromDB();
			    			user.setPhoneNumber(editPhone.getText().toString());
			    			user.setPassword(editPassword.getText().toString());
			    			DBHelper dbHelper=new DBHelper(_context);
            					dbHelper.updateUser(user);
            					dbHelper.closeDB();
            					Intent i = new Intent(ConfirmActivity.this, EnterCodeActivity.class);
            					if (inYoad) {
            						i.putExtra("inYoad","yes");
            						startActivity(i);
            						finish();
            					}
            					else {
            						startActivity(i);
            						finish();
            					}
			    		} else {
			    			// These are the two local codes set above when there is no network, so
			    			// no server error text exists to fetch.
			    			if ((httpCode == Constants.ERROR_ROAMING) || (httpCode == Constants.ERROR_NO_INTERNET)) {
			    				showErrorMessageDialog(_context, getErrorMessage(httpCode));
			    			} else {
			    				logger.log(Level.INFO,"LoginActivity.confirmThread.runOnUiThread", "run","parsing error response...");
			    				try{
			    					// Any other code means the server reported a failure; a second
			    					// progress dialog covers the ParseErrorThread fetch, and any
			    					// exception while starting it is ignored, leaving no message
			    					// shown.
			    					parseResponseThread = new ParseErrorThread(_context, httpCode);
			    					// The dialog was set to null a few lines above, so a new one
			    					// is always created here, using the thread's context, which is
			    					// this activity.
			    					if (myProgressDialog == null) {
			    			    			myProgressDialog = new ProgressDialog(_context);
			    			    		}
			    					myProgressDialog.setTitle("");
			    					myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
			    			    		if (null != myProgressDialog){
			    			    			myProgressDialog.show();
			    			    		}			    					
			    			    		parseResponseThread.start();			    					
								} catch (Exception e) {}
			    			}
			    		}
				}
			});
		}		
	}
	
	OnClickListener SkipClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			activate();
		}
	};
	
	/**
	 * Same sequence as confirm(): a non-cancelable dialog is shown first, then the activation
	 * thread starts.
	 */
	private void activate() {
		activateThread = new ActivateUserThread(ConfirmActivity.this);
		myProgressDialog = new ProgressDialog(ConfirmActivity.this);
		myProgressDialog.setTitle("");
	   	myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
    	myProgressDialog.setCancelable(false);
    	if (null != myProgressDialog){
    		myProgressDialog.show();
    		activateThread.start();
    	}
	}
	
	/**
	 * Mirrors ConfirmationCodeThread, with the same 500 default and network checks, but calls
	 * activateUser, which takes no input from the form.
	 */
	private class ActivateUserThread extends Thread{
		int httpCode = 500;
		
		Context _context;

		ActivateUserThread(Context c) { 
             _context = c; 
		} 
		@Override 
		public void run() { 
			NetworkInfo aNet = conManag.getActiveNetworkInfo();
			if (aNet != null)
			{
				try {httpCode=actionEx.activateUser();} 
				catch (Exception e) {Log.i("Qustodian", "ConfirmActivity.activateThread.run(): SessionExpiredException");}
			} else {
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
					httpCode = Constants.ERROR_ROAMING;
				else
					httpCode = Constants.ERROR_NO_INTERNET;        			
			}
			runOnUiThread(new Runnable(){
				public void run(){
				    logger.log(Level.INFO,"LoginActivity.activateThread.runOnUiThread", "run","httpCode=" + httpCode);
			    		if (myProgressDialog != null) {
			        	myProgressDialog.dismiss();
			        	myProgressDialog = null;
			    		}
			    		// On 200 or 201 the Flurry event is logged, and the tracker is initialised
			    		// only if it is not yet. The registration action is then tracked,
			    		// MainTabActivity opens with fromRegistration set to "yes", and this
			    		// activity finishes.
			    		if ((httpCode == 200) || (httpCode == 201))
			    		{
			    			FlurryAgent.logEvent("RegistrationDone");
						TMUniversalTracking tracker = TMUniversalTracking.getTracker();
						if (!tracker.isInitialised())
							tracker.initialise(_context);
						tracker.trackActionAlways("Registration",0L,"Done");
			    			logger.log(Level.INFO,"ConfirmActivity","onCreate","TMUniversalTracking: registation done action tracked");
            					Intent intent = new Intent(ConfirmActivity.this, MainTabActivity.class);
            					intent.putExtra("fromRegistration", "yes");
	            			startActivity(intent);
	            			finish();
			    		} else {
			    			if ((httpCode == Constants.ERROR_ROAMING) || (httpCode == Constants.ERROR_NO_INTERNET)) {
			    				showErrorMessageDialog(_context, getErrorMessage(httpCode));
			    			} else {
			    				logger.log(Level.INFO,"LoginActivity.activateThread.runOnUiThread", "run","parsing error response...");
			    				try{
			    					parseResponseThread = new ParseErrorThread(_context, httpCode);
			    					if (myProgressDialog == null) {
			    			    			myProgressDialog = new ProgressDialog(_context);
			    			    		}
			    					myProgressDialog.setTitle("");
			    					myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
			    			    		if (null != myProgressDialog){
			    			    			myProgressDialog.show();
			    			    		}			    					
			    			    		parseResponseThread.start();			    					
								} catch (Exception e) {}
			    			}
			    		}
				}
			});
		}		
	}
	
	/**
	 * Runs parseError off the main thread to fill status, then, on the UI thread, shows the
	 * server's error text. A null or empty text is replaced by the default message. The original
	 * HTTP code and the shown text are also reported to Flurry.
	 */
	private class ParseErrorThread extends Thread{
		int errorCode;
 	 	/**
 	 	 * Filled on the worker thread by actionEx.parseError and read afterwards in the UI
 	 	 * runnable.
 	 	 */
 	 	ServerStatus status = new ServerStatus();
 	 	Context context;
 	 	ParseErrorThread (Context c, int httpCode) {
 	 		context = c;
 	 		errorCode = httpCode;
 	 	}
 	 	
		@Override 
		public void run() { 	
			logger.log(Level.INFO, "UserDataActivity.ParseErrorThread", "run", "run");
			actionEx.parseError(status);
			logger.log(Level.INFO, "UserDataActivity.ParseErrorThread", "run", "ErrorId="+status.getServerStatus());	
			runOnUiThread(new Runnable() {
             	@Override 
             	public void run(){
             		if (myProgressDialog != null) {
             			myProgressDialog.dismiss();
             			myProgressDialog = null;
             		}
             		String sErrorDescription = status.getServerError();
             		if (sErrorDescription == null || sErrorDescription.equals("")){
             			sErrorDescription = getResources().getString(R.string.error_default);
             		}
             		showErrorMessageDialog(context, sErrorDescription);
             		FlurryAgent.onError(Integer.toString(errorCode), sErrorDescription, "ConfirmActivity"+"::"+"ParseErrorThread"); 	
             	}
             });
		}
	}

	/**
	 * Changes the Skip text colour on press and on release. Returning false leaves the event
	 * unconsumed, so the click listener still fires.
	 */
	OnTouchListener SkipTouchListener = new OnTouchListener() {
	    public boolean onTouch(View view, MotionEvent event) {
	    	  if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    		  skipButton.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);
	    	    }
	    	    if(event.getAction() == MotionEvent.ACTION_UP){
	    	    	  skipButton.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
	    	    }
	    	    return false;
	    }
    };
    
    /**
     * Keeps the Skip text colour matched to focus, for keyboard or trackpad navigation where no
     * touch happens.
     */
    OnFocusChangeListener SkipFocusListener = new OnFocusChangeListener() {
	    public void onFocusChange(View view, boolean hasFocus) {
	    	  if (hasFocus) {
	    		  skipButton.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);
	    	    } else {
		    		  skipButton.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
	    	    }
	    }
    };
    
    /**
     * Clears the field only when it still holds the placeholder for the user's country, so a typed
     * number is kept. Returning false lets normal touch handling, such as focus and cursor
     * placement, continue.
     */
    OnTouchListener PhoneTouchListener = new OnTouchListener() {
	    public boolean onTouch(View view, MotionEvent event) {
	    	  String text = editPhone.getText().toString();
	    	  if (user.getCountry() == 1) {
	    		  if (text.equals("6XXXXXXXX")) {
	    			  editPhone.setText("");
	    		  }
	    	  } else {
	    		  if (text.equals("07XXXXXXXXX")) {
	    			  editPhone.setText("");
	    		  }
	    	  }
	    	  return false;
	    }
    };

}
