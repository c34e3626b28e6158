package com.org.qustodian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.classes.SoundPlayerManager;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Screen;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.transactions.TransactionManager;
import com.org.qustodian.model.utils.ExpandListItem;
import com.org.qustodian.model.utils.FileUtils;
import com.org.qustodian.model.utils.LikeExpandListAdapter;
import com.org.qustodian.model.utils.UtilsView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * This class shows the input screen to get a free text answer.
 */
public class ScreenInputTextActivity extends Activity {
	// Constants
	/** Indicates that the user wants to finish the message.*/
	private static final int ACTIVITY_NOT_INTERESTED_FINISH = 3;

	/** The message log.*/
	private static LogManager logger = LogManager.getInstance();
	
	/** All screens of the message.*/
	private ArrayList<Screen> _screens;
	
	/** This screen.*/
	private Screen _screen;
	
	/** This screen id.*/
	private int _screenId;
	
	/** The user identifier. */
	private String userId;
	
	/** The sound player.*/
	private SoundPlayerManager _soundPlayerMgmt;
	
	/** The message to show.*/
	private Message msg; 
	
	/** Holds the input value.*/
	private EditText _screenEditText; 
	
	/** The text to show.*/
	private TextView _screenTextView;
	
	/** The image to show.*/
	private ImageView _screenImageView; 
	
	/** The scroll view.*/
	private ScrollView _scrollViewScreen;
	
	/** The button to go to the next screen.*/
	private ImageButton _nextBtn; 
	
	/** The button to share.*/
	private ImageButton _shareBtn; 
	
	/** The button to open the menu.*/
	private ImageButton btSideMenu;
	
	/** Input management.*/
	private InputMethodManager imm;
	
	/** The dialog boxes.*/
	private Dialog dialogEnterDontLike;
	
	/** The dialog boxes button Cancel.*/
	private Button dontLikeDialogCancelButton;
	
	/** The dialog boxes button Send.*/
	private Button dontLikeDialogSendButton;
	
	/** The dialog boxes edit text.*/
	private EditText dontLikeDialogText;
    
	/** The button to open the terms and conditions.*/
	private ImageButton btTC;
	
	/** The list of items of the expandable list in the menu.*/
	private ArrayList<ExpandListItem> ExpListItems;
    
	/** The layout.*/
    DrawerLayout mDrawerLayout;
	
	/** The list.*/
    ExpandableListView mDrawerList;
	
	/** The adapter of the list.*/
    LikeExpandListAdapter mMenuAdapter;
	
	/** Controls the sound player.*/
    private boolean _continueSound;
    
