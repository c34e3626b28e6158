/*
 * Shows one multiple-choice screen of the interactive message that AppGlobals holds, building its
 * image, text and one button per option. It records each user action as a transaction through
 * TransactionManager. onCreate reads the screen list and the target id from the intent, builds the
 * views, logs a "screen shown" transaction, starts the screen's sound and runs its actions.
 * Tapping an option stores the choice and then either ends the message (next id -1) or passes the
 * same screen list to the activity that matches the next screen's type. A side drawer offers like
 * and not-interested feedback, and the _continueSound flag links the terms dialog with onPause and
 * onResume.
 */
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.org.qustodian.model.beans.Option;
import com.org.qustodian.model.beans.Screen;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.transactions.TransactionManager;
import com.org.qustodian.model.utils.ExpandListItem;
import com.org.qustodian.model.utils.FileUtils;
import com.org.qustodian.model.utils.LikeExpandListAdapter;
import com.org.qustodian.model.utils.UtilsView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Activity to show a Screen with a message and options to go to another screen
 */
public class ScreenOptionsActivity extends Activity
{
	
	private static LogManager logger=LogManager.getInstance();
	/**
	 * Request code compared in onActivityResult; a result with this code and RESULT_OK closes this
	 * screen.
	 */
	private static final int ACTIVITY_NOT_INTERESTED_FINISH = 3; 
	private TextView _screenTextView;
	private ImageView _screenImageView;
	private LinearLayout optionsList;
	/**
	 * The options of the current screen's input. showElementsView may reorder this vector in
	 * place, and the option buttons' tags index into that reordered order.
	 */
	private Vector<Option> _options;
	private int _screenId;
	private String userId;
	private ImageButton _shareBtn;
	private ImageButton _nextBtn;
	private Screen _screen;
	private ArrayList<Screen> _screens;
	private ScrollView _scrollViewScreen;
	/**
	 * When true, the next onPause leaves the sound playing and the next onResume skips restarting
	 * it. onResume resets it to false after skipping once.
	 */
	private boolean _continueSound;
	private SoundPlayerManager _soundPlayerMgmt;
	/**
	 * Message shared through AppGlobals; every transaction built here takes its message id,
	 * campaign id and expiration date from it.
	 */
	private Message msg;
	private ImageButton btSideMenu;
	private ImageButton btTC;
	private Dialog dialogEnterDontLike;
	private EditText dontLikeDialogText;
	private Button dontLikeDialogCancelButton;
	private Button dontLikeDialogSendButton;
	private InputMethodManager imm;
	DrawerLayout mDrawerLayout;
	ExpandableListView mDrawerList;
	LikeExpandListAdapter mMenuAdapter;
	private ArrayList<ExpandListItem> ExpListItems;
	
