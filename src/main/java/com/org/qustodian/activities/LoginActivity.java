/*
 * Login screen that loads saved credentials when the "conf_savePasswrd" preference allows,
 * validates the phone number and then runs the sign-in as a chain of background threads. The chain
 * goes ConnectThread, ParserLoginThread, DownloadMessagesThread, ParseMessagesThread,
 * DownloadPreviewImagesThread, and then MainTabActivity opens. Each thread does its blocking work,
 * then posts a Runnable to the UI thread that either builds and starts the next thread or shows an
 * error dialog. The stages share the credential fields, the user object, the actionExecute
 * instance, messageErrorId and a single progress dialog. Each stage's Cancel button sets a flag
 * that the same stage's UI step reads to stop the chain.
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
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.downloadmanager.DownloadResource;
import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.utils.MultimediaResourceRenamer;
import com.org.qustodian.model.utils.Utils;
import com.org.qustodian.model_db.DBHelper;

import java.util.Locale;
import java.util.logging.Level;

/**
 * Activity holding the login form; its fields are the state shared by the form handlers and by the
 * inner stage threads below.
 */
public class LoginActivity extends Activity {
	/**
	 * Phone number, password, country number
	 */
	private String number = "";
	/**
	 * Filled from the database in onCreate, then overwritten by connect() just before each
	 * attempt; the background threads read these fields, not the text boxes.
	 */
	private String password = "";
	/**
	 * Spinner position of the selected country; position 0 limits the number to 14 characters and
	 * any other position limits it to 13.
	 */
	private int country = 0;
	private EditText editNumber;
	private EditText editPassword;
	private Button login_button;
	private Button forgot_button;

	/**
	 * Private preferences file "Qustodian"; "conf_savePasswrd" is read with a default of true, so
	 * stored credentials load unless the flag was explicitly set to false.
	 */
	private SharedPreferences preferences;
	
	// Spinner of countries
	private Spinner spinnerCountry = null;
	/**
	 * Backed by the R.array.country resource; item positions are the country indexes passed to
	 * Utils and ActionExecute.
	 */
	private ArrayAdapter<?> adaptCountry = null;
	
	/**
	 * One dialog reused by every stage: a UI step reuses it when it is non-null or creates a new
	 * one, and every dismiss sets it to null so later null checks stay accurate.
	 */
	private ProgressDialog myProgressDialog;

	/**
	 * Written on background threads and read inside the posted UI Runnables; ConnectThread and
	 * ParserLoginThread store their outcome here, and later stages read it only for Flurry error
	 * reports.
	 */
	private int messageErrorId = 0;
	/**
	 * Each cancel flag is set by a stage's Cancel button only while that stage's thread is alive;
	 * the UI step then skips the next stage and resets the flag to false so the next login attempt
	 * is not blocked.
	 */
	private boolean cancelButtonRequest = false; // used when canceling the request submission
	private boolean cancelButtonParseLogin = false;
	private boolean cancelButtonRequestMess = false; //used when canceling message request
	private boolean cancelButtonParseMess = false; //used when cancelling message parsing
	
	/**
	 * Collects the login data as the stages run: connect() sets the credentials, parseLogin fills
	 * the rest, parseMessages adds messages, and the last stage stores it in AppGlobals.
	 */
	private User user = new User();
	private ConnectivityManager conManag;
	private ConnectThread connectThread;
	private ParserLoginThread parserLoginThread;
	private DownloadMessagesThread downMessThread;
	private ParseMessagesThread parseMessThread;
	private DownloadPreviewImagesThread downPrevImgThread;
	/**
	 * The same instance is used by every stage in turn: Login, parseLogin, checkTransactions and
	 * requestMessages, parseMessages, then DownloadPreview.
	 */
	private ActionExecute actionExecute = new ActionExecute(this);
	private static LogManager logger = LogManager.getInstance();
	
