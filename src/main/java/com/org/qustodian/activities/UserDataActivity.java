/*
 * Shows a portrait form for editing the stored user's gender, birth year and postcode, with the
 * country filled in from the stored user and not clickable, and sends the edits to the server.
 * onCreate builds the three spinners and the postcode field and loads the user from the database
 * through ActionExecute; onResume fills the form from that user while no edit has been made. The
 * selection listeners and the text watcher copy widget choices into the country, gender and year
 * fields and set bChangesMade. Submitting validates the form, shows a non-cancelable progress
 * dialog and starts SendUserDataThread, whose result is handled on the UI thread: a 200 or 201
 * code saves the edits to the local database and closes the screen, and other codes show an error,
 * some after a ParseErrorThread fetches the server's error text.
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
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model_db.DBHelper;

import java.util.Calendar;
import java.util.logging.Level;

public class UserDataActivity extends Activity {
		
	private static LogManager logger = LogManager.getInstance();	
	private ProgressDialog myProgressDialog;
	private ParseErrorThread parseErrorThread;
	private Button reg_button;
	private Button legal_button;	
	private SendUserDataThread sendUserDataThread;
	private ConnectivityManager conManag;

	/**
	 * Spinner position of the country, or -1 before any selection; allFieldsAreCorrect rejects -1,
	 * and updateCpFieldProperties and isCpValid treat 0 and 1 differently.
	 */
	private int country = -1;
	/**
	 * Gender spinner position: 0 means not chosen, 1 is sent and saved as "M", 2 as "F".
	 */
	private int gender = 0;
	/**
	 * Chosen birth year, or 0 when the blank entry is selected; 0 makes the send and save steps
	 * keep the stored birthdate.
	 */
	private int year = 0;
	/**
	 * Which field failed the last validation, or -1 when all passed; the register click listener
	 * reads it to move focus.
	 */
	private int invalidField = -1;
	
	private Spinner spinnerCountry = null;
	private Spinner spinnerGender = null;
	private Spinner spinnerBirth = null;
	private EditText edittextCp = null;  
	private ArrayAdapter<?> adaptCountry = null;
	private ArrayAdapter<CharSequence> adaptBirthyear = null;
	private ArrayAdapter<?> adaptGender = null;
	
	private ActionExecute actionEx = new ActionExecute(this);
	private User user= new User();
    
    /**
     * Set by every selection listener and by any postcode text change; it stops onResume from
     * overwriting edits and decides whether Back asks to save.
     */
    private boolean bChangesMade = false;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);   
		
		logger.log(Level.INFO, "UserDataActivity", "onCreate", "onCreate");
        
		//Estilo de la pantalla
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_data);	  
		
		spinnerCountry = (Spinner) findViewById(R.id.userdata_country_spinner);
	    adaptCountry = ArrayAdapter.createFromResource (
	    		this, 
                R.array.country, 
                R.layout.spinner_right_layout);
	    adaptCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerCountry.setAdapter(adaptCountry);	    
	    // The listener is attached from a posted runnable, so it is in place only once that queued
	    // message runs; selection events delivered before then do not reach it and do not set
	    // bChangesMade.
	    spinnerCountry.post(new Runnable() {
	        public void run() {
	        	spinnerCountry.setOnItemSelectedListener(countrySelectListener);
	        }
	    });
	    
	    spinnerGender = (Spinner) findViewById(R.id.userdata_gender_spinner);
	    adaptGender = ArrayAdapter.createFromResource (
	    		this, 
                R.array.gender, 
                R.layout.spinner_right_layout);
	    adaptGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerGender.setAdapter(adaptGender);	  
	    spinnerGender.post(new Runnable() {
	        public void run() {
	        	spinnerGender.setOnItemSelectedListener(genderSelectListener);
	        }
	    });
	    
	    spinnerBirth = (Spinner) findViewById(R.id.userdata_birthyear_spinner);
	    // Built in code rather than from a resource, because its entries depend on the current
	    // year; fillWithBirthyears puts a blank entry at position 0.
	    adaptBirthyear = new ArrayAdapter<CharSequence>(this, R.layout.spinner_right_layout);
	    adaptBirthyear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    fillWithBirthyears(adaptBirthyear);	    
	    spinnerBirth.setAdapter(adaptBirthyear);	 
	    spinnerBirth.post(new Runnable() {
	        public void run() {
	        	spinnerBirth.setOnItemSelectedListener(birthSelectListener);
	        }
	    });
	    
	    edittextCp = (EditText) findViewById(R.id.userdata_cp);	  	
	    // Any text change counts as an edit, including the setText call in fillDefaultInfo, which
	    // is why onResume clears the flag again afterwards.
	    edittextCp.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				bChangesMade = true;
			}
		});
      
	    reg_button = (Button) findViewById(R.id.userdata_start);
	    reg_button.setOnClickListener(registerClickListener);
	    
	    legal_button = (Button) findViewById(R.id.userdata_textbottom2);
	    legal_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Bundle extras = new Bundle();
				extras.putString("intent_browser_type", "legal_conditions");    	
		    	// Opens OtherBrowserActivity with the "legal_conditions" browser type in its
		    	// extras.
		    	startActivity(new Intent(UserDataActivity.this, OtherBrowserActivity.class).putExtras(extras));
			}
		});
	    
	    legal_button.setText(Html.fromHtml(getString(R.string.register_acept_tc2)));
			    
		// Replaces the empty User with the stored one; fillDefaultInfo reads it in onResume, and
		// the send thread falls back to its gender and birthdate.
		user=actionEx.GetUserFromDB();
		
		//text modification to indicate we are in Update window instead of Creation of User
		TextView text = (TextView)findViewById(R.id.userdata_text);
		text.setText(R.string.userdata_welcome_yoad);
		text = (TextView)findViewById(R.id.userdata_textbottom1);
		//Not visible the texts under the button "reg_button" 
		text.setVisibility(View.INVISIBLE);
		legal_button.setVisibility(View.INVISIBLE);
		//change the text in the button
		reg_button.setText(R.string.userdata_start_yoad);
		
		// Kept in a field because SendUserDataThread reads network state from its own thread.
		conManag = (ConnectivityManager)getSystemService (Context.CONNECTIVITY_SERVICE);
		
	}
	
	
	View.OnClickListener registerClickListener = new View.OnClickListener() {		  
		
		@Override							  
	  public void onClick(View v) {
		  // On failure, focus moves to the widget for invalidField: 0 country, 1 gender, 2
		  // postcode, 3 birth year.
		  if(allFieldsAreCorrect())
			  setUserData();
		  else
			     if(invalidField == 0)
			    	 spinnerCountry.requestFocus();
			     else
			     if (invalidField == 1)
			        spinnerGender.requestFocus();
			     else
			     if (invalidField == 2)
				     edittextCp.requestFocus();
			     else
			    if (invalidField == 3)
				   spinnerBirth.requestFocus();
	  }
	};
	
	/**
	 * Returns false so the touch is not consumed and the click listener still fires; it only
	 * changes the button text color on press and release.
	 */
	View.OnTouchListener RegisterTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				reg_button.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);
			else if (event.getAction() == MotionEvent.ACTION_UP)
				reg_button.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
			return false;
		}		
	};
	
	View.OnFocusChangeListener RegisterFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				reg_button.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);	
			else
				reg_button.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
		}		
	};
	
	  
	  AdapterView.OnItemSelectedListener countrySelectListener =
			  new AdapterView.OnItemSelectedListener() {			  
			  @Override			  
			  public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {				  
				  // A new country changes the postcode rules, so the field's input type and length
				  // limit are reset at once.
				  country=position;
				  updateCpFieldProperties();
				  bChangesMade = true;
			  }
		  			  
			  @Override			  
			  public void onNothingSelected(AdapterView<?> parent) { }	
		  
	};
	
	  AdapterView.OnItemSelectedListener genderSelectListener =
			  new AdapterView.OnItemSelectedListener() {			  
			  @Override			  
			  public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				  gender=position;				 
				  bChangesMade = true;
			  }
		  			  
			  @Override			  
			  public void onNothingSelected(AdapterView<?> parent) { }	
		  
	};
	
	  AdapterView.OnItemSelectedListener birthSelectListener =
			  new AdapterView.OnItemSelectedListener() {			  
			  @Override			  
			  public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				  // Position 0 is the blank entry (year 0, not chosen), so position 1 maps to the
				  // newest allowed year and each later position is one year older. For example,
				  // with a newest year of L, position 3 gives L-3+1 = L-2.
				  year=position==0?0:getLastBirthyear()-position+1;
				  bChangesMade = true;
			  }
		  			  
			  @Override			  
			  public void onNothingSelected(AdapterView<?> parent) { }				  
	};
	
	
	//fill automatically, if is possible, the gender, birthdate and CP for the user
	private void fillDefaultInfo(){
		// A stored country of 1 selects position 1; any other value falls back to position 0.
		if (user.getCountry()==1){
			spinnerCountry.setSelection(1);
			country=1;
		}
		else{
			spinnerCountry.setSelection(0);
			country=0;
		}	
		//the country can't be changed here
		spinnerCountry.setClickable(false);
		
		// Matched without case, "M" gives gender 1 and "F" gives gender 2; any other value shows
		// the blank entry and leaves the gender field as it was.
		if (user.getGender().equalsIgnoreCase("M")){
			gender=1;
			spinnerGender.setSelection(1);
		}else 
			if(user.getGender().equalsIgnoreCase("F")){
				gender=2;
				spinnerGender.setSelection(2);
			}else{
				spinnerGender.setSelection(0);
			}
			
		// Rules are set before setText, so the stored postcode passes through the length filter
		// for the country as it is written into the field.
		updateCpFieldProperties();	
		edittextCp.setText(user.getPostcode());
		// A birthdate that does not parse as an integer, such as an empty one, skips both steps,
		// leaving year and the birth spinner unchanged.
		try{
			year=Integer.parseInt(user.getBirthdate());
			int spinnerPos = adaptBirthyear.getPosition(user.getBirthdate());
			spinnerBirth.setSelection(spinnerPos);
		}catch(Exception e){}
		
	}
	
	//newest selectable birth year: users must be at least 18
	private int getLastBirthyear()
	{
		Calendar c = Calendar.getInstance();		
		// Subtracts 18 from the current calendar year; with a current year Y the list starts at
		// Y-18.
		return c.get(Calendar.YEAR)-18;
	}
		
	private void fillWithBirthyears(ArrayAdapter<CharSequence> array)
	{		
		// The blank entry makes position 0 mean "no year"; after it come years from the newest
		// down to 1900, so with a newest year L the adapter holds L-1899 years plus the blank.
		array.add(new String(""));
		int lastYear = getLastBirthyear();		
		for (int i=lastYear;i>=1900 ;i--)
			array.add(new String("")+i);
	}
	
	
	//fill the information in the CP field in function of the country
	private void updateCpFieldProperties()
	{	
		  InputFilter filter;
		  // Country 0 and unknown countries get free text without suggestions, limited to 9
		  // characters; country 1 gets a numeric keyboard limited to 5 characters.
		  if (country == 0)
		  {
			  edittextCp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			  filter = new InputFilter.LengthFilter(9);
		  }
		  else
			if(country == 1)
			{
				edittextCp.setInputType(InputType.TYPE_CLASS_NUMBER);
				filter = new InputFilter.LengthFilter(5);
			}
			else
			{
				edittextCp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				filter = new InputFilter.LengthFilter(9);
			}
		  // setFilters replaces every filter on the field, so only the length limit just chosen
		  // remains.
		  InputFilter[]fArray=new InputFilter[1];
		  fArray[0]=filter;
		  edittextCp.setFilters(fArray);		  
		  hideKeyboard();		 
	}
	

	/**
	 * Uses the postcode field's window token, so the keyboard is hidden for that window whichever
	 * field opened it.
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittextCp.getWindowToken(), 0);
	}
	
	
	private boolean allFieldsAreCorrect()
	{
		// Only the country choice and the postcode are checked here; country is tested first, so a
		// missing country hides any postcode error.
		boolean result = false;
		String errMsg = null;
		invalidField = -1;

		if (country == -1) {
			invalidField = 0;
			errMsg = getResources().getString(R.string.register_empty_error);
		} else if (!isCpValid()) {
			invalidField = 2;
			errMsg = getResources().getString(R.string.register_error_postcode);
		}

		// The dialog button already closes the dialog, so the listener needs no body.
		DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		// Only one dialog is shown, naming the first failure found.
		if (invalidField != -1) {
			new AlertDialog.Builder(UserDataActivity.this).setTitle(getResources().getString(R.string.error_title)).setMessage(errMsg)
						.setNeutralButton(getResources().getString(R.string.error_button), neutralListener).show();

		} else
			result = true;
		return result;
	}
	
	private boolean isCpValid() {
		boolean result = true;
		
		//get the typed CP
		String value = edittextCp.getText().toString();	
		
		// An empty postcode is accepted for every country, so the postcode is optional.
		if(value.length() == 0)return result;

		if (country == 1) 
		{			
			try
			{				
				// Country 1 needs exactly 5 characters that parse as an integer from 1001 to
				// 52999; "28001" passes, "00999" gives 999 and fails, and "28a01" throws and
				// fails.
				if(value.length() != 5)
					result = false;
				else
				{
					int numeric = Integer.parseInt(value);
					if(numeric < 1001 || numeric > 52999)
						result = false;
				}				
			}
			catch(Exception ex)
			{
				result = false;				
			}
		}
		else
			if(country == 0) 
			{
				// Country 0 accepts any characters with a length of 5 to 8; the input filter
				// allows 9, so a 9-character entry is typed but rejected here.
				if(value.length() < 5 || value.length() > 8)
					result = false;
			}
			else result = false;			

		return result;
	}
	
	//use of the BACK button
	public boolean onKeyDown (int keyCode, KeyEvent event){
		// Stays false unless the save dialog is shown, so other keys and a failed dialog fall
		// through to the default handling.
		boolean bResult = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK){			
			// With no edits, Back simply closes the screen.
			if(!bChangesMade){finish(); return true;}
			
			// set up dialog
			try{
				new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.changes_made_title))
				.setMessage(getResources().getString(R.string.changes_made_text))		
				.setNeutralButton(getResources().getString(R.string.changes_made_do_not_save), 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
						finish();
					}
				})
				.setPositiveButton(getResources().getString(R.string.changes_made_save),
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If validation fails, the error dialog appears and the screen stays open;
						// otherwise the data is sent and the screen closes on success.
						if(allFieldsAreCorrect())
							setUserData();
					}
				})
				.show();
				bResult = true;
			}catch(Exception ex){}
		}
		
		if(!bResult)
			return super.onKeyDown(keyCode, event);
			
		return bResult;
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
    protected void onResume()
    {
    	logger.log(Level.INFO, "UserDataActivity", "onResume", "begin");  
		FlurryAgent.logEvent("UserDataActivityResume");

		//poner isAppInBackground a false.
		SharedPreferences prefs = getSharedPreferences("Qustodian", MODE_PRIVATE);	    	
    	SharedPreferences.Editor edit = prefs.edit();
    	edit.putBoolean("isAppInBackground", false);	    	
    	// commit writes synchronously; a failure is only logged so resuming continues.
    	try{edit.commit();}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "UserDataActivity", "onResume", "Error save preferences." + ex.getMessage());
		}
    	
        super.onResume();
        
        // Fills the form only while nothing has been edited, so returning to the screen keeps the
        // user's unsaved choices.
        if(!bChangesMade){
        	fillDefaultInfo();
        	
        	// fillDefaultInfo's setText triggers the postcode watcher, so the flag must be cleared
        	// after filling or a later Back would ask to save.
        	bChangesMade = false;
        }
   }
	
	@Override
    protected void onPause()
    {
		logger.log(Level.INFO, "UserDataActivity", "onPause", "begin");    
		
		//poner isAppInBackground a true.		
    	SharedPreferences prefs = getSharedPreferences("Qustodian", MODE_PRIVATE);
    	
    	SharedPreferences.Editor edit = prefs.edit();
    	edit.putBoolean("isAppInBackground", true);    	
    	try{edit.commit();}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "UserDataActivity", "onPause", "Error save preferences." + ex.getMessage());
		}
    	
        super.onPause();
    }
	
	
	@Override
	protected void onStop(){
		super.onStop();
		logger.log(Level.INFO, "UserDataActivity", "onStop", "onStop");    

		// Dismisses the progress dialog when the screen stops; the result handlers check for null,
		// so a late result does not dismiss it twice.
		if(myProgressDialog != null){
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
		
		FlurryAgent.onEndSession(this);
	}
	  
    /**
     * Roaming and no-internet codes have their own messages; every other status, including server
     * codes, gets the default message.
     */
    private String getErrorMessage(int status){
    	
    	String message;
    	
		switch (status){
		case Constants.ERROR_ROAMING:
			//	|| httpCode == 7 = ErrorDialog
			message = getResources().getString(R.string.error_roaming);
			break;
		case Constants.ERROR_NO_INTERNET:
			//	|| httpCode == 8 = ErrorDialog
			message = getResources().getString(R.string.error_no_internet);
			break;
		default:
			message = getResources().getString(R.string.error_default);
			break;
		}
		return message;
	}
    
    /**
     * The dialog is built on the given context, but its title and button text come from this
     * activity's resources; any failure while showing it is ignored.
     */
    public void showErrorMessageDialog(Context context, String sMessage){  	 
	 	try
	 	{
			//set up dialog
			new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.error_title)).setMessage(sMessage).setNeutralButton(getResources().getString(R.string.error_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
	 	}catch(Exception ex){}  		 
	}
	
	/**
	 * The progress dialog cannot be cancelled, so it stays until the thread's result handler or
	 * onStop dismisses it.
	 */
	private void setUserData(){
		sendUserDataThread = new SendUserDataThread(UserDataActivity.this);
		myProgressDialog = new ProgressDialog(UserDataActivity.this);
		myProgressDialog.setTitle("");
		myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
		myProgressDialog.setCancelable(false);
		myProgressDialog.show();
		sendUserDataThread.start();
	}
	
	/**
	 * Copies the data entered by the user into the user object
	 */
	private void saveUserData(){
		
		// Gender 0 and year 0 keep the stored values, but the postcode is always overwritten, even
		// with an empty string.
		if (gender!=0){
			user.setGender(gender==1?"M":"F");
		}
		if (year!=0){
			user.setBirthdate(Integer.toString(year));
		}
		user.setPostcode(edittextCp.getText().toString());
		
	}
	
	//This montlet is for response of to set "User data" service.
	public class SendUserDataThread extends Thread{
				
		/**
		 * Starts at 500, so if the server call throws, the code stays 500 and the result goes to
		 * the ParseErrorThread branch.
		 */
		int httpCode;
		Context _context;
		
		SendUserDataThread(Context context)
		{		
			httpCode = 500;
			_context = context;
		}
		
		public void run(){	
			logger.log(Level.INFO, "UserDataActivity.SendUserDataThread", "run", "run");
			
			// With an active network the data is sent; otherwise a mobile network that is roaming
			// and unavailable gives the roaming code, and anything else gives the no-internet
			// code.
			if (conManag.getActiveNetworkInfo()!=null){				
				try{
					// Gender 0 and year 0 (not chosen) send the stored values, which saveUserData keeps.
					httpCode=actionEx.setUserData(gender==0?user.getGender():gender==1?"M":"F", edittextCp.getText().toString(), year==0?user.getBirthdate():Integer.toString(year));
				} catch (Exception e) {
					Log.i("Qustodian", "UserDataActivity.SendUserDataThread.run(): SessionExpiredException");
				}
				
			}
			else if(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null&&conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming()&&!conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()){
				//	SHOW ROAMING ERROR
				httpCode=Constants.ERROR_ROAMING;
				
			}else{
				//	SHOW NO INTERNET CONNECTION ERROR
				httpCode=Constants.ERROR_NO_INTERNET;
			}
			
			logger.log(Level.INFO, "UserDataActivity.SendUserDataThread", "run", "httpCode="+httpCode);
			// The result is handled on the UI thread because it updates dialogs, the database and
			// the activity's state.
			runOnUiThread(new Runnable()
			{
                public void run()
                {             	
                	// On success the user is reloaded from the database and the edits are applied
                	// to that copy before it is written back, so the saved values match what was
                	// sent.
                	if(httpCode == 200 || httpCode == 201)
                	{ 
                		//recuperar usuario de BD.
            			user=actionEx.GetUserFromDB();            			
            			//guardar cambios en el usuario
            			saveUserData();
            			//update user in DB                			            			
            			DBHelper dbHelper = new DBHelper(_context);
            			dbHelper.updateUser(user);
            			dbHelper.closeDB();
            			
            			FlurryAgent.logEvent("UserDataUpdatedInYoad");
            			
            			// Cleared before finish so no later check treats the sent edits as
            			// unsaved.
            			bChangesMade = false;
            			
    					//finish Activity;
            			finish();
                	}
                	else
                	{             		
                		if(myProgressDialog != null)
                		{
	                    	myProgressDialog.dismiss();
	            			myProgressDialog = null;
                		}
                    	
	                	// Roaming and no-internet codes are set locally by this thread, so no
	                	// server error text is fetched for them.
	                	if(httpCode == Constants.ERROR_ROAMING || httpCode == Constants.ERROR_NO_INTERNET)	                    	
	                		showErrorMessageDialog(_context, getErrorMessage(httpCode));	 
							
						else	
							try
							{ 		
								parseErrorThread = new ParseErrorThread(_context, httpCode);
								parseErrorThread.start();
							
							}catch(Exception ex){ }	
                	}              
                }
                
			});
		}
	}
	
	
	/**
	 * Fetches the server's error status through actionEx.parseError on its own thread, then on the
	 * UI thread closes the progress dialog, shows the server text or the default message, and
	 * reports it to Flurry with the numeric code as the error id.
	 */
	private class ParseErrorThread extends Thread
	{
		Context _context;
		int errorCode;		
		ServerStatus status = new ServerStatus();
		
		ParseErrorThread(Context context, int httpCode){		
			_context = context;
			errorCode = httpCode;
		}
		
		public void run(){			
			logger.log(Level.INFO, "UserDataActivity.ParseErrorThread", "run", "run");			
			actionEx.parseError(status);		
			logger.log(Level.INFO, "UserDataActivity.ParseErrorThread", "run", "ErrorId=" + status.getServerStatus());
			
			runOnUiThread(new Runnable()
			{
                public void run()
                {                			
                	if(myProgressDialog != null)
                	{
                		myProgressDialog.dismiss();
            			myProgressDialog = null;
                	}
        			
        			String sErrorDescription = status.getServerError();        			
        			
        			// A missing or empty server description falls back to the default error text
        			// so the dialog is never blank.
        			if(sErrorDescription == null || sErrorDescription.equals(""))
        				sErrorDescription = getResources().getString(R.string.error_default);
        			
        			showErrorMessageDialog(_context, sErrorDescription);
        			
        			FlurryAgent.onError(Integer.toString(errorCode), sErrorDescription, "UserDataActivity::ParseErrorThread");
                	                		                
                }
                
			});
	    }
	}
	
}