    /**
     * Handles the children of the "not interested" drawer group. childPosition follows the order
     * in which SetStandardGroups adds them: 0 category, 1 brand, 2 free text.
     */
    ExpandableListView.OnChildClickListener DontLikeClickListener=new ExpandableListView.OnChildClickListener() {  
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
        {
        	TransactionManager tManager = TransactionManager.getInstance(ScreenOptionsActivity.this);
        	// Built before the switch, but only cases 0 and 1 store it. The free-text path builds
        	// its own transaction in SendClickListener once the user sends.
        	Transaction t=tManager.newScrNotInterestedTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
        	mDrawerLayout.closeDrawer(mDrawerList);
        	switch(childPosition){
        	case 0:
        		FlurryAgent.logEvent("DontLikeMessageCategory");
				// Selection key "1" marks a category rejection, "2" a brand rejection and "3" a
				// typed reason. The value is the category, brand or text itself.
				t.addSelectionParam(String.valueOf(1),msg.getProductCategory());
				tManager.addTransaction(t);
				Toast.makeText(ScreenOptionsActivity.this,R.string.saved,Toast.LENGTH_SHORT).show();
				finish();
        		break;
        	case 1:
        		FlurryAgent.logEvent("DontLikeMessageBrand");
        		t.addSelectionParam(String.valueOf(2),msg.getScreenHeader().getBrandName());
        		tManager.addTransaction(t);
        		Toast.makeText(ScreenOptionsActivity.this,R.string.saved,Toast.LENGTH_SHORT).show();
        		finish();
        		break;
        	case 2:
        		// Opens a text dialog instead of storing anything yet. The transaction is stored
        		// later by SendClickListener.
        		dialogEnterDontLike=new Dialog(ScreenOptionsActivity.this);
        		imm = (InputMethodManager)dialogEnterDontLike.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        		dialogEnterDontLike.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        		dialogEnterDontLike.setTitle(R.string.not_interested_other_specify);
        		dialogEnterDontLike.setContentView(R.layout.enter_text_dialog);
        		dialogEnterDontLike.show();
        		ImageView dialogSeparator=(ImageView)dialogEnterDontLike.findViewById(R.id.dialog_separator_image);
        		dialogSeparator.setImageResource(R.drawable.dialog_divider_horizontal_light);
        		dontLikeDialogCancelButton=(Button)dialogEnterDontLike.findViewById(R.id.invite_friend_send_cancel_btn);
        		// Cancel hides the keyboard, dismisses the dialog and finishes the activity
        		// without adding a transaction.
        		dontLikeDialogCancelButton.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v)
                    {
                    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    	dialogEnterDontLike.dismiss();
                    	finish();
                    	Toast.makeText(ScreenOptionsActivity.this,R.string.saved,Toast.LENGTH_SHORT).show();
                    }
                });
        		dontLikeDialogText=(EditText)dialogEnterDontLike.findViewById(R.id.invite_friend_number_text);
        		dontLikeDialogText.setInputType(InputType.TYPE_CLASS_TEXT);
        		// The watcher runs enableSendButton after every edit, so Send becomes usable as
        		// soon as the box holds text.
        		dontLikeDialogText.addTextChangedListener(editTextWatcher);
        		dontLikeDialogSendButton=(Button)dialogEnterDontLike.findViewById(R.id.invite_friend_send_btn);
        		dontLikeDialogSendButton.setOnClickListener(SendClickListener);
        		// Starts disabled because the box is empty when the dialog first opens.
        		dontLikeDialogSendButton.setEnabled(false);
        		// Forces the soft keyboard up for typing. Both dialog buttons hide it again
        		// through the same imm before dismissing.
        		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
        		break;
        	}
        	// Returning true marks the child click as handled.
        	return true;
        }  
     };
	
	/**
	 * Sends the typed reason. It hides the keyboard and closes the dialog before storing, then
	 * finishes the activity.
	 */
	View.OnClickListener SendClickListener=new View.OnClickListener(){
        public void onClick(View v)
        {
        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	dialogEnterDontLike.dismiss();
        	TransactionManager tManager = TransactionManager.getInstance(ScreenOptionsActivity.this);
        	Transaction t=tManager.newScrNotInterestedTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
        	// The reason goes as typed to both the analytics event and the stored selection;
        	// Transaction.toXml escapes it for XML.
        	String sReason=dontLikeDialogText.getText().toString();
        	Map<String,String> parameters= new HashMap<String, String>();
        	parameters.put("Reason",sReason);
        	FlurryAgent.logEvent("DontLikeMessageOther",parameters);
        	
        	t.addSelectionParam(String.valueOf(3),sReason);
        	tManager.addTransaction(t);
        	Toast.makeText(ScreenOptionsActivity.this,R.string.saved,Toast.LENGTH_SHORT).show();
        	finish();
        }
    };
	
	/**
	 * Only afterTextChanged does work; the other two callbacks are left empty.
	 */
	private final TextWatcher editTextWatcher = new TextWatcher()
	{
	                public void afterTextChanged(Editable s){
	                	enableSendButton();
	                }

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after)
					{
						
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count)
					{
						
						
					}
	};
    
    /**
     * Group 0 is the "interested" item, which has no children, so expanding it acts as a tap. Each
     * expand event for it stores one like transaction. Expanding group 1 only reveals its
     * children.
     */
    ExpandableListView.OnGroupExpandListener LikeClickListener=new ExpandableListView.OnGroupExpandListener() {  
        public void onGroupExpand(int groupPosition)
        {
        	if(groupPosition==0){
        	TransactionManager tManager = TransactionManager.getInstance(ScreenOptionsActivity.this);
        	Transaction t=tManager.newLikeTransaction(msg.getCampaignId(),msg.getMessageId(), msg.getExpirationDate());
        	tManager.addTransaction(t);
        	FlurryAgent.logEvent("LikeMessage");
			Toast.makeText(ScreenOptionsActivity.this,R.string.saved,Toast.LENGTH_SHORT).show();
			mDrawerLayout.closeDrawer(mDrawerList);
        	}
        }  
    };
	
	View.OnClickListener ShareClickListener=new View.OnClickListener(){
        public void onClick(View v)
        {
        	shareMessage();
        }
    };
	
	View.OnClickListener SideMenuClickListener=new View.OnClickListener(){
        public void onClick(View v)
        {
        	mDrawerLayout.openDrawer(mDrawerList);
        }
    };
        
    View.OnClickListener TermsConditionsClickListener=new View.OnClickListener(){
        public void onClick(View v)
        {
        	// Keeps the sound running while the dialog is shown: onPause skips its pause and
        	// onResume skips restarting playback. The flag is cleared when the dialog is dismissed.
        	_continueSound=true;
        	AlertDialog alert = new AlertDialog.Builder(v.getRootView().getContext()).create();
        	alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		public void onDismiss(DialogInterface dialog)
        		{
        			_continueSound=false;
        		}
        	});
	        alert.setTitle(getResources().getString(R.string.about_terms));
	        // A blank or whitespace-only terms text is replaced by a fixed "no terms" string. For
	        // example, "   " trims to "" and shows the fallback.
	        if( (msg.getScreenHeader().getTermsConditions()).trim().equals("")){
	        	alert.setMessage(getResources().getString(R.string.screen_terms_conditions_empty));
		    } else{
		    	alert.setMessage(msg.getScreenHeader().getTermsConditions());
		    }
	        
	        alert.setButton(AlertDialog.BUTTON_NEUTRAL,getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) 
	        	{
	        		dialog.dismiss();
	        	}
	        });
	        alert.show();
        }
     };
     
     /**
      * Handles taps on the option buttons built in showElementsView. The button's tag is its index
      * into _options after any reordering.
      */
     View.OnClickListener optionClickListener=new View.OnClickListener(){
        public void onClick(View v) 
        { 
            	Integer position = (Integer)v.getTag(); 
            	Option op = null;
            	int nextScreenId=0;
            	// With no options, op stays null and nextScreenId stays 0.
            	if (_options.size()>0)
            	{
            	  op=_options.elementAt(position);
                  nextScreenId=op.getNextScreenId();
            	}
            	// Save option of user
            	TransactionManager tManager = TransactionManager.getInstance(ScreenOptionsActivity.this);
            	// The chosen option is stored under the screen input's id, as input id → option
            	// id, before any navigation happens.
            	Transaction t=tManager.newScrRadioButtonTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
            	t.addSelectionParam(String.valueOf(_screen.getInputScreen().getInputId()),String.valueOf(op.getOptionId()));
            	tManager.addTransaction(t);
                
                
                // A next screen id of -1 ends the interactive message. The sound player is closed
                // first, so the sound doesn't outlive the message.
                if (nextScreenId==-1) 
                { 
                	// Si el id de la pantalla es -1 se termina
                	// el mensaje interactivo.
                	// Se cierra el reproductor del sonido y se cierra esta activity
                	if(_soundPlayerMgmt!=null)
                	{
            	    	_soundPlayerMgmt.closePlayer();
                    }
                	finish();
                }
                else
                {
                	// Despliegue la siguiente pantalla
                	int nextScreenType = UtilsView.getScreen(_screens, nextScreenId).getType();
                	startNextScreen(_screens, nextScreenId, nextScreenType); 
                }
                // Si existe una url extra para lanzar en alguna opción
                // mostrar el mensaje
                checkExtraURL();
          }			
      };
       
       
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger.log(Level.INFO, "ScreenOptionsActivity", "onCreate", "start");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_options);
        // The current message comes from the application object, not from the intent. Only the
        // screen list, the screen id and the user id travel in extras.
        AppGlobals globals = (AppGlobals)getApplicationContext();
        msg=globals.getMessage();
        _screens = (ArrayList<Screen>)getIntent().getSerializableExtra("screens");
        // A missing extra falls back to screen id 0.
        _screenId = getIntent().getIntExtra("screenIdToShow", 0);
        _screen = UtilsView.getScreen(_screens, _screenId);
        userId = getIntent().getStringExtra("userId");
        // _options refers to the screen's own option vector, so reordering it changes the screen
        // object as well.
        _options = _screen.getInputScreen().getOptions();
        _scrollViewScreen = (ScrollView)findViewById(R.id.scroll_view_screen);
        
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        mDrawerList.setOnChildClickListener(DontLikeClickListener);
        mDrawerList.setOnGroupExpandListener(LikeClickListener);
        // The order of the groups built here must match the positions checked in LikeClickListener
        // and DontLikeClickListener.
        ExpListItems = SetStandardGroups();
		mMenuAdapter = new LikeExpandListAdapter(this, ExpListItems);
		mDrawerList.setAdapter(mMenuAdapter);
        
        
        _screenTextView = (TextView)findViewById(R.id.screen_text_view);
        _screenImageView = (ImageView)findViewById(R.id.screen_image_view);
        optionsList = (LinearLayout)findViewById(R.id.screen_options);
        
        btTC = (ImageButton)findViewById(R.id.screen_terms_button);  
        btTC.setOnClickListener(TermsConditionsClickListener);
        
        btSideMenu = (ImageButton)findViewById(R.id.screen_drawer_button);  
        btSideMenu.setOnClickListener(SideMenuClickListener);
        
        _nextBtn = (ImageButton)findViewById(R.id.screen_next_button);
        _shareBtn = (ImageButton)findViewById(R.id.screen_share_button);  
        
        _shareBtn.setOnClickListener(ShareClickListener);
        // Sharing is available only when the message's open flag is "true", in any letter case.
        if(!msg.getIsOpen().equalsIgnoreCase("true")){
        	 _shareBtn.setEnabled(false);
        	 _shareBtn.setVisibility(View.INVISIBLE);
        }
        // When the screen has options, the next button is disabled, so the user moves on only by
        // choosing an option.
        if(_options.size()>0){
        	_nextBtn.setEnabled(false);
        }
        
        logger.log(Level.INFO, "ScreenOptionsActivity", "onCreate", "screen id "+_screenId);
        
        // Views are filled before the "shown" transaction is stored and before sound starts.
        showElementsView();
        
        //We store the whole information of the transaction (transaction = reading of a screen)
        TransactionManager tManager = TransactionManager.getInstance(ScreenOptionsActivity.this);
        // One "screen shown" transaction is added each time this activity is created.
        Transaction t=tManager.newScrShownTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
    	tManager.addTransaction(t);
    	
    	checkForSound();
    	// Cleared after checkForSound so that the first onResume goes through its normal
    	// play(true) path.
    	_continueSound=false;
        
        ActionExecute actionEx=new ActionExecute(this);
        // When checkActions returns true, the "deleteMsg" flag is saved in the "Qustodian"
        // preferences. A failed commit is ignored.
        if(actionEx.checkActions(_screen.getAction(),msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate())==true){
        	SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
	    	SharedPreferences.Editor editor = preferences.edit();
	    	editor.putBoolean("deleteMsg", true);
	    	try	{
	    		editor.commit();
	    	} catch (Exception e) {}
        }
    }
    
    /**
     * Builds the drawer's two groups: index 0 "interested" with no children, and index 1 "not
     * interested" with three children. The category and brand children append the message's own
     * category and brand names to their labels.
     */
    public ArrayList<ExpandListItem> SetStandardGroups() 
	{

		ArrayList<ExpandListItem> listAll=new ArrayList<ExpandListItem>();
		ArrayList<ExpandListItem> listSubItems=new ArrayList<ExpandListItem>();

		
		//Elements to fill the items
		ExpandListItem interested = new ExpandListItem();
		interested.setName(getResources().getString(R.string.interested));
		interested.setIcon(R.drawable.thumb_up_like);
        interested.setTag(null);
        listAll.add(interested);
        
        ExpandListItem notInterested = new ExpandListItem();
        notInterested.setName(getResources().getString(R.string.not_interested));
        notInterested.setIcon(R.drawable.thumb_down_dislike);
        ArrayList<ExpandListItem> listNotInterested=new ArrayList<ExpandListItem>();
        
        ExpandListItem niCategory = new ExpandListItem();
        niCategory.setName((String) getResources().getText(R.string.not_interested_category) + " " + msg.getProductCategory());
        niCategory.setTag(null);
        listNotInterested.add(niCategory);
        
        ExpandListItem niBrand = new ExpandListItem();
        niBrand.setName((String) getResources().getText(R.string.not_interested_brand) + " "  + msg.getScreenHeader().getBrandName());
        niBrand.setTag(null);
        listNotInterested.add(niBrand);
        
        ExpandListItem niOther = new ExpandListItem();
        niOther.setName((String) getResources().getText(R.string.not_interested_other_specify));
        niOther.setTag(null);
        listNotInterested.add(niOther);
        
        notInterested.setItems(listNotInterested);
        listAll.add(notInterested);
        return listAll;
	}
    
    /**
     * Any non-empty text enables Send, including text made only of spaces; an empty box disables
     * it.
     */
    private void enableSendButton()
    {
        //The send button is only enabled when the EditText is not empty
        if(dontLikeDialogText.getText().toString().equals(""))
                dontLikeDialogSendButton.setEnabled(false);
        else
                dontLikeDialogSendButton.setEnabled(true);
    }
    
    /**
     * Builds a plain-text ACTION_SEND intent from the message's Twitter share text and URL, lets
     * the user pick the target, then stores a share transaction and logs a FlurryAgent event.
     */
    private void shareMessage()
    {
    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    	sharingIntent.setType("text/plain");
    	String noTwShareMessage = msg.getShareTwMessage();
    	//We removed the Twitter specific information from the C/TW message
    	if (noTwShareMessage!=null){
    		// Cuts the text at "via @" only when that marker sits after the first character. For
    		// example, "Great offer via @shop" becomes "Great offer ", while a text that starts
    		// with "via @" is kept whole.
    		int removeTw = noTwShareMessage.indexOf("via @");
	    	if (removeTw>0 && removeTw<msg.getShareTwMessage().length()){
	    		noTwShareMessage = msg.getShareTwMessage().substring(0,removeTw);
	    	}
    	}
    	
    	// In the URL, the campaign parameter value twitter becomes share, for example
    	// "...&campaign=twitter" becomes "...&campaign=share".
    	String noTwUrl = msg.getShareTwUrl();
    	if (noTwUrl!=null){
    		noTwUrl = noTwUrl.replace("&campaign=twitter", "&campaign=share");
    	}
    	
    	//We prepared the C/TW URL for message sharing
    	//The parameter campaign will have the value share instead of twitter.
    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, noTwShareMessage + " " + noTwUrl);
    	startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_title)));
    	
    	// The transaction is stored right after the chooser starts, whether or not the user
    	// completes a share.
    	TransactionManager tManager = TransactionManager.getInstance(ScreenOptionsActivity.this);
    	Transaction t=tManager.newShareMessageTransaction(msg.getCampaignId(), msg.getMessageId(), msg.getExpirationDate());
    	tManager.addTransaction(t);
    	
    	FlurryAgent.logEvent("ShareMessage");
    }
    
    @Override
  	public boolean onKeyDown(int keyCode, KeyEvent event){
  		// Back closes the sound player before the default handling runs, so the sound stops with
  		// the screen.
  		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
  			if(_soundPlayerMgmt!=null)
            {
  				_soundPlayerMgmt.closePlayer();
            }
  		}
  		return super.onKeyDown(keyCode, event);
  	}
    
    @Override
    public void onStart()
    { 
	 super.onStart();
     // Starts the FlurryAgent session that onStop ends.
     FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }
    
    @Override
	protected void onResume(){
		logger.log(Level.INFO, "ScreenOptionsActivity", "onResume", "onResume");
		Map<String,String> parameters= new HashMap<String, String>();
		parameters.put("userId", userId);
		parameters.put("messageId", Integer.toString(msg.getMessageId()));
		parameters.put("campaignId", Integer.toString(msg.getCampaignId()));
		FlurryAgent.logEvent("ScreenViewed");
		if(_soundPlayerMgmt!=null)
		{
			if(!_continueSound)
			{
				_soundPlayerMgmt.play(true);
			} else {
				_continueSound=false;
			}
		}
		SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean("isAppInBackground", false);

    	try
    	{
    		editor.commit();
    	} catch (Exception ex) {
    		logger.log(Level.SEVERE, "ScreenOptionsActivity", "onResume", "Error guardando preferences:" + ex.getMessage());
    	}
		super.onResume();	
	}	
    
    @Override
	protected void onPause(){
		logger.log(Level.INFO, "ScreenOptionsActivity", "onPause", "onPause");
		// Pauses the sound unless _continueSound is set, then writes isAppInBackground=true. This
		// mirrors onResume.
		if(_soundPlayerMgmt!=null && !_continueSound)
		{
	    	_soundPlayerMgmt.pause();
		}
		SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean("isAppInBackground", true);
	    try
    	{
    		editor.commit();
    	} catch (Exception ex) {
    		logger.log(Level.SEVERE, "ScreenOptionsActivity", "onPause", "Error guardando preferences:" + ex.getMessage());
    	}
		super.onPause();	
	}	
    
    @Override
    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
	
	/**
	 * Inicia la siguiente pantalla del mensaje
	 * de acuerdo al tipo especificado.
	 * @param list lista de pantallas del mensaje
	 * @param screenId id de la siguiente pantalla
	 * @param screenType tipo de la siguiente pantalla.
	 */
	public void startNextScreen(ArrayList<Screen> list,int screenId,int screenType)
	{
		// Each supported type gets the same three extras: screen list, target id and user id. This
		// activity then finishes, so the back button doesn't return to an answered screen.
		Intent screenIntent;
		// Types map to activities: 0 info, 1 options (this class), 2 checkboxes, 3 text input, 4
		// video.
		switch(screenType)
		{
		case 0:
			screenIntent = new Intent(this, ScreenInfoActivity.class);
			screenIntent.putExtra("screens", list);
			screenIntent.putExtra("screenIdToShow", screenId);
			screenIntent.putExtra("userId", userId);
			startActivity(screenIntent);
			finish();
			break;
		case 1:
			screenIntent = new Intent(this, ScreenOptionsActivity.class);
			screenIntent.putExtra("screens", list);
			screenIntent.putExtra("screenIdToShow", screenId);
			screenIntent.putExtra("userId", userId);
			startActivity(screenIntent);
			finish();
			break;
		case 2:
			screenIntent = new Intent(this, ScreenCheckBoxActivity.class);
			screenIntent.putExtra("screens", list);
			screenIntent.putExtra("screenIdToShow", screenId);
			screenIntent.putExtra("userId", userId);
			startActivity(screenIntent);
			finish();
			break;
		case 3:
			screenIntent = new Intent(this, ScreenInputTextActivity.class);
			screenIntent.putExtra("screens", list);
			screenIntent.putExtra("screenIdToShow", screenId);
			screenIntent.putExtra("userId", userId);
			startActivity(screenIntent);
			finish();
			break;
			
		case 4:
			screenIntent = new Intent(this, ScreenVideoActivity.class);
			screenIntent.putExtra("screens", list);
			screenIntent.putExtra("screenIdToShow", screenId);
			screenIntent.putExtra("userId", userId);
			startActivity(screenIntent);
			finish();
			break;
		// An unknown type starts nothing and leaves this activity open.
		default:
			break;
		}
	}
	
	/**
	 * Fills the screen's views: background color, an optional image, the linkified text, and one
	 * button per option. Options marked random are shuffled first.
	 */
	public void showElementsView()
	{
		// The margin is in pixels and is used for the image, the text and the option buttons
		// alike.
		int margin=15;
		int marginTopText=0;
    	
		// Background color for all screen.
		_scrollViewScreen.setBackgroundColor(msg.getScreenHeader().getScreenCommons().getBackgroundColor());
		
		// set image, get it from cache
		MultimediaResource img = _screen.getImage();
		if(img != null)
		{
			// The image comes from the bitmap cache first, then from the media file on disk. If
			// both fail, no image is shown and the text keeps a top margin of 0.
			Bitmap bm=UtilsView.getBitmapFromCache(img.getName(), this);
			if(bm==null)
			{
				String filename=FileUtils.getInstance(this).getMediaPathForReading(img);
				if(filename!=null)
				{	
					bm=UtilsView.getBitmapFromFile(filename, this);
				}
			}
			
			if(bm!=null)
			{
				Display display = getWindowManager().getDefaultDisplay(); 
				// The layout params use the resized bitmap's size. The text is pushed down by that
				// height plus 20, for example a 300 px image gives a text top margin of 320.
				bm=UtilsView.resizeImage(bm, display.getWidth(), display.getHeight());
				_screenImageView.setImageBitmap(bm);
				RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(bm.getWidth(),bm.getHeight());
				params.setMargins(margin,margin, margin, 0);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				_screenImageView.setLayoutParams(params);
				marginTopText=bm.getHeight()+20;
			}
		}
		
		// Set text.
		_screenTextView.setText(_screen.getText());
		_screenTextView.setTextColor(msg.getScreenHeader().getScreenCommons().getBackgroundTextColor());
		_screenTextView.setTextSize(UtilsView.getTextSizeMsg(this));
		RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin,marginTopText, margin, 0);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		int i = marginTopText + _screenTextView.getWidth();
		
		_screenTextView.setLayoutParams(params);
		
		// Turns web addresses, e-mail addresses and phone numbers in the text into tappable links.
		Linkify.addLinks(_screenTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		
		
		// Collects the indexes of options whose random value is exactly "true". Shuffling happens
		// only when at least two options qualify.
		boolean bRandomizable=false;
		ArrayList<Integer> randomNumbers=new ArrayList<Integer>();
		final int optionsSize = _options.size();
		for(int optionIndex=0;optionIndex<optionsSize;optionIndex++)
		{
			Option op = _options.elementAt(optionIndex);
			String sOptRandom=op.getRandom();
			if((sOptRandom!=null) && (sOptRandom.equals("true")))
			{
				bRandomizable=true;
				randomNumbers.add(optionIndex);
			}
		}
		
		if((bRandomizable) && (randomNumbers.size()>1))
		{
			// Random options trade places only among their own indexes, and fixed options keep
			// theirs. For example, with A(random), B, C(random) the slots are [0,2]; if A draws 2,
			// C gets 0, giving C, B, A.
			Option[] randomOptions=new Option[optionsSize];
			Random r = new Random();
			
			for(int optionIndex=0;optionIndex<_options.size();optionIndex++)
			{
				Option op = _options.elementAt(optionIndex);
				if("true".equals(op.getRandom()))
				{
					Integer randNum;
					// Each draw removes the chosen slot, so each random index is filled exactly
					// once.
					int posNum = r.nextInt(randomNumbers.size());
					randNum=randomNumbers.get(posNum);
					
					randomNumbers.remove(posNum);
					randomOptions[randNum]=op;
				} else
				{
					randomOptions[optionIndex]=op;
				}
			}
			// Replaces the contents of the shared vector, so optionClickListener's
			// elementAt(position) finds the option that is shown at that position.
			_options.clear();
			_options.addAll(Arrays.asList(randomOptions));
		}
		
		for(int optionIndex=0;optionIndex<_options.size();optionIndex++)
		{
			Option op = _options.elementAt(optionIndex);
			
			LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Button optionButton=(Button)infalInflater.inflate(R.layout.option_item,null);
			optionButton.setText(op.getText());
			optionButton.setTextSize(UtilsView.getTextSizeMsg(this));
			optionButton.setMaxLines(3);	
			optionButton.setOnClickListener(optionClickListener);
			// The index in the possibly shuffled order becomes the tag that optionClickListener
			// reads.
			optionButton.setTag(optionIndex);
			LinearLayout.LayoutParams params_center= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params_center.setMargins(margin,5, margin, 0);
			optionsList.addView(optionButton, params_center);
		}
	}
	
	/**
	 * Una vez que se define el sonido a reproducir se verifica el tipo
	 * de multimedia resource y se reproduce.
	 */
	public void checkForSound()
	{
		
		// Only resources of type 2 are handled as sound. For any other screen, a player already
		// held by this activity is closed.
		MultimediaResource mr=_screen.getSound();
		if((mr!=null) &&(mr.getType()==2))
		{
			_soundPlayerMgmt=SoundPlayerManager.getInstance();
			try
			{
				String filenameToPlay=mr.getUrl();
				String filenamePlaying=_soundPlayerMgmt.getSource();
				
				// An empty or null URL closes the player instead of starting anything.
				if((filenameToPlay!=null) && (filenameToPlay.compareTo("")!=0))
				{
					String f=getNameMR(mr.getName());
					String fPlaying=getNameMR(filenamePlaying);
					
					// Names are compared after getNameMR strips their prefixes. If the new sound
					// is already the player's source, playback continues with play(true) instead
					// of reloading.
					if(f.equals(fPlaying))
					{
						_soundPlayerMgmt.play(true);	
					}
					else
					{
						// A different source is closed before the new sound is loaded.
						if(filenamePlaying!=null)
						{
							_soundPlayerMgmt.closePlayer();
								
						}
						
						//Revisar si el sonido a reproducir se encuentra
						//guardado en disco o hay que descargarlo
						String soundFile=FileUtils.getInstance(this).getMediaPathForReading(mr);
						// If no local copy is found, the sound plays from its URL. Otherwise the
						// player gets the file name and the directory part of the path, for
						// example "media/dir/clip.mp3" gives "media/dir/".
						if(soundFile==null)
						{
							_soundPlayerMgmt.setSoundUrl(this, mr.getUrl());
						}
						else
						{	
							_soundPlayerMgmt.setSoundFile(mr.getName(), 
									soundFile.substring(0,soundFile.lastIndexOf('/'))+File.separator);
							
						}
						// Newly loaded sounds start with play(false), while a sound that is
						// already loaded uses play(true).
						_soundPlayerMgmt.play(false);
					}
				}
				else
				{
					_soundPlayerMgmt.closePlayer();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "ScreenOptionsActivity", "checkForSound","Exception = " + e.getMessage());
			}
		} 
		else
		{
			if(_soundPlayerMgmt!=null)
			{
				_soundPlayerMgmt.closePlayer();
			}
		}
		
	}
	
	/**
	 * Removes up to three leading underscore-ended segments, for example "1_2_3_song.mp3" becomes
	 * "song.mp3". The loop index is not reset after each cut, so scanning continues at the same
	 * offset in the shortened string. A null name is returned as null.
	 */
	public String getNameMR(String name)
	{
		int i;
		int countIds=3;
		
		if(name!=null)
		{
			for(i=0;(i<name.length() && countIds>0);i++)
			{
				if(name.charAt(i)=='_')
				{
					countIds--;
					name=name.substring(i+1);
				}
			}
		}
		
		return name;
	}
	
	/**
	 * Si el mensaje cuenta con una URL extra para desplegar
	 * se hace un Intent  a la URL.
	 */
	public void checkExtraURL()
	{
		// A blank URL, after trimming, does nothing. Otherwise a click transaction is stored
		// before the URL is opened.
		String url=_screen.getUrl().trim();
		if(!url.equals(""))
		{
			// Save taps to url.
			TransactionManager tManager = TransactionManager.getInstance(ScreenOptionsActivity.this);
    		Transaction t=tManager.newMsgUrlClickedTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
    		tManager.addTransaction(t);
    		logger.log(Level.INFO, "ScreenOptionsActivity", "checkExtraUrl", "url " + url);
			try
			{
				// Any failure to start a viewer for the URL is logged and does not stop the
				// activity.
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "ScreenOptionsActivity", "checkExtraUrl","Exception = " + e.getMessage());
			}
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Only this request code with RESULT_OK closes the activity; other results are ignored.
		if(requestCode==ACTIVITY_NOT_INTERESTED_FINISH && resultCode == RESULT_OK){
			finish();
		}
	}
	
	
}