    /** OnCLick listener for the expandable list.*/
    ExpandableListView.OnChildClickListener DontLikeClickListener = new ExpandableListView.OnChildClickListener() {
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
		int childPosition, long id) {
			TransactionManager tManager= TransactionManager.getInstance(ScreenInputTextActivity.this);																				  								
			// The transaction is built before the switch, but only cases 0 and 1 add it. Case 2
			// leaves it unused, and Send builds its own.
			Transaction t = tManager.newScrNotInterestedTransaction(msg.getMessageId(),
	    			 								msg.getCampaignId(),
	    			 								_screenId,
	    			 								msg.getExpirationDate());
			mDrawerLayout.closeDrawer(mDrawerList);
			// childPosition follows the child order built in SetStandardGroups: 0 category, 1
			// brand, 2 other. The selection codes "1", "2" and "3" sent with the transaction
			// depend on that order, so reordering the menu changes what is recorded.
			switch (childPosition) {
					case 0:
						// Not interested - by category
						FlurryAgent.logEvent("DontLikeMessageCategory");
						t.addSelectionParam(String.valueOf(1),
														msg.getProductCategory());
						tManager.addTransaction(t);
						// Break away from the app
						Toast.makeText(ScreenInputTextActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
						finish();
						break;
					
					case 1:
						// Not interested - by brand
						FlurryAgent.logEvent("DontLikeMessageBrand");
						t.addSelectionParam(String.valueOf(2), 
											msg.getScreenHeader().getBrandName());
						tManager.addTransaction(t);
						// Break away from the app
						Toast.makeText(ScreenInputTextActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
						finish();
						break;
						
					case 2:
						// Not interested - Other. Enter Details.
						dialogEnterDontLike = new Dialog(ScreenInputTextActivity.this);
						// imm is kept in a field because the Send and Cancel listeners later use
						// it to hide the keyboard opened below.
						imm = (InputMethodManager) dialogEnterDontLike.getContext().getSystemService(
														Context.INPUT_METHOD_SERVICE);
				        dialogEnterDontLike.getWindow().setFlags(
				        		WindowManager.LayoutParams.FLAG_DIM_BEHIND, 
				        		WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				        dialogEnterDontLike.setTitle(R.string.not_interested_other_specify);
				        dialogEnterDontLike.setContentView(R.layout.enter_text_dialog); 
				        dialogEnterDontLike.show();
				        ImageView separator = (ImageView)dialogEnterDontLike.findViewById(R.id.dialog_separator_image);
						separator.setImageResource(R.drawable.dialog_divider_horizontal_light);
						
						// Set up the Cancel button.
						dontLikeDialogCancelButton = (Button) dialogEnterDontLike.findViewById(R.id.invite_friend_send_cancel_btn);
						// Cancel closes the dialog and the activity without adding any
						// transaction.
						dontLikeDialogCancelButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								dialogEnterDontLike.dismiss();
								finish();
								Toast.makeText(ScreenInputTextActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
							}
						});
						
						// Set up the Text editor.
						dontLikeDialogText = (EditText) dialogEnterDontLike.findViewById(R.id.invite_friend_number_text);
						dontLikeDialogText.setInputType(InputType.TYPE_CLASS_TEXT);
						dontLikeDialogText.addTextChangedListener(editTextWatcher);
						
						// Set up the Send button.
						dontLikeDialogSendButton = (Button) dialogEnterDontLike.findViewById(R.id.invite_friend_send_btn);
						dontLikeDialogSendButton.setOnClickListener(SendClickListener);
						
						// Send starts disabled and is enabled by editTextWatcher only once the
						// text is not empty.
						dontLikeDialogSendButton.setEnabled(false);
						
				        // Open the keyboard so the user can enter the details.
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
						
						break;
						
					default:
						break;
					}
					return true;
				}
	};
	