	/**
	 * Cleared by ParserLoginThread when the user id is already in the database; sent to
	 * MainTabActivity as the "newUser" extra.
	 */
	private boolean bNewUser = true;	//We need to know if we have a new user or the current user reloads his session.
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		logger.log(Level.INFO, "LoginActivity", "onCreate", "onCreate");

		//Change orientation to portrait
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);		
			
		// Check on DB if the client has activated the option "Save password"
		conManag = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);		
		preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);

		// When the flag is false, number and password stay empty and country stays 0, so the
		// language-based country default below applies.
		if(preferences.getBoolean("conf_savePasswrd", true)){
			ActionExecute actionEx = new ActionExecute(this);
			// Replaces the default User created at field initialisation, so connect() later
			// updates this loaded object.
			user = actionEx.GetUserFromDB();
			number = user.getPhoneNumber();
			password = user.getPassword();
			country = user.getCountry();
		}
	
		editNumber = (EditText) findViewById(R.id.editphone);
		editNumber.setText(number);
		// Opens the soft keyboard as soon as the window takes focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);	
		
		editPassword = (EditText) findViewById(R.id.editpassword);
		editPassword.setText(password);
		
		// COUNTRY SPINNER-CODE
		spinnerCountry = (Spinner) findViewById(R.id.country_spinner);
		
		adaptCountry = ArrayAdapter.createFromResource(this, R.array.country, R.layout.spinner_right_layout);
	    adaptCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
	    spinnerCountry.setAdapter(adaptCountry);
	    spinnerCountry.setOnItemSelectedListener(countrySelectListener);
	    
	    // With either credential missing, the country comes from the device language: "es" or "ca"
	    // selects position 1, anything else position 0. For example, a device language of "ca"
	    // selects position 1.
	    if(number.equals("") || password.equals(""))
	    {// Choose the country from the device language
	    	if(Locale.getDefault().getLanguage().substring(0,2).equals("es") || Locale.getDefault().getLanguage().substring(0,2).equals("ca"))
	    	{
	    		spinnerCountry.setSelection(1);
	    	}
	    	else
	    	{
	    		spinnerCountry.setSelection(0);
	    	}
	    }
	    else
	    	spinnerCountry.setSelection(country);
	    // END COUNTRY SPINNER-CODE
	    
		login_button = (Button)findViewById(R.id.ok_login);
		// Starts the login chain after validation.
		login_button.setOnClickListener(mOKListener);
			
		forgot_button = (Button)findViewById(R.id.login_forgot_password);
		// The touch and focus listeners only recolour the text; the click listener does the
		// navigation.
		forgot_button.setOnTouchListener(ForgotTouchListener);
		forgot_button.setOnFocusChangeListener(ForgotFocusListener);
		forgot_button.setOnClickListener(ForgotClickListener);
		
		logger.log(Level.INFO, "LoginActivity", "onCreate", "current UI thread " + Thread.currentThread().getId());
	}
	
	/**
	 * Uses error 1 for "connect started" and 2 for "show a dialog". Validation uses the country
	 * field kept by the spinner listener, while connect() reads the spinner again.
	 */
	OnClickListener mOKListener = new OnClickListener(){
		public void onClick(View v){
			int error = 0;
			String sNumber = editNumber.getText().toString();
			String sPassword = editPassword.getText().toString();
			
			// Both boxes must be non-empty before the number format is checked.
			if(!sNumber.equals("") && !sPassword.equals(""))
			{
			// Correct phone number
				if(Utils.isPhoneValid(sNumber,country))
				{
					// Hide virtual keyboard
					InputMethodManager inputManager = (InputMethodManager) 
							getSystemService(Context.INPUT_METHOD_SERVICE); 
	
					// getCurrentFocus() can return null when no view has focus, and its window
					// token is needed to hide the keyboard.
					if(getCurrentFocus() != null)
					{
						inputManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 
							InputMethodManager.HIDE_NOT_ALWAYS); 
					}// end getCurrentFocus != null
	
					connect();				
					// Setting 1 keeps the error dialog below from showing once the connection has
					// started.
					error = 1;
						
				}
				else
				{
					error = 2;
				}
			}	
			else 
				error = 2;
							
			if (error == 2)
			{
				String message = ""; 
				
				// An empty field gives the "empty" message; otherwise the only remaining failure
				// is an invalid number.
				if(sNumber.equals("") || sPassword.equals(""))
					message = getResources().getString(R.string.error_login_empty);
				else
					message = getResources().getString(R.string.error_incorrect_number);
					
				// Uses the root view's context so the dialog attaches to this activity's window.
				showErrorMessageDialog(v.getRootView().getContext(), message);
			}
		}
	};
	/**
	 * Opens RecoverPasswordActivity on top without finishing, so Back returns to this form.
	 */
	OnClickListener ForgotClickListener = new OnClickListener(){
		public void onClick(View arg0) {
			
			Intent recoverPasswordIntent = new Intent(LoginActivity.this, RecoverPasswordActivity.class);			
			startActivity(recoverPasswordIntent);
		}
	};
	
	/**
	 * Returns false so the event is not consumed and the click still reaches ForgotClickListener.
	 */
	OnTouchListener ForgotTouchListener = new OnTouchListener() {        
		   public boolean onTouch(View v, MotionEvent event) {

		         if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	 forgot_button.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);
		         }
		         else if (event.getAction() == MotionEvent.ACTION_UP){
		        	 forgot_button.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
		         }
		         	         
		         return false;
		 }
	};
	
	/**
	 * Keeps the colour in step with keyboard or trackball focus, matching the touch feedback.
	 */
	OnFocusChangeListener ForgotFocusListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				forgot_button.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);
			else
				forgot_button.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
		}
	};
	
	/**
	 * Re-reads the inputs so the attempt uses exactly what is on screen, then starts ConnectThread
	 * behind a progress dialog.
	 */
	private void connect(){
		FlurryAgent.logEvent("Login");
		number = editNumber.getText().toString();
		password = editPassword.getText().toString();
		country = spinnerCountry.getSelectedItemPosition();
	
		// Format phone number
		String sPhoneValid = Utils.getPhoneValid(number, country);
		// getPhoneValid may return null; the number is then kept as typed.
		if (sPhoneValid != null)
				number = sPhoneValid;
		
		// Setting these on user means ParserLoginThread later saves the credentials that were
		// actually sent.
		user.setPhoneNumber(number);
		user.setPassword(password);
		user.setCountry(country);
		
		// A new thread is created for every attempt because a finished Thread cannot be started
		// again.
		connectThread = new ConnectThread(this);		
		myProgressDialog = new ProgressDialog(LoginActivity.this);
		
		myProgressDialog.setTitle("");
		myProgressDialog.setMessage(getResources().getString(R.string.login_connecting_mess));
		// Non-cancelable, so Back or an outside tap cannot dismiss it; only the Cancel button
		// stops the stage.
		myProgressDialog.setCancelable(false);
		myProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// If the thread has already finished, its UI step has run or is queued, so the
				// flag is not set.
				if(connectThread.isAlive()){
					cancelButtonRequest = true;
				}
				if (myProgressDialog != null)
				{
					myProgressDialog.dismiss();
					myProgressDialog = null;
				}						
			}
		});
		// The dialog is shown before the thread starts, so it is up before any result is posted
		// back.
		if (myProgressDialog != null)
		{
			myProgressDialog.show();
			connectThread.start();
		}
	}
	
	/**
	 * Maps ERROR_NO_INTERNET and ERROR_ROAMING to their texts; any other id, including HTTP codes
	 * passed by DownloadMessagesThread, gets the default login error text.
	 */
	private String getErrorMessage(int nErrorID){

		String sMessage;
	
		switch(nErrorID){
		case Constants.ERROR_NO_INTERNET:
			sMessage = getResources().getString(R.string.error_no_internet);
			break;
		case Constants.ERROR_ROAMING:
			sMessage = getResources().getString(R.string.error_roaming);
			break;
		default:
			sMessage = getResources().getString(R.string.error_login_default);
			break;
		}
		
		return sMessage;
	}

	/**
	 * Any exception thrown while building or showing the dialog is swallowed, so a failing dialog
	 * never propagates to the caller.
	 */
	public void showErrorMessageDialog(Context ctx, String sMessage){

		try{
			new AlertDialog.Builder(ctx)
			.setTitle(getResources().getString(R.string.error_title))
			.setMessage(sMessage)
			.setNeutralButton(getResources().getString(R.string.error_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.dismiss();			
				}
			})
			.show();
		}
		catch(Exception e){
		}
	}
		
	/**
	 * Position 0 allows 14 characters. Other positions allow 13 and cut existing text, since
	 * setFilters does not re-filter text already present; for example, a 15-character number
	 * becomes its first 13 characters.
	 */
	OnItemSelectedListener countrySelectListener = new OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id){	
			
			country = position;
			InputFilter FilterArray[] = new InputFilter[1];
			
			if (country == 0)
			{
				FilterArray[0] = new InputFilter.LengthFilter(14);
				if (editNumber != null) 
					editNumber.setFilters(FilterArray);
			}
			else
			{
				FilterArray[0] = new InputFilter.LengthFilter(13);
				if (editNumber != null)
				{
					editNumber.setFilters(FilterArray);
			
					// If the actual number is too long the string is truncated
					Editable eNumberText = editNumber.getText();
					if ((eNumberText != null) && (eNumberText.length() > 13))
						eNumberText.delete(13,eNumberText.length());			
				}
			}	         
	        if (parent != null)
			{
	        	// The spinner's first child is the view showing the current selection; it is
	        	// greyed after each selection.
	        	TextView tv = (TextView)parent.getChildAt(0);
		        if (tv != null) 
					tv.setTextColor(Color.GRAY);      
			}
		}
		public void onNothingSelected(AdapterView<?> parent){}
	};

	/**
	 * Back finishes the activity directly instead of using the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{			
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	/** Automatically called when the activity starts (Flurry Agent) */
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	
	@Override
	protected void onStop(){
		
		// Dismisses any stage dialog so it is not left attached to a window that is no longer
		// visible.
		super.onStop();
		logger.log(Level.INFO, "LoginActivity", "onStop", "onStop");
		if (myProgressDialog != null)
		{
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume(){
		
		// Logs a resume event each time the screen returns to the foreground.
		super.onResume();
		logger.log(Level.INFO, "LoginActivity", "onResume", "begin");
		FlurryAgent.logEvent("LoginActivityResume");
	}

	/**
	 * connectThread
	 * 	This thread launches the login request and then the ParserLoginThread.
	 */
	private class ConnectThread extends Thread {		
		/**
		 * Context used by the next stage's dialog and thread.
		 */
		Context _context;
		
		ConnectThread(Context context) {
			_context = context;
		}

		/**
		 * With an active network it calls Login and sets 9 when a response stream exists or 0 when
		 * it does not. Without a network it sets ERROR_ROAMING only if mobile info exists, is
		 * roaming and is unavailable; otherwise it sets ERROR_NO_INTERNET.
		 */
		public void run() {
				
			NetworkInfo networkInfo = conManag.getActiveNetworkInfo();
			
			if(networkInfo != null) {				
				
				actionExecute.Login(number, password, country);
				// Check response HTTP
				if(actionExecute.getResponse() == null){
					messageErrorId = 0; 
					logger.log(Level.INFO,"LoginActivity.ConnectThread","run","response stream is null, general connection error");
				}
				else {
					messageErrorId = 9; 
					logger.log(Level.INFO,"LoginActivity.ConnectThread","run","got response stream");
				}
				
			}
			else{
				// getNetworkInfo is called again for each test; the first test keeps the later
				// calls from being made on a null result.
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
						&& conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() 
						&& !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
						messageErrorId = Constants.ERROR_ROAMING;
				else
					messageErrorId = Constants.ERROR_NO_INTERNET;
			}
			
			
			// Dialogs and new stages are handled on the UI thread because views may only be
			// touched there.
			runOnUiThread(new Runnable(){
				public void run(){					
					
					// A set flag means the user cancelled this stage: the result is dropped and
					// the flag is cleared.
					if(!cancelButtonRequest){
						logger.log(Level.INFO,"LoginActivity.ConnectThread.runOnUiThread","run","messageErrorId=" + messageErrorId);
						// Only 9 moves on to parsing; 0 and the network constants go to
						// getErrorMessage below.
						if(messageErrorId == 9){	
							logger.log(Level.INFO, "LoginActivity.ConnectThread.runOnUiThread", "run", "parse response");
							
							try {
								
								parserLoginThread = new ParserLoginThread(_context);
								
								// The dialog can be null after Cancel or onStop dismissed it, so a
								// new one is created for this stage.
								if(myProgressDialog == null){								
									myProgressDialog = new ProgressDialog(_context);
								}
									myProgressDialog.setTitle("");
									myProgressDialog.setMessage(getResources().getString(R.string.login_connecting_parse_login));
									myProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
											getResources().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											if(parserLoginThread.isAlive()){
												cancelButtonParseLogin = true;
											}
											if (myProgressDialog != null)
											{
												myProgressDialog.dismiss();
												myProgressDialog = null;
											}						
										}
									});
									if (myProgressDialog != null)
										myProgressDialog.show();
									// Starts whether or not the dialog could be shown.
									parserLoginThread.start();
								}
								catch (Exception e){}
					}
					else{
						
						if (myProgressDialog != null)
						{
							myProgressDialog.dismiss();
							myProgressDialog = null;
						}
						String sMessage = getErrorMessage(messageErrorId);
						showErrorMessageDialog(_context, sMessage);
						// Reports the failing id and its text to analytics, tagged with the stage
						// name.
						FlurryAgent.onError(Integer.toString(messageErrorId), sMessage, "LoginActivity::ConnectThread");
					}
				}
				else{
					cancelButtonRequest = false;
				}
				}
			});
		}
	}
	
	/**
	 * parserLoginThread
	 * 	This thread launches the parseLogin function.
	 * 
	 */
	private class ParserLoginThread extends Thread {
	/**
	 * Filled by parseLogin; holds the status code and the server's error text.
	 */
	ServerStatus status = new ServerStatus();
	Context _context;
	
	ParserLoginThread(Context context) {
		_context = context;
	}
	
	public void run() {
		
		logger.log(Level.INFO, "LoginActivity.ParserLoginThread", "run", "run");
		// The returned value is not inspected; the switch has only a default branch, so its body
		// always runs.
		int iResult = actionExecute.parseLogin(user, status);
		
		switch(iResult){
		default:
			messageErrorId = status.getServerStatus();

			logger.log(Level.INFO, "LoginActivity.ParserLoginThread", "run","loginStatus=" + messageErrorId);
			
			// 1 is the only status that saves the user and leads to the message download.
			if (messageErrorId == 1)
			{// success
				// Set anonymous to false
				user.setAnonymous(0);		
						
				// Check if user has changed
				DBHelper dbHelper = new DBHelper(_context);
				// The user id decides whether this is a returning user (update the row) or a
				// different one (wipe and insert).
				if (dbHelper.existUser("userId", user.getId()) == true) // user exists in db
				{	
					bNewUser = false;
					logger.log(Level.INFO, "LoginActivity", "ParserLoginThread", "user exists: updating user in DB...");
					dbHelper.updateUser(user);
				}
				else
				{// new user
					logger.log(Level.INFO, "LoginActivity", "ParserLoginThread", "user doesn't exist");
					
					// For a user not yet stored, deleteAll runs with mode "1", local files are
					// deleted and AppGlobals is reset before the insert.
					String modeDelete = "1"; // Delete all
					dbHelper.deleteAll(modeDelete);
					actionExecute.deleteAllFiles();
					
					//Reset user
					AppGlobals globals = (AppGlobals) getApplicationContext();
					globals.reset();

					dbHelper.insertUser(user);
				}
				// Closes the database after either branch.
				dbHelper.closeDB();
			}
		}
		
		runOnUiThread(new Runnable() {    	
			public void run() {	
					
				// Checks the flag set by the parse stage's Cancel button.
				if(!cancelButtonParseLogin){
					if(messageErrorId == 1){
						
						try {
							
							// Builds the download thread before the dialog so its Cancel handler
							// can test isAlive().
							downMessThread = new DownloadMessagesThread(_context);
						
							if(myProgressDialog == null){								
								myProgressDialog = new ProgressDialog(_context);
							}							
								myProgressDialog.setTitle("");
								myProgressDialog.setMessage(getResources().getString(R.string.downloading_messages));
								myProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
										getResources().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {											
										if(downMessThread.isAlive()){
											cancelButtonRequestMess = true;
										}
										if (myProgressDialog != null)
										{
											myProgressDialog.dismiss();
											myProgressDialog = null;
										}						
									}
								});
								if (myProgressDialog != null)
									myProgressDialog.show();
								downMessThread.start();
							}
							catch (Exception e){}
					}
					else {
						if (myProgressDialog != null)
						{
							myProgressDialog.dismiss();
							myProgressDialog = null;
						}
						// Prefers the server's own error text; null or empty falls back to the
						// default login error.
						String sErrorDescription = status.getServerError();
						if(sErrorDescription == null || sErrorDescription.equals("")){
							sErrorDescription = getResources().getString(R.string.error_login_default);
						}
						showErrorMessageDialog(_context, sErrorDescription);
						FlurryAgent.onError(Integer.toString(messageErrorId), sErrorDescription, "LoginActivity::ParserLoginThread");
					}
				}
				else
					cancelButtonParseLogin = false;			
			}
		});
	}
}	
	/**
	 * downloadMessagesThread 
	 * 	This thread launches 'checkTransactions' request and 'requestMessages' request.
	 *
	 */
	private class DownloadMessagesThread extends Thread {
	/**
	 * Starts at 500; it is replaced by requestMessages or a network constant before the UI step
	 * reads it.
	 */
	private int httpCode = 500;
	private Context context;
	
	DownloadMessagesThread(Context ctx) {
		context = ctx;
	}
	
	public void run() {
		
		NetworkInfo networkInfo = conManag.getActiveNetworkInfo();
		
		if(networkInfo != null) {
			// The checkTransactions result is ignored; only the code returned by requestMessages
			// decides what happens next.
			try {
				// Don't care of return error.
					actionExecute.checkTransactions(user.getId(),
							country,
							user.getAuthHash());
		
					// requestMessages
					httpCode = actionExecute.requestMessages(user);
					
				}	
			catch (Exception e){
				// Logs and returns before posting any UI step, so no next stage starts and no
				// error dialog appears.
				logger.log(Level.SEVERE, "LoginActivity.DownloadMessagesThread", "run", "exception: " + e.getMessage());
				return;
			}
		}	
		else{
			// Uses the same roaming test as ConnectThread, but stores the constant in httpCode.
			if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
					&& conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !
					conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
					httpCode = Constants.ERROR_ROAMING;
			else
				httpCode = Constants.ERROR_NO_INTERNET;
		}
		
		runOnUiThread(new Runnable() {			
			public void run() {
			
				if(!cancelButtonRequestMess){
					
					// Only HTTP 200 or 201 leads to message parsing.
					if(httpCode == 200 || httpCode == 201){
						
						try{
							parseMessThread = new ParseMessagesThread(context);
							
							if(myProgressDialog == null){								
								myProgressDialog = new ProgressDialog(context);
							}								
								myProgressDialog.setTitle("");
								myProgressDialog.setMessage(getResources().getString(R.string.login_connecting_parse_messages));
								myProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
										getResources().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										if(parseMessThread.isAlive()){
											cancelButtonParseMess = true;
										}
										if (myProgressDialog != null)
										{
											myProgressDialog.dismiss();
											myProgressDialog = null;
										}						
									}
								});
								if (myProgressDialog != null)
									myProgressDialog.show();
								parseMessThread.start();
							}
							catch (Exception e){}
					}
					else{
						if (myProgressDialog != null)
						{
							myProgressDialog.dismiss();
							myProgressDialog = null;
						}
						// Network constants get their own text; other HTTP codes get the default
						// login error.
						String sMessage = getErrorMessage(httpCode);
						showErrorMessageDialog(context, sMessage);
						FlurryAgent.onError(Integer.toString(messageErrorId), getErrorMessage(messageErrorId), "LoginActivity::DownloadMessagesThread");
					}
				}
				else
					cancelButtonRequestMess = false;
			}
			});
		}
	}
	
	/**
	 * parseMessagesThread
	 * 	This thread launches parseMessages and UI updates
	 * in case of success.
	 */
	private class ParseMessagesThread extends Thread {
	/**
	 * Kept separate from the outer messageErrorId; holds the parseMessages result.
	 */
	private int _messageErrorId = 0;
	Context _context;
	int numMessages = 0;
	ParseMessagesThread(Context ctx) {
		_context = ctx;
	}

	public void run() {

		// 9 is the only result that leads on; numMessages is read right after parsing.
		_messageErrorId= actionExecute.parseMessages(user);
		numMessages = user.getMessages().size();			
		
		// Update messages in DB
		if(_messageErrorId == 9 && numMessages != 0){

			// Resources are renamed before the messages are written, and only when parsing
			// returned 9 with at least one message.
			MultimediaResourceRenamer.renameAllResources(user.getMessages());

			logger.log(Level.INFO, "LoginActivity.ParseMessagesThread", "updateMessages in DB", "begin");
			DBHelper dbHelper = new DBHelper(_context);
			dbHelper.updateMessages(user);
			dbHelper.closeDB();
		}
		
		runOnUiThread(new Runnable() {
					
			public void run() {

				if(!cancelButtonParseMess){
					
					logger.log(Level.INFO, "LoginActivity.ParserMessagesThread", "run","num messages parsed " + numMessages);
					// With 9, a non-empty list goes to the preview download and an empty one opens
					// MainTabActivity directly.
					if(_messageErrorId == 9){

						if (numMessages != 0)
						{// downloadPreviewImages
							try{
								downPrevImgThread = new DownloadPreviewImagesThread(_context);

								if(myProgressDialog == null){								
									myProgressDialog = new ProgressDialog(_context);
								}
		
									myProgressDialog.setTitle("");
									myProgressDialog.setMessage(getResources().getString(R.string.downloading_multimedia));
									// This Cancel only dismisses the dialog; it sets no flag, so
									// the preview thread still runs and its UI step still
									// continues.
									myProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
											getResources().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											if (myProgressDialog != null)
											{
												myProgressDialog.dismiss();
												myProgressDialog = null;
											}						
										}
									});
		            		
								if (myProgressDialog != null)
									myProgressDialog.show();
								downPrevImgThread.start();
							}
							catch (Exception e){}
						}
						else
						{
							// This path starts MainTabActivity without extras and without storing
							// the user in AppGlobals.
							Intent mainListIntent = new Intent(LoginActivity.this, MainTabActivity.class);
							startActivity(mainListIntent);

							// OK Code
							setResult(RESULT_OK, new Intent());
							// RESULT_OK is set before finish so the launching activity receives
							// it.
							finish();
						}
				}
				else{
					if (myProgressDialog != null)
					{
						myProgressDialog.dismiss();
						myProgressDialog = null;
					}
					String sMessage = getErrorMessage(_messageErrorId);
					showErrorMessageDialog(_context, sMessage);
					FlurryAgent.onError(Integer.toString(messageErrorId), getErrorMessage(messageErrorId), "LoginActivity::ParseMessagesThread");
					}
				}
				else
					cancelButtonParseMess = false;
			}
		});
	}
	}
	
	/**
	 * Dialog listener with an empty body; pressing the button only closes the dialog.
	 */
	DialogInterface.OnClickListener MessEndListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
    };
	
	
	/**
	 * downloadPreviewImagesThread
	 * 	This thread launches downloadPreview function in case of success on login process (messages queries have been executed).
	 * 
	 */
	private class DownloadPreviewImagesThread extends Thread {
	/**
	 * Shadows the outer field: 9 after a download attempt, otherwise a network constant.
	 */
	private int messageErrorId = 0;
	/**
	 * Starts as DOWNLOAD_NO_ERROR and is replaced by DownloadPreview's status when a network is
	 * available.
	 */
	private int downloadStatus = DownloadResource.DOWNLOAD_NO_ERROR;
	private Context context = null;
	
	DownloadPreviewImagesThread(Context ctx){
		context = ctx;
	}
	
	public void run() {
		
		logger.log(Level.INFO, "LoginActivity.DownloadPreviewImagesThread", "run", "run");
		NetworkInfo networkInfo = conManag.getActiveNetworkInfo();
		if(networkInfo != null) {
			// Sets 9 whatever DownloadPreview returns; the status is checked separately on the UI
			// thread.
			downloadStatus = actionExecute.DownloadPreview(user.getMessages());					
			messageErrorId = 9;				
		}
		else{
			if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
					&& conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !
					conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
				messageErrorId = Constants.ERROR_ROAMING;
			else
				messageErrorId = Constants.ERROR_NO_INTERNET;
		}
		
		runOnUiThread(new Runnable() {
			
			public void run() {						
					
					if(messageErrorId == 9){
						
						// Only a memory failure keeps the user on this screen; any other status
						// counts as done.
						if(downloadStatus == DownloadResource.DOWNLOAD_FAILED_MEMORY)
						{
							showErrorMessageDialog(context, getResources().getString(R.string.err_insufficient_memory));
						}
						else
						{
							logger.log(Level.INFO, "LoginActivity.DownloadPreviewImagesThread", "run", "preview images downloaded");
							
							// Update user into the global variable
							AppGlobals globals = (AppGlobals) getApplicationContext();
							// Stores the fully loaded user in the application-wide globals before
							// the main screen opens.
							globals.setUser(user);
		
							Intent mainListIntent = new Intent(LoginActivity.this, MainTabActivity.class);
							// "fromLogin" and "newUser" tell MainTabActivity how it was reached
							// and whether the account changed.
							mainListIntent.putExtra("fromLogin", "yes");
							
							if (bNewUser)
								mainListIntent.putExtra("newUser", "yes");
							else
								mainListIntent.putExtra("newUser", "no");
								
							
							startActivity(mainListIntent);	
		
							// OK Code
							setResult(RESULT_OK, new Intent());
							// Finishing removes the login screen from the back stack.
							finish();
						}
					}
					else{
						// No network at this stage: the dialog is dismissed and the mapped message
						// is shown and reported.
						if (myProgressDialog != null)
						{
							myProgressDialog.dismiss();
							myProgressDialog = null;
						}
						showErrorMessageDialog(context, getErrorMessage(messageErrorId));
						FlurryAgent.onError(Integer.toString(messageErrorId), getErrorMessage(messageErrorId), "LoginActivity::DownloadPreviewImagesThread");
					}
						
			}
		});
	}
	}
}
