/*
 * Lets a user request a password recovery SMS for a phone number. The user picks a country (UK or
 * ES) in a spinner, which sets both an index and a dial code, and types a number; the button
 * validates the number and asks for confirmation before connect runs. connect shows a progress
 * dialog with a Cancel button and starts ConnectThread, which checks connectivity, sends the
 * request through ActionExecute and stores a result id. It then posts back to the UI thread to
 * show either an SMS-sent alert or an error message, unless the user cancelled. The fields
 * country, countryCode, messageErrorId, cancelButtonRequest and myProgressDialog are shared
 * between the UI thread and that worker.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.utils.Utils;

import java.util.logging.Level;

public class RecoverPasswordActivity extends Activity {
	private static LogManager logger=LogManager.getInstance();
	// views
	private Spinner spinnerCountry=null;
	private ArrayAdapter<?> adaptCountry = null;
	private Button recoverButton;
	private ConnectivityManager conManag;
	private EditText editNumber;
	private ConnectThread connectThread;
	private ProgressDialog myProgressDialog;
	/**
	 * Spinner position: 0 is UK with dial code 44, any other value ES with 34; it also chooses the
	 * phone validation rules and support address.
	 */
	private int country=0;
	private int countryCode=0;
	/**
	 * Set by the Cancel button while the worker is alive; the worker's UI runnable then skips both
	 * dialog dismissal and the result alert.
	 */
	private boolean cancelButtonRequest=false;
	/**
	 * Written by the worker and read in its UI runnable: 9 means the SMS was sent, any other value
	 * is turned into text by getErrorMessage.
	 */
	private int messageErrorId=0;
	// Listeners
	AdapterView.OnItemSelectedListener countrySelectListener = new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	    	// Keeps the index and dial code in step with the spinner, e.g. position 1 gives
	    	// country 1 and code 34.
	    	country=position;
	    	if(country==0){ //UK
				countryCode=44;
			}
			else{ //ES
				countryCode=34;
			}
		    if(parent!=null){
		    	// Greys the text of the item the spinner displays, which is its first child view.
		    	TextView tv =(TextView) parent.getChildAt(0);
		    	if(tv !=null){
		    		tv.setTextColor(Color.GRAY);
		    	}
		    }
	    }
	    public void onNothingSelected(AdapterView<?> parent) {
	    }          
	};
	View.OnClickListener RecoverListener = new View.OnClickListener() {
		  public void onClick(View v) {
			  String sPhone = editNumber.getText().toString();
			  // Checks run in order: empty input, then validation for the chosen country, and only
			  // a number passing both reaches the confirmation dialog.
			  if (sPhone.equals(""))
			  	{
					// Show error alert, if not given mobile:
					new AlertDialog.Builder(RecoverPasswordActivity.this)
					.setTitle(getResources().getString(R.string.error_title))
					.setMessage(getResources().getString(R.string.recover_error_mobile_empty) )
					.setNeutralButton(getResources().getString(R.string.error_button), 
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
					})
					.show();
					
				}
			  else if ( !Utils.isPhoneValid(sPhone,country))
			  {
					// Show error alert, if the mobile is not valid:
					new AlertDialog.Builder(RecoverPasswordActivity.this)
					.setTitle(getResources().getString(R.string.error_title))
					.setMessage(getResources().getString(R.string.error_incorrect_number) )
					.setNeutralButton(getResources().getString(R.string.error_button), 
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
					})
					.show();
					
			  }
			  else  {	 
				 	// Hides the soft keyboard before the confirmation dialog, but only when some
				 	// view has focus, since its window token is needed.
				 	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				 	if (RecoverPasswordActivity.this.getCurrentFocus() != null) {					 	
			            inputManager.hideSoftInputFromWindow(
			            		RecoverPasswordActivity.this.getCurrentFocus().getWindowToken(),
			                    InputMethodManager.HIDE_NOT_ALWAYS);
					 	}
					// Show a warning message 
					AlertDialog.Builder builder = new AlertDialog.Builder(RecoverPasswordActivity.this)
		                .setTitle(getResources().getString(R.string.confirm_warn_title))
		                .setMessage(getResources().getString(R.string.recover_dialog_text)+" "+editNumber.getText().toString())
		                .setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   // Only the Yes button starts the request; No just closes the
		                	   // dialog.
		                	   RecoverPasswordActivity.this.connect();
		                   }
		               })
		               .setNegativeButton(getResources().getString(R.string.app_no), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.cancel();
		                   }
		               });
			        AlertDialog alert = builder.create();
			        alert.show();
					
			  }
		  }
	};
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		logger.log(Level.INFO,"RecoverPasswordActivity","onCreate","onCreate");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recover_password);
		spinnerCountry=(Spinner) findViewById(R.id.userdata_country_spinner);
		adaptCountry = ArrayAdapter.createFromResource(this, R.array.country, R.layout.spinner_right_layout);
		adaptCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(adaptCountry);
		spinnerCountry.setOnItemSelectedListener(countrySelectListener);
		// Initial country follows the app language, ES giving Spain and anything else the UK; the
		// fields are set here directly as well as by the spinner listener.
		if("ES".equals(Utils.getCurrentLanguage(RecoverPasswordActivity.this))){
			spinnerCountry.setSelection(1);
			country=1;
			countryCode=34;
		}
		else{
			spinnerCountry.setSelection(0);
			country=0;
			countryCode=44;
		}
		editNumber=(EditText) findViewById(R.id.editphone);
		editNumber.requestFocus();		
		recoverButton =(Button) findViewById(R.id.recover_start);
		recoverButton.setOnClickListener(RecoverListener);
		//connectivity manager:
	    conManag = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);		        
    }
    /**
     * Maps a result id to user text: the roaming and no-internet ids have their own messages, and
     * any other id gets the general message followed by a support address chosen by country.
     */
    private String getErrorMessage(int err)
    {
    	String message;
    	switch(err)
    	{
    	case Constants.ERROR_ROAMING: // roaming
    		message = getResources().getString(R.string.error_roaming);
    		break;
    	case Constants.ERROR_NO_INTERNET: // no connection available
    		message = getResources().getString(R.string.error_no_internet);
    		break;
    	default:
    		message = getResources().getString(R.string.error_general);
    		String mail = this.country==0 ? "support@service.example" : "help@service.example"; 
    		message += " "+mail;
    		break;   		
    	}
    	return message;
    }
    /**
     * Shows sMessage in an error alert whose button just closes it; any exception while showing is
     * swallowed, so nothing appears.
     */
    public void showErrorMessageDialog(Context context, String sMessage){
		try{
			//Show error alert
			new AlertDialog.Builder(context)
			.setTitle(getResources().getString(R.string.error_title))
			.setMessage(sMessage)
			.setNeutralButton(getResources().getString(R.string.error_button), 
			new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			}
			})
			.show();
			}
		catch(Exception e){
			}
	
	}
	/**
	 * Builds a new worker and progress dialog on each call, so one request per confirmation; the
	 * thread starts only after the dialog is shown.
	 */
	private void connect(){
		FlurryAgent.logEvent("RecoverPassword");
		// Reset so a cancel from an earlier request does not hide this request's result.
		cancelButtonRequest=false;
		connectThread = new ConnectThread(this);
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setTitle("");					
		myProgressDialog.setMessage(this.getResources().getString(R.string.recover_connecting_mess));
		// Not cancelable by Back, so the Cancel button is the only way to leave the dialog while
		// the request runs.
		myProgressDialog.setCancelable(false);
        myProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
				getResources().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The cancel flag is set only while the worker is alive; the dialog is dismissed
				// and nulled either way, which the UI runnable and onStop check for.
				if(connectThread.isAlive())
					cancelButtonRequest=true;
				if(myProgressDialog!=null){	
					myProgressDialog.dismiss();
					myProgressDialog=null;
					}
				}
			});
		if(myProgressDialog!=null){
			myProgressDialog.show();
			connectThread.start();
		}
	}
	/**
	 * Performs the recovery request off the UI thread, then reports back on the UI thread through
	 * runOnUiThread.
	 */
	private class ConnectThread extends Thread {
		Context _context;
		ActionExecute _actionEx;
		ConnectThread(Context c)
		{
			_context = c;
			_actionEx = new ActionExecute(_context);
		}
		public void run(){
	        // With an active network the request is sent, and a non-null response counts as
	        // success (id 9) while a null one gives the general error (id 0).
	        if (conManag.getActiveNetworkInfo() != null)
		    {
	            String sPhoneValid = Utils.getPhoneValid(editNumber.getText().toString(), country);
	            // The country code is sent with a 00 prefix, e.g. UK code 44 becomes 0044, next to
	            // the number as normalized by Utils.getPhoneValid for the chosen country.
	            _actionEx.recoverPassword("00"+Integer.toString(countryCode), sPhoneValid); 
	            if (_actionEx.getResponse() != null)
				{
					messageErrorId=9; // SMS sent
					logger.log(Level.INFO,"RecoverPasswordActivity.ConnectThread","run","got response stream");
				}
				else
				{
					messageErrorId=0; // general error
					logger.log(Level.INFO,"RecoverPasswordActivity.ConnectThread","run","response stream is null, general connection error");
	
				}

		    }
			else if(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null
					&& (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming())
					&&
			!(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
			) 
			{
				messageErrorId=Constants.ERROR_ROAMING;							
			}
			else
			{ 
				messageErrorId=Constants.ERROR_NO_INTERNET;
			}
		    // Dialogs must be shown on the UI thread, so the result is handled in this posted
		    // runnable.
		    runOnUiThread(new Runnable(){
					public void run()
					{
						if(!cancelButtonRequest)
						{
							if(myProgressDialog!=null)  {
								myProgressDialog.dismiss();
								myProgressDialog=null;
							}
						 	if(messageErrorId==9)
						 	{
								try{
									// show message SMS sent
									new AlertDialog.Builder(_context)
									.setTitle(_context.getResources().getString(R.string.app_name))
									.setMessage(_context.getResources().getString(R.string.sms_sent))
									.setNeutralButton(_context.getResources().getString(R.string.alert_ok),
									
											new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int which) {
												   dialog.cancel();
											   }
									})
									.show();
									
								}catch(Exception e){}
						 	}
							else
							{
								// Error results are both shown to the user and reported to
								// analytics, with the id as the error code.
								showErrorMessageDialog(_context,getErrorMessage(messageErrorId));
								FlurryAgent.onError(Integer.toString(messageErrorId),
										getErrorMessage(messageErrorId),
										"RecoverPasswordActivity::ConnectThread");
							}
						}
						
					}
				});
			}	   
	}

	@Override
	public void onStart()
	{
		// Opens the analytics session that onStop closes.
		super.onStart();
		// initialize the anallytics reporting agent
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");     
	}
	@Override
	protected void onResume(){
		logger.log(Level.INFO,"RecoverPasswordActivity","onResume","onResume");
        SharedPreferences prefs = getSharedPreferences("Qustodian",0);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// Marks the app as in the foreground in the Qustodian preferences; a failed commit is
		// logged as severe.
		prefsEdit.putBoolean("isAppInBackground", false);
		try{
			prefsEdit.commit();
			}
		catch(Exception ex){
			logger.log(Level.SEVERE,"RecoverPasswordActivity","onResume","Error save preferences."+ex.getMessage());}	
        super.onResume();
	}
	@Override
	protected void onPause(){
		logger.log(Level.INFO,"RecoverPasswordActivity","onPause","onPause");
		SharedPreferences prefs = getSharedPreferences("Qustodian",0);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// Marks the app as in the background when leaving; a failed commit is logged at info
		// level.
		prefsEdit.putBoolean("isAppInBackground", true);
		try{
			prefsEdit.commit();
			}
		catch(Exception ex){
			logger.log(Level.INFO,"RecoverPasswordActivity","onPause","Error save preferences."+ex.getMessage());
			}
	    super.onPause();
	}
	@Override
	protected void onStop(){
		super.onStop();
		logger.log(Level.INFO,"RecoverPasswordActivity","onStop","onStop");
		// Dismisses and clears a running progress dialog, so a result arriving later finds it null
		// and only shows the result alert.
		if(myProgressDialog!=null){
			myProgressDialog.dismiss();
			myProgressDialog=null;
		}
	    FlurryAgent.onEndSession(this);
	}
}