	/** On click listener for the dialog box to send.*/
    View.OnClickListener SendClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			dialogEnterDontLike.dismiss();
			TransactionManager tManager= TransactionManager.getInstance(ScreenInputTextActivity.this);																				  								
			Transaction t = tManager.newScrNotInterestedTransaction(msg.getMessageId(),
			    			 								msg.getCampaignId(),
			    			 								_screenId,
			    			 								msg.getExpirationDate());
			// The analytics parameter and the transaction both carry the reason as typed;
			// Transaction.toXml escapes it for XML.
			String sReason = dontLikeDialogText.getText().toString();
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("Reason", sReason);	
			FlurryAgent.logEvent("DontLikeMessageOther",parameters);
			t.addSelectionParam(String.valueOf(3),sReason);
			tManager.addTransaction(t);
			Toast.makeText(ScreenInputTextActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
			finish();
        }
	};
	
	/** Listener for the event of Edit Text Input change text.*/
	private final TextWatcher editTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			enableSendButton();
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	/** On click listener for the expandable list item 'interested'.*/
    ExpandableListView.OnGroupExpandListener LikeClickListener = new ExpandableListView.OnGroupExpandListener() {
		public void onGroupExpand(int groupPosition) {
			// Group 0 is the "interested" item, which has no children. Expanding it records a
			// like, and each new expansion adds another like transaction.
			if (groupPosition == 0) {
				// Interested (like)
				TransactionManager tManager= TransactionManager.getInstance(ScreenInputTextActivity.this);							
				Transaction t = tManager.newLikeTransaction(msg.getCampaignId(),
															msg.getMessageId(),
															msg.getExpirationDate());
				tManager.addTransaction(t);
				FlurryAgent.logEvent("LikeMessage");
				// End of process.
				Toast.makeText(ScreenInputTextActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		}
	};

	/** On click listener for the share button.*/
	View.OnClickListener ShareClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	shareMessage();
        }
	};
	
	
	/** On click listener for the side menu button.*/
	View.OnClickListener SideMenuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Open side Menu
        	mDrawerLayout.openDrawer(mDrawerList);
        }
    };
    
	/** On click listener for the customer's terms and conditions button.*/
	View.OnClickListener TermsConditionsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
    		// Keeps the sound going while the terms dialog is in front. onPause then skips pausing
    		// and onResume skips calling play, and onResume or the dialog's dismissal clears the flag.
    		_continueSound = true;
       		AlertDialog alert = new AlertDialog.Builder(v.getRootView().getContext()).create();
        	alert.setTitle(getResources().getString(R.string.about_terms));
        	if (msg.getScreenHeader().getTermsConditions().trim().equals(""))
        		alert.setMessage(getResources().getString(R.string.screen_terms_conditions_empty));
        	else
        		alert.setMessage(msg.getScreenHeader().getTermsConditions());
        	alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.alert_ok),
        			new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.dismiss();
        				}
        	});
        	alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		public void onDismiss(DialogInterface dialog) {
        			_continueSound = false;
        		}
        	});
        	alert.show();
    	}
	};
	
	/** OnClick listener to go to the next screen.*/
    View.OnClickListener NextClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	clickNextScreen();
        }
    };

	/**
	 * Called when the activity is first created. Sets up the layout, the side menu and
	 * the screen elements, and registers the screen as shown.
	 * @param savedInstanceState If the activity is being re-initialized after previously being
	 * shutdown then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). 
	 * Note: Otherwise it is null.
	 */
	@SuppressWarnings({"deprecation", "unchecked"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO, "ScreenInputTextActivity", "onCreate", "Input Screen");
		
		// The screen is locked to portrait, so rotation does not recreate the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_input_text);
		
		// Get the information of the screen to show:
		_screens = (ArrayList<Screen>) getIntent().getSerializableExtra("screens");
		// Defaults to screen 0 when the extra is missing.
		_screenId = getIntent().getIntExtra("screenIdToShow", 0);
		_screen = UtilsView.getScreen(_screens, _screenId);
		userId = getIntent().getStringExtra("userId");
		
		// Get the message to show:
		AppGlobals globals = (AppGlobals) getApplicationContext();
		// The message comes from the application object rather than the intent, so it must already
		// be set before this screen starts.
		msg = globals.getMessage();
		
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
       
        mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        // Create click listeners for list items
        mDrawerList.setOnChildClickListener(DontLikeClickListener);
        mDrawerList.setOnGroupExpandListener(LikeClickListener);
        
        ExpListItems = SetStandardGroups();
		mMenuAdapter = new LikeExpandListAdapter(ScreenInputTextActivity.this, 
											ExpListItems);
		
		// Set up the adapter
		mDrawerList.setAdapter(mMenuAdapter);
		
		// Get the layout elements
		_scrollViewScreen=(ScrollView)findViewById(R.id.scroll_view_screen);
		_screenTextView=(TextView)findViewById(R.id.screen_text_view);
		_screenImageView=(ImageView)findViewById(R.id.screen_image_view);
		_screenEditText=(EditText)findViewById(R.id.screen_edit_text);
		
		btTC = (ImageButton) findViewById(R.id.screen_terms_button);
		btTC.setOnClickListener(TermsConditionsClickListener);
		
		btSideMenu = (ImageButton) findViewById(R.id.screen_drawer_button);
		btSideMenu.setOnClickListener(SideMenuClickListener);
		
		// Get the 'next screen' button
		_nextBtn = (ImageButton) findViewById(R.id.screen_next_button);
		_nextBtn.setOnClickListener(NextClickListener);
		
		// Get the 'share' button
		_shareBtn = (ImageButton) findViewById(R.id.screen_share_button);
		_shareBtn.setOnClickListener(ShareClickListener);
		
		// Sharing is offered only when the message's open flag equals "true", ignoring case; any
		// other value hides the button.
		if (!msg.getIsOpen().equalsIgnoreCase("true")) {
			_shareBtn.setEnabled(false);
			_shareBtn.setVisibility(View.INVISIBLE);
		}
		
		logger.log(Level.INFO, "ScreenInputTextActivity", "onCreate", "screen id " + _screenId);
		
		// Show screen elements
		showElementsView();
		
		TransactionManager tManager= TransactionManager.getInstance(this);																				  								
		Transaction t = tManager.newScrShownTransaction(msg.getMessageId(),
            			 								msg.getCampaignId(),
            			 								_screenId,
            			 								msg.getExpirationDate());
		tManager.addTransaction(t);
			
		// Check if must play sound
		checkForSound();
		// Cleared so that the first onResume, which runs right after onCreate, calls play(true) on
		// a player that checkForSound may already have started.
		_continueSound = false;
		
		//Check if there's some action to do
		ActionExecute actionEx = new ActionExecute(this);
		
		boolean mustFinish = actionEx.checkActions(_screen.getAction(), msg.getMessageId(), 
												msg.getCampaignId(), _screenId, 
												msg.getExpirationDate());
		if (mustFinish) {
			// A true result from checkActions only stores the "deleteMsg" flag; this activity does
			// not finish itself here. A failed commit is ignored.
			SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("deleteMsg", true);					
			try {
				editor.commit();
			} catch (Exception ex) {
				// Nothing to do
			}
		}
		
	} // End onCreate

	/**
	 * Loads list of items for the expandable list (menu).
	 * @return All items to load in the list.
	 */
	public ArrayList<ExpandListItem> SetStandardGroups() {
        //Parent group
        ArrayList<ExpandListItem> listAll = new ArrayList<ExpandListItem>();
        //Item of list
        ArrayList<ExpandListItem> listNotInterested = new ArrayList<ExpandListItem>();
        
        //Interested in
        ExpandListItem interested = new ExpandListItem();
        interested.setName(getResources().getString(R.string.interested));
        interested.setIcon(R.drawable.thumb_up_like);
        interested.setTag(null);
        listAll.add(interested);
        
        //Not Interested in
        ExpandListItem notInterested = new ExpandListItem();
        notInterested.setName(getResources().getString(R.string.not_interested));
        notInterested.setIcon(R.drawable.thumb_down_dislike);
        
        //Child of Not Interesting
        ExpandListItem niCategory = new ExpandListItem();
        niCategory.setName(getResources().getText(R.string.not_interested_category)+" "+msg.getProductCategory());
        niCategory.setTag(null);
        listNotInterested.add(niCategory);
        
        ExpandListItem niBrand = new ExpandListItem();
        niBrand.setName(getResources().getText(R.string.not_interested_brand)+" "+msg.getScreenHeader().getBrandName());
        niBrand.setTag(null);
        listNotInterested.add(niBrand);
        
        ExpandListItem niOther = new ExpandListItem();
        niOther.setName(getResources().getText(R.string.not_interested_other_specify).toString());
        niOther.setTag(null);
        listNotInterested.add(niOther);
        
        notInterested.setItems(listNotInterested);
        listAll.add(notInterested);
        
        return listAll;
     }
	
	/**
	 * Enables the Send button on the dialog box when text is entered in the edit box.
	 */
	private void enableSendButton() {
		// The text is not trimmed, so whitespace alone enables Send.
		if (dontLikeDialogText.getText().toString().equals("")) {
			dontLikeDialogSendButton.setEnabled(false);
		} else {
			dontLikeDialogSendButton.setEnabled(true);
		}
    }
	
	/**
	 * Starts a Intent with the data to share.
	 */
	private void shareMessage() {						    
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		 
		String noTwShareMessage = msg.getShareTwMessage();
		if (noTwShareMessage != null) {
			int removeTw = noTwShareMessage.indexOf("via @");
			// Cuts the message at "via @" only when that text is not at index 0. For example,
			// "Great deal via @x" becomes "Great deal ". A message starting with "via @" is kept
			// whole.
			if (removeTw > 0 && removeTw < msg.getShareTwMessage().length()) {
				noTwShareMessage = msg.getShareTwMessage().substring(0, removeTw);
			}								    				
		}
		String noTwUrl = msg.getShareTwUrl();
		if (noTwUrl !=  null) {
			// Only the "&campaign=twitter" parameter is rewritten; URLs without it pass through
			// unchanged.
			noTwUrl = noTwUrl.replace("&campaign=twitter", "&campaign=share");
		}
		
		sharingIntent.putExtra(Intent.EXTRA_TEXT, 
				noTwShareMessage + " " + 
				noTwUrl);
	
		// The share transaction is added as soon as the chooser opens, whether or not the user
		// completes a share.
		startActivity(Intent.createChooser(sharingIntent, 
							getResources().getString(R.string.share_title)));
		
		// Register the transaction
		TransactionManager tManager= TransactionManager.getInstance(this);									
		Transaction t = tManager.newShareMessageTransaction(msg.getCampaignId(),																			    
		    								 				msg.getMessageId(),
		    								 				msg.getExpirationDate());
		tManager.addTransaction(t);
		
		FlurryAgent.logEvent("ShareMessage");
	}
	 
	/**
	 * On click of the next screen button registers the transaction of the input value and redirects to
	 * the next screen. 
	 */
	void clickNextScreen() {
		TransactionManager tManager= TransactionManager.getInstance(this);				
		
		// get the value, as typed (Transaction.toXml escapes it for XML)
		String textInput = _screenEditText.getText().toString();										    
										    
		// The input is recorded even when empty, and before any navigation, so it is saved
		// whatever the next step is.
		Transaction t = tManager.newScrInputTransaction(msg.getMessageId(),
		    			 								msg.getCampaignId(),
		    			 								_screenId,
		    			 								_screen.getInputScreen().getInputId(),
		    			 								textInput,
		    			 								msg.getExpirationDate());
		tManager.addTransaction(t);
										    										    												    
		// -1 marks the last screen: the sound is stopped and the message flow ends.
		int nextScreenId = _screen.getNextScreen();
		// last screen
		if (nextScreenId == -1) {
			// if playing a sound stop it
			if (_soundPlayerMgmt != null) {
				_soundPlayerMgmt.closePlayer();							    			  	
			} 
 		
			finish();
			
		} else {	
			// The next activity is picked by the type of the next screen, not of this one.
			int nextScreenType = UtilsView.getScreen(_screens, nextScreenId).getType();
			startNextScreen(_screens, nextScreenId, nextScreenType);
		}															    	
		// Checks if there's an url to open
		checkExtraURL();
	}
	
	/**
	 * On click back button.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Stops the sound before the default back handling closes the activity.
        	if (_soundPlayerMgmt != null) {
        		_soundPlayerMgmt.closePlayer();
        	} 
	    } 
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"	);
	  }
	 
	/**
	 * When the activity resumes, resumes the sound and marks the app as in foreground.
	 */
	@Override
	protected void onResume() {
		logger.log(Level.INFO, "ScreenInputTextActivity",  "onResume", "onResume");
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("userId",userId);				
		parameters.put("messageId",Integer.toString(msg.getMessageId()));	
		parameters.put("campaignId",Integer.toString(msg.getCampaignId()));
		FlurryAgent.logEvent("ScreenViewed");
		// Checks if there is sound to play
		if (_soundPlayerMgmt != null) {
			// A true flag is spent here: one resume is skipped, then normal resume playback
			// applies again.
			if (!_continueSound) {
				_soundPlayerMgmt.play(true);
			} else {
				_continueSound = false;
			}
		}	
    	SharedPreferences preferences= getSharedPreferences("Qustodian", MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	// Marks the app as in foreground; onPause sets the same key back to true.
    	editor.putBoolean("isAppInBackground", false);					
		try {
			editor.commit();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "ScreenInputTextActivity", "onResume", 
					   "Error guardando preferences:" + ex.getMessage());
		}
		super.onResume();
	}		
	
	/**
	 * On pause, pauses the sound and marks the app as in background.
	 */
	@Override
	protected void onPause() {		
		logger.log(Level.INFO, "ScreenInputTextActivity", "onPause", "onPause");
		// If there is sound playing, pauses it
		if (_soundPlayerMgmt != null && !_continueSound) {
			_soundPlayerMgmt.pause();
		}
    	SharedPreferences preferences= getSharedPreferences("Qustodian", MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean("isAppInBackground", true);					
		try {
			editor.commit();
		} catch (Exception ex) {
			logger.log(Level.INFO, "ScreenInputTextActivity", "onPause",
					   "Error guardando preferences:" + ex.getMessage());
		}
		super.onPause();
	}
	
	@Override
	  protected void onStop() {
	    super.onStop();		  
	    FlurryAgent.onEndSession(this);
	  }	
	
	/**
	 * Starts next activity.
	 * @param screens All screens of the message.
	 * @param screenIdToShow The screen id of the next screen.
	 * @param screenType The screen type of the next screen.
	 */
	public void startNextScreen(ArrayList<Screen> screens, int screenIdToShow, int screenType) {

		Intent intent;
		// Types 0 to 4 map to the five screen activities. Any other type starts nothing and leaves
		// this activity open.
		switch (screenType) {
			case 0: { // Info screen
				intent =new Intent(this, ScreenInfoActivity.class);
				// Only the screens, the id and the user are passed on; each screen reads the
				// message itself from AppGlobals.
				intent.putExtra("screens", screens);
				intent.putExtra("screenIdToShow", screenIdToShow);
				intent.putExtra("userId", userId);				
				startActivity(intent);	
				finish();
	    		break;
			}
			case 1: { // Options screen
				intent =new Intent(this, ScreenOptionsActivity.class);
				intent.putExtra("screens", screens);
				intent.putExtra("screenIdToShow", screenIdToShow);
				intent.putExtra("userId", userId);
				startActivity(intent);			
				finish();
	    		break;
			}
			case 2: { // Check box screen
				intent =new Intent(this, ScreenCheckBoxActivity.class);
				intent.putExtra("screens", screens);
				intent.putExtra("screenIdToShow", screenIdToShow);
				intent.putExtra("userId", userId);
				startActivity(intent);		
				finish();
	    		break;
			}
			case 3: { // Input text screen
				intent =new Intent(this, ScreenInputTextActivity.class);
				intent.putExtra("screens", screens);
				intent.putExtra("screenIdToShow", screenIdToShow);
				intent.putExtra("userId", userId);
				startActivity(intent);									
				finish();
	    		break;
			}
			case 4: { // Video screen
				intent =new Intent(this, ScreenVideoActivity.class);
				intent.putExtra("screens", screens);
				intent.putExtra("screenIdToShow", screenIdToShow);
				intent.putExtra("userId", userId);
				startActivity(intent);	
				finish();			
	    		break;
			}
		}			
	}
	
	/**
	 * Loads the screen info.
	 */
	@SuppressWarnings("deprecation")
	public void showElementsView() {
			
			int margin = 15, marginTopText=0;	
			int width, height;
			Bitmap bm;
			RelativeLayout.LayoutParams params;
			
			// Screen Background
			_scrollViewScreen.setBackgroundColor(msg.getScreenHeader().getScreenCommons().getBackgroundColor());
	
			// Image
			MultimediaResource img=_screen.getImage();
			if(img!=null){
				// Tries the bitmap cache first and falls back to the media file only on a miss. If
				// neither yields a bitmap, the image view stays as in the layout.
				bm = UtilsView.getBitmapFromCache(img.getName(), this);
		
				if(bm==null){
					String filename=FileUtils.getInstance(this).getMediaPathForReading(img);
					if (filename!=null) {
						bm = UtilsView.getBitmapFromFile(filename, this);
					}
				}		
				if (bm != null) {
					Display display = getWindowManager().getDefaultDisplay(); 
					// Scaled to the display size before its final width and height are used for
					// the view's layout.
					bm = UtilsView.resizeImage(bm, display.getWidth(), display.getHeight());
					_screenImageView.setImageBitmap(bm);		
					width=bm.getWidth();
					height=bm.getHeight();
					params = new RelativeLayout.LayoutParams(width, height);
					params.setMargins(margin, margin, margin, 0);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);	
					_screenImageView.setLayoutParams(params);
					// Pushes the text below the image with a 20 px gap. For example, an image 300
					// high gives a top margin of 320.
					marginTopText=height+20;
				}	
			}			
			
			// Text
			String text=_screen.getText();
			// An empty text leaves the text view as in the layout and its top margin unset.
			if(!text.equals("")){
				_screenTextView.setText(text);	
				_screenTextView.setTextColor(msg.getScreenHeader().getScreenCommons().getBackgroundTextColor());
				_screenTextView.setTextSize(UtilsView.getTextSizeMsg(this));
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(margin, marginTopText, margin, 0);
				_screenTextView.setLayoutParams(params);
				// to show the links
				Linkify.addLinks(_screenTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
				marginTopText=marginTopText+margin*2;
			}
			
			_screenEditText.setTextSize(UtilsView.getTextSizeMsg(this));
			
	}

	/**
	 * Checks if there is sound to play.
	 */
	public void checkForSound() {

		MultimediaResource mr;
		String m;
		String f, t, fPlaying;
		
		mr = _screen.getSound();
		// Type 2 is an audio resource
		if (mr != null && mr.getType() == 2) {
			// There is sound to play
			_soundPlayerMgmt = SoundPlayerManager.getInstance();
			try {
				m = mr.getName();
				f = mr.getUrl();
				t = _soundPlayerMgmt.getSource();
	                			
	            // A sound resource with no URL stops any playing sound instead of keeping it.
	            if (f == null || f.compareTo("") == 0) {
	            	// Should not play any sound
	            	_soundPlayerMgmt.closePlayer();
	            } else {
	            	// Get the file names to compare
	            	fPlaying = getNameMR(t);
	            	// The short name of the new resource comes from its name, while the playing
	            	// one comes from the player's source. They are compared after the same
	            	// stripping. A null source gives a null short name, so equals is false and the
	            	// new sound is loaded.
	            	f = getNameMR(m);
					// Check if the sound that is playing is the same
	            	if (f.equals(fPlaying)) {
	            		// There is sound playing and it is the same
	            		// Nothing to do, just verify that it is started
	            		_soundPlayerMgmt.play(true);
	            	} else {
	            		if (t != null) {
	            			_soundPlayerMgmt.closePlayer();
	            		}
	            		// Sound to play is different, change it
	            		m = FileUtils.getInstance(this).getMediaPathForReading(mr);
	            		if(m==null){
							_soundPlayerMgmt.setSoundUrl(this, mr.getUrl());
						}
						else{
							//the filename without the last part; m='data/...xxx/gif.1234.jpg'
							m=m.substring(0, m.lastIndexOf('/'));
							_soundPlayerMgmt.setSoundFile(mr.getName(), m+File.separator);
						}
	            		_soundPlayerMgmt.play(false);
	            	}
	            }
			}
			catch (Exception ex) {
				logger.log(Level.SEVERE, "ScreenInputTextActivity", "checkForSound", "Exception = " + ex.getMessage());
			}
		} else {
			// There are not sounds to play
			if (_soundPlayerMgmt != null) {
				_soundPlayerMgmt.closePlayer();
			}
		}
	}
	
	/**
	 * Gets de short name of a multimedia resource.
	 * @param name The file to shorten.
	 */
	public String getNameMR(String name) {
		// Drops everything up to and including an underscore, at most three times; null is
		// returned as null. After each cut, scanning resumes at the next index of the shortened
		// string, not at its start. For example, "x_y_z.mp3" becomes "y_z.mp3", because the
		// underscore now at index 1 is never checked.
		int i = 0, countIds=3;
		
		if (name != null) {
			while (i < name.length() && countIds > 0) {
				if (name.charAt(i) == '_') {
					name = name.substring(i + 1);
					countIds--;
				}
				i++;
			}
		}
		return name;
	}

	/**
	 * Checks if there is a url to open.
	 */
	public void checkExtraURL() {

		String url; 
		
		// Verify if has a extra URL
		url = _screen.getUrl().trim();
		
		if (!url.equals("")) {
			// Save information on DB
			TransactionManager tManager= TransactionManager.getInstance(this);									
			// The click is recorded before the URL is opened, so it is stored even if no activity
			// can open it.
			Transaction t = tManager.newMsgUrlClickedTransaction(msg.getMessageId(),
				    			 								msg.getCampaignId(),
				    			 								_screenId,
				    			 								msg.getExpirationDate());
			tManager.addTransaction(t);
			// Open URL
			logger.log(Level.INFO, "ScreenInputTextActivity", "checkExtraUrl", "url " + url);
			try {
				// A failure to start a viewer is only logged, so a bad URL does not stop the flow.
				startActivity(new Intent(Intent.ACTION_VIEW, 
											Uri.parse(url)));
			} catch (Exception ex) {
				// Nothing to do, just catch the error
				logger.log(Level.INFO, "ScreenInputTextActivity", "checkExtraURL", "Exception = " + ex.getMessage());
			}
		}
	}

	/** When the activity that is launched has a result, it will call this method so that we can get the results 
	 * @param requestCode The code sent when launching this activity for result. 
	 * @param resultCode The code sent when the new activity was created and returned.
	 * @param intent Have put the new activity with putExtra().
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	
	    // Finishes this screen when request code 3 returns RESULT_OK.
	    if (requestCode == ACTIVITY_NOT_INTERESTED_FINISH && resultCode == RESULT_OK) {
	    	finish();
	    }
	}
}
