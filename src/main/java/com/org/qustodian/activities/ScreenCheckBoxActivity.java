/*
 * Shows one screen of a multi-screen message as a list of checkboxes built from the screen's
 * options, records each step as a transaction, and moves on to the screen that the first ticked
 * option points to. onCreate reads the screen list and screen id from the Intent and the message
 * from the application object. It then builds the side drawer of like and not-interested actions,
 * lays out the image, text and checkboxes through showElementsView, stores a screen-shown
 * transaction and starts or reuses the sound track. Each ticked box appends its index to
 * _orderChecked in click order and enables Next. clickNextScreen turns that list into a checkbox
 * transaction, picks the next screen from the first entry, and then opens the screen's extra URL
 * if it has one. The terms dialog shares _continueSound with onPause and onResume so the sound
 * keeps playing while the dialog is up.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.org.qustodian.model.beans.Option;
import com.org.qustodian.model.beans.Screen;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.transactions.TransactionManager;
import com.org.qustodian.model.utils.ExpandListItem;
import com.org.qustodian.model.utils.FileUtils;
import com.org.qustodian.model.utils.LikeExpandListAdapter;
import com.org.qustodian.model.utils.Utils;
import com.org.qustodian.model.utils.UtilsView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Expects the Intent extras "screens", "screenIdToShow" and "userId", and a message already stored
 * in AppGlobals; each instance shows one screen and finishes itself when it starts the next one.
 */
public class ScreenCheckBoxActivity extends Activity {

  /**
   * Request code that onActivityResult matches; a RESULT_OK reply carrying it closes this screen
   * as well.
   */
  private static final int ACTIVITY_NOT_INTERESTED_FINISH = 3;
  private static LogManager logger = LogManager.getInstance();
  /**
   * Message read from AppGlobals; its message id, campaign id and expiration date go into every
   * transaction created here.
   */
  private Message msg;
  private Screen _screen;
  /**
   * Options of the screen's input, sorted in onCreate and possibly reshuffled in showElementsView;
   * a checkbox's id is its index in this vector, so the order must not change once the boxes are
   * added.
   */
  private Vector<Option> _options;
  /**
   * All screens of the message, passed on unchanged so the next activity can look up its own
   * screen by id.
   */
  private ArrayList<Screen> _screens;
  private int _screenId;
  private boolean _continueSound;
  private String userId;
  /**
   * Indices into _options in the order the boxes were ticked; unticking removes the entry, and the
   * first remaining entry decides the next screen.
   */
  private ArrayList<Integer> _orderChecked;
  
  // Controls
  private TextView _screenTextView;
  private ImageView _screenImageView;
  private ScrollView _scrollViewScreen;
  private RelativeLayout _checkGroup;
  private ImageButton btTC;
  private ImageButton btSideMenu;
  private ImageButton _nextBtn;
  private ImageButton _shareBtn;
  private SoundPlayerManager _soundPlayerMgmt;
  
  // Side Menu
  DrawerLayout mDrawerLayout;
  ExpandableListView mDrawerList;
      
  ExpandableListView.OnChildClickListener DontLikeClickListener = new ExpandableListView.OnChildClickListener() {
	  
      // Handles the children of the "not interested" group; child positions 0, 1 and 2 match the
      // order category, brand, other that SetStandardGroups builds. The transaction is created
      // before the switch but is stored only by cases 0 and 1; the free-text case stores its own
      // from SendClickListener.
      @Override
      public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
  		  TransactionManager tManager = TransactionManager.getInstance(ScreenCheckBoxActivity.this);
		  Transaction t = tManager.newScrNotInterestedTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
		  mDrawerLayout.closeDrawer(mDrawerList);
		  switch(childPosition) 
	      {
	          case 0:
	        	  FlurryAgent.logEvent("DontLikeMessageCategory");
	      		  // Selection key "1" marks the category reason, with the category text as value;
	      		  // the brand uses "2" and free text uses "3".
	      		  t.addSelectionParam(String.valueOf(1), msg.getProductCategory());
				  tManager.addTransaction(t);
				  Toast.makeText(ScreenCheckBoxActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
				  finish();
	      		  break;
	          case 1:
	        	  FlurryAgent.logEvent("DontLikeMessageBrand");
	      		  t.addSelectionParam(String.valueOf(2), msg.getScreenHeader().getBrandName());
	  			  tManager.addTransaction(t);
	  			  Toast.makeText(ScreenCheckBoxActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
	  			  finish();
	  			  break;
	          // Opens a dialog for a free-text reason; nothing is stored until Send, and Cancel
	          // dismisses the dialog and finishes the activity without storing a transaction.
	          case 2:
	              dialogEnterDontLike = new Dialog(ScreenCheckBoxActivity.this);
	              // Kept in a field so the Cancel and Send handlers can hide the keyboard that is
	              // forced open at the end of this case.
	              imm = (InputMethodManager)dialogEnterDontLike.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	              dialogEnterDontLike.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
	                  WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	              dialogEnterDontLike.setTitle(R.string.not_interested_other_specify);
	              dialogEnterDontLike.setContentView(R.layout.enter_text_dialog);
	              dialogEnterDontLike.show();
	              ImageView dialogSeparatorImage = (ImageView) 
	  	              dialogEnterDontLike.findViewById(R.id.dialog_separator_image);
	              dialogSeparatorImage.setImageResource(R.drawable.dialog_divider_horizontal_light);
	              dontLikeDialogCancelButton = (Button)dialogEnterDontLike.findViewById(R.id.invite_friend_send_cancel_btn);
	              dontLikeDialogCancelButton.setOnClickListener(new View.OnClickListener() {
	                  @Override
	              public void onClick(View v) {
	                      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                      dialogEnterDontLike.dismiss();
	                      finish();
	                      Toast.makeText(ScreenCheckBoxActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
	                  }
	              });
	              dontLikeDialogText = (EditText)dialogEnterDontLike.findViewById(R.id.invite_friend_number_text);
	              dontLikeDialogText.setInputType(InputType.TYPE_CLASS_TEXT);
	              dontLikeDialogText.addTextChangedListener(editTextWatcher);
	              dontLikeDialogSendButton = (Button)dialogEnterDontLike.findViewById(R.id.invite_friend_send_btn);
	              dontLikeDialogSendButton.setOnClickListener(SendClickListener);
	              // Send starts disabled; editTextWatcher enables it through enableSendButton once
	              // the field holds text.
	              dontLikeDialogSendButton.setEnabled(false);
	              imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	          break;
		  }
		  // Returns true for every child, including positions outside 0 to 2, which fall through
		  // the switch and do nothing.
		  return true;
      }
  };

  /**
   * Stores the typed reason under selection key "3" in a fresh not-interested transaction, logs it
   * to Flurry under "Reason", then closes the keyboard, the dialog and the activity.
   */
  View.OnClickListener SendClickListener = new View.OnClickListener() {
	  
      public void onClick(View v) {
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          dialogEnterDontLike.dismiss();
          TransactionManager tManager = TransactionManager.getInstance(ScreenCheckBoxActivity.this);
          Transaction t = tManager.newScrNotInterestedTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
          // The free-text reason goes as typed into both the transaction and the analytics
          // parameters; Transaction.toXml escapes it for XML.
          String sReason = dontLikeDialogText.getText().toString();
          HashMap<String, String> parameters = new HashMap<String, String>();
          parameters.put("Reason", sReason);
          FlurryAgent.logEvent("DontLikeMessageOther", parameters);
          t.addSelectionParam(String.valueOf(3), sReason);
          tManager.addTransaction(t);
          Toast.makeText(ScreenCheckBoxActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
          finish();
      }
  };
  
  private Button dontLikeDialogSendButton;
  
  /**
   * Only afterTextChanged acts; it re-checks the Send button after every edit.
   */
  private final TextWatcher editTextWatcher = new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
      }

      public void afterTextChanged(Editable s) {
          enableSendButton();
      }
  };
  
  private Button dontLikeDialogCancelButton;
  private EditText dontLikeDialogText;
  private Dialog dialogEnterDontLike;
  private InputMethodManager imm;
  
  LikeExpandListAdapter mMenuAdapter;
  private ArrayList<ExpandListItem> ExpListItems;
  
  /**
   * Fires when a group is expanded, not on a child click; group 0 is the "interested" item from
   * SetStandardGroups, which is given no child items, so expanding it stores a like transaction
   * and closes the drawer. Expanding group 1 does nothing here, since its children are handled by
   * DontLikeClickListener.
   */
  ExpandableListView.OnGroupExpandListener LikeClickListener = new ExpandableListView.OnGroupExpandListener() {
	  @Override
	  public void onGroupExpand(int groupPosition) {
		 if (groupPosition == 0) {
			 TransactionManager tManager = TransactionManager.getInstance(ScreenCheckBoxActivity.this);
			 Transaction t = tManager.newLikeTransaction(msg.getCampaignId(), msg.getMessageId(), msg.getExpirationDate());
	         tManager.addTransaction(t);
			 FlurryAgent.logEvent("LikeMessage");
			 Toast.makeText(ScreenCheckBoxActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
			 mDrawerLayout.closeDrawer(mDrawerList);
		 }
	  }
  };
		  
  View.OnClickListener ShareClickListener = new View.OnClickListener() {
      public void onClick(View v) {
    	  shareMessage();
      }
  };
  
  View.OnClickListener SideMenuClickListener = new View.OnClickListener() {
      public void onClick(View v) {
    	  mDrawerLayout.openDrawer(mDrawerList);
      }
  };
  
  View.OnClickListener TermsConditionsClickListener = new View.OnClickListener() {
      public void onClick(View v) {
    	  // Setting this flag makes the next onPause skip pausing the sound and the next onResume
    	  // skip restarting it. onResume or the dialog's dismissal then clears the flag.
    	  _continueSound = true;
    	  AlertDialog alert = new AlertDialog.Builder(v.getRootView().getContext()).create();
    	  alert.setTitle(getResources().getString(R.string.about_terms));
    	  // Blank or whitespace-only terms show a stock message instead of an empty dialog.
    	  if(msg.getScreenHeader().getTermsConditions().trim().equals("")){
    		  alert.setMessage(getResources().getString(R.string.screen_terms_conditions_empty));
    	  }else{
    		  alert.setMessage(msg.getScreenHeader().getTermsConditions());
    	  }
    	  alert.setButton(DialogInterface.BUTTON_NEUTRAL, 
    			  getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
    		      public void onClick(DialogInterface dialog, int id) {
    		          dialog.dismiss();
    		      }
    		  });
    	  // However the dialog is closed, this listener clears the flag, so the next onPause
    	  // pauses the sound again.
    	  alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		  public void onDismiss(DialogInterface dialog) {
    			  _continueSound = false;
    		  }
    	  });
    	  alert.show();
      }
  };
  
  View.OnClickListener NextClickListener = new View.OnClickListener() {
      public void onClick(View v) {
    	  clickNextScreen();
      }
  };
  
  /**
   * Order matters here: _screens and _screenId are needed before _screen, msg must be read before
   * SetStandardGroups uses it, and _options must be sorted before showElementsView builds
   * checkboxes from it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logger.log(Level.INFO,"ScreenCheckBoxActivity","onCreate","Screen Check");
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.screen_check);
    _screens = (ArrayList<Screen>)getIntent().getSerializableExtra("screens");
    // Falls back to screen id 0 when the extra is missing.
    _screenId = getIntent().getIntExtra("screenIdToShow", 0);
    _screen = UtilsView.getScreen(_screens, _screenId);
    userId=getIntent().getStringExtra("userId");
    AppGlobals globals = ((AppGlobals) getApplicationContext());
    msg=globals.getMessage();
    // Set the layout for the Navigation Drawer
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    mDrawerList = (ExpandableListView)findViewById(R.id.left_drawer);
    mDrawerList.setOnChildClickListener(DontLikeClickListener);
    mDrawerList.setOnGroupExpandListener(LikeClickListener);
    ExpListItems = SetStandardGroups();
    mMenuAdapter = new LikeExpandListAdapter(this, ExpListItems);
    mDrawerList.setAdapter(mMenuAdapter);
    
    _scrollViewScreen=(ScrollView)findViewById(R.id.scroll_view_screen);
        
    // Sorts the option vector in place with Utils.OptionComparator; this sorted order is the one
    // later shuffled and turned into checkbox ids.
    _options=_screen.getInputScreen().getOptions();
    Utils utils = new Utils();
    Collections.sort(_options, utils.new OptionComparator());
    _orderChecked = new ArrayList<Integer>();
    _screenTextView=(TextView)findViewById(R.id.screen_text_view);
    _screenImageView=(ImageView)findViewById(R.id.screen_image_view);
    _checkGroup=(RelativeLayout) findViewById(R.id.screen_check_rel_layout_group);
    
    // Terms and side menu buttons
    btTC=(ImageButton)findViewById(R.id.screen_terms_button);
    btTC.setOnClickListener(TermsConditionsClickListener);
    btSideMenu=(ImageButton)findViewById(R.id.screen_drawer_button);
    btSideMenu.setOnClickListener(SideMenuClickListener);
    
    // Next and Share buttons
    _nextBtn=(ImageButton)findViewById(R.id.screen_next_button);
    _nextBtn.setOnClickListener(NextClickListener);
    _shareBtn=(ImageButton)findViewById(R.id.screen_share_button);
    _shareBtn.setOnClickListener(ShareClickListener);
    // Sharing is offered only when the message's IsOpen value is the string "true", compared
    // case-insensitively; otherwise the button is disabled and hidden but still takes up its
    // space.
    if (!msg.getIsOpen().equalsIgnoreCase("true")){
    	_shareBtn.setEnabled(false);
    	_shareBtn.setVisibility(View.INVISIBLE);
    }
    // Next stays disabled until a box is ticked; a screen with no options leaves it enabled so the
    // user can still move on.
    if (_options.size()>0){
    	_nextBtn.setEnabled(false);
    }
    logger.log(Level.INFO,"ScreenCheckBoxActivity","onCreate","screen id "+_screenId);
    showElementsView();
    
    // Save screenshown transaction in database
    TransactionManager tManager = TransactionManager.getInstance(this);
    Transaction t = tManager.newScrShownTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
    tManager.addTransaction(t);
    
    checkForSound();
    // Cleared after checkForSound, so the first onResume also calls play(true) on the manager.
    _continueSound=false;
    
    ActionExecute actionEx=new ActionExecute(this);
    // When checkActions reports true for the screen's action, the boolean preference "deleteMsg"
    // is set; a failing commit is ignored.
    if(actionEx.checkActions(_screen.getAction(), msg.getMessageId(), msg.getCampaignId(), _screenId,msg.getExpirationDate())){
    	SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
  	    SharedPreferences.Editor editor = preferences.edit();
  	    editor.putBoolean("deleteMsg", true);
		try {
			editor.commit();
		}catch(Exception e){
		}
    }  
  }
  
  /**
   * Builds two drawer groups: index 0 "interested" with no children, and index 1 "not interested"
   * with the children category, brand and other in that order. Both click listeners depend on
   * these positions.
   */
  public ArrayList<ExpandListItem> SetStandardGroups(){
	  
  	ArrayList<ExpandListItem> listAll = new ArrayList<ExpandListItem>();
  	ArrayList<ExpandListItem> listNotInterested = new ArrayList<ExpandListItem>();
  	ExpandListItem like = new ExpandListItem();

 	like.setName(getResources().getString(R.string.interested));
 	like.setIcon(R.drawable.thumb_up_like);
 	like.setTag(null);
 	listAll.add(like);

  	ExpandListItem notInterested = new ExpandListItem();
  	notInterested.setName(getResources().getString(R.string.not_interested));
  	notInterested.setIcon(R.drawable.thumb_down_dislike);;

  	ExpandListItem niCategory = new ExpandListItem();
  	// The category and brand labels append the message's product category and brand name after a
  	// space.
  	niCategory.setName((String) getResources().getText(R.string.not_interested_category) + " " + msg.getProductCategory());
  	niCategory.setTag(null);
  	listNotInterested.add(niCategory);

  	ExpandListItem niBrand = new ExpandListItem();
  	niBrand.setName((String) getResources().getText(R.string.not_interested_brand) + " " + msg.getScreenHeader().getBrandName());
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
   * Any non-empty text enables Send, so a lone space counts as a reason.
   */
  private void enableSendButton() {
      if (dontLikeDialogText.getText().toString().equals("")) {
          dontLikeDialogSendButton.setEnabled(false);
      } else {
          dontLikeDialogSendButton.setEnabled(true);
      }
  }
  
  /**
   * Shares one plain-text line built from the Twitter message and URL, then stores a share
   * transaction and logs a Flurry event as soon as the chooser is started, whether or not the user
   * completes the share.
   */
  private void shareMessage() {
		 Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		 sharingIntent.setType("text/plain");
		 
		 // Modify Twitter message
		 String noTwShareMessage = msg.getShareTwMessage();
		 if (noTwShareMessage != null){
			 int removeTw = noTwShareMessage.indexOf("via @");
			 // A match must come after position 0; a message that begins with "via @" is kept
			 // whole. Example: "Great deal via @shop" becomes "Great deal ".
			 if (removeTw > 0 && removeTw < msg.getShareTwMessage().length()) {
				 noTwShareMessage = msg.getShareTwMessage().substring(0, removeTw);
			 }
		 }
		 // Modify Twitter URL
		 String noTwUrl = msg.getShareTwUrl();
		 if (noTwUrl != null){
			 // Every occurrence is replaced, so "x?id=5&campaign=twitter" becomes
			 // "x?id=5&campaign=share".
			 noTwUrl = noTwUrl.replace("&campaign=twitter", "&campaign=share");
		 }
		 
		 sharingIntent.putExtra(Intent.EXTRA_TEXT, noTwShareMessage + " " + noTwUrl);
		 startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_title)));
		 
		 TransactionManager tManager = TransactionManager.getInstance(this);
		 Transaction t = tManager.newShareMessageTransaction(msg.getCampaignId(), msg.getMessageId(), msg.getExpirationDate());
         tManager.addTransaction(t);
		 FlurryAgent.logEvent("ShareMessage");
  }

  
  /**
   * Adds one selection parameter per ticked box, keyed by the input id with the option id as
   * value, in tick order. The next screen comes from the first ticked option; -1 falls back to the
   * screen's own next screen, and a second -1 ends the message by closing the sound and finishing.
   * Example: boxes 2 then 0 ticked give parameters for option 2 and option 0, and option 2 picks
   * the next screen. With nothing ticked, only the empty transaction is stored. checkExtraURL runs
   * in every case, after navigation has started.
   */
  void clickNextScreen(){
	  // Save screencheck transaction in database
	  TransactionManager tManager = TransactionManager.getInstance(this);
	  Transaction t = tManager.newScrCheckboxTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
	 for(int i=0;i<_orderChecked.size();i++){
		  // Parsing the Integer's text just yields the stored index, which is a position in
		  // _options.
		  int aux=Integer.parseInt(_orderChecked.get(i).toString());
		 Option op=new Option();
		 op=_options.get(aux);
		 t.addSelectionParam(String.valueOf(_screen.getInputScreen().getInputId()),String.valueOf(op.getOptionId()));
	 }
	 tManager.addTransaction(t);
	 if(_orderChecked.size()>0){
		 int opSelected=Integer.parseInt(_orderChecked.get(0).toString());
		 Option op=new Option();
		 op=_options.get(opSelected);
		 int nextScreenId=op.getNextScreenId();
		 if(nextScreenId==-1){
			 nextScreenId=_screen.getNextScreen();
		 }
		 if(nextScreenId==-1){
			 if(_soundPlayerMgmt!=null){
				_soundPlayerMgmt.closePlayer();
			 }
			 finish();
		 }else{
			 // The type of the target screen chooses the activity; a type outside 0 to 4 starts
			 // nothing and leaves this screen open.
			 int nextScreenType=UtilsView.getScreen(_screens, nextScreenId).getType();			 
			 startNextScreen(_screens, nextScreenId, nextScreenType);
		 }
	 }
	 checkExtraURL();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes the sound player before the default handling finishes the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if(_soundPlayerMgmt != null)
        _soundPlayerMgmt.closePlayer();
    }
    return super.onKeyDown(keyCode, event);
    
  }

  @Override
  public void onStart() {
    super.onStart();
    // Start the Flurry analytics session
	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  @Override
  protected void onResume(){
    logger.log(Level.INFO,"ScreenCheckBoxActivity","onResume","onResume");    
    
    HashMap<String, String> parameters = new HashMap<String, String>();
	parameters.put("userId", userId);
	parameters.put("messageId", Integer.toString(msg.getMessageId()));
	parameters.put("campaignId", Integer.toString(msg.getCampaignId()));
	FlurryAgent.logEvent("ScreenViewed");
	
    // If the terms dialog set _continueSound, this resume skips restarting the sound and clears
    // the flag; otherwise play(true) resumes it.
    if(_soundPlayerMgmt != null) {
      if(!_continueSound) {
        _soundPlayerMgmt.play(true);
      } else {
        _continueSound = false;
      }
    }
    
    // isAppInBackground is false while this screen is resumed and set to true again in onPause.
    SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("isAppInBackground", false);
    try {
	  editor.commit();
	} catch (Exception ex) {
	  logger.log(Level.SEVERE,"ScreenCheckBoxActivity","onCreate","Error guardando preferences:"+ex.getMessage());
	} 
    super.onResume();
  }

  @Override
  protected void onPause() {
    logger.log(Level.INFO,"ScreenCheckBoxActivity","onPause","onPause");
    // The sound is not paused while the terms dialog holds _continueSound.
    if(_soundPlayerMgmt != null && !_continueSound) {
      _soundPlayerMgmt.pause();
    }
    SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("isAppInBackground", true);
    try {
	  editor.commit();
	} catch (Exception ex) {
	  logger.log(Level.INFO,"ScreenCheckBoxActivity","onPause","Error guardando preferences:"+ex.getMessage());
	} 
    super.onPause();
  }
  
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }
  
  /**
   * Maps the screen type to an activity: 0 info, 1 options, 2 checkbox, 3 input text and 4 video.
   * Each one gets the same three extras, and this activity finishes so Back does not return to it.
   * Other types do nothing.
   */
  public void startNextScreen(ArrayList<Screen> screens, int screenId, int screenType) {
	   Intent intent;
	   switch (screenType) {
		   case 0:
			   // Start activity with ScreenInfoActivity
			   intent=new Intent(this, ScreenInfoActivity.class);
			   intent.putExtra("screens",screens);
			   intent.putExtra("screenIdToShow", screenId);
			   intent.putExtra("userId", userId);
			   this.startActivity(intent);
			   this.finish();
			   break;
		   case 1:
			   // Start activity with ScreenOptionsActivity
			   intent = new Intent(this, ScreenOptionsActivity.class);
			   intent.putExtra("screens",screens);
			   intent.putExtra("screenIdToShow", screenId);
			   intent.putExtra("userId", userId);
			   this.startActivity(intent);
			   this.finish();
			   break;
		   case 2:
			   // Start activity with ScreenCheckBoxActivity
			   intent=new Intent(this, ScreenCheckBoxActivity.class);
			   intent.putExtra("screens",screens);
			   intent.putExtra("screenIdToShow", screenId);
			   intent.putExtra("userId", userId);
			   this.startActivity(intent);
			   this.finish();
			   break;
		   case 3:
			   // Start activity with ScreenInputTextActivity
			   intent=new Intent(this, ScreenInputTextActivity.class);
			   intent.putExtra("screens",screens);
			   intent.putExtra("screenIdToShow", screenId);
			   intent.putExtra("userId", userId);
			   this.startActivity(intent);
			   this.finish();
			   break;
		   case 4:
			   // Start activity with ScreenVideoActivity
			   intent = new Intent(this, ScreenVideoActivity.class);
			   intent.putExtra("screens", screens);
			   intent.putExtra("screenIdToShow", screenId);
			   intent.putExtra("userId", userId);
			   this.startActivity(intent);
			   this.finish();
			   break;
		   default:
			   break;
	   }
  }
  
  /**
   * Places the image at the top with a 15 px margin, the text below it, and one checkbox per
   * option in _checkGroup, each moved down by its index.
   */
  public void showElementsView(){
    int margin=15;
    int marginTopText=0;
    float density = this.getResources().getDisplayMetrics().density;
    
    // Background Color
    _scrollViewScreen.setBackgroundColor(msg.getScreenHeader().getScreenCommons().getBackgroundColor());
    
    MultimediaResource img=_screen.getImage();
    
    // Image, resized to fit the phone display
    if(img!=null){
      // Tries the bitmap cache first and then the stored media file; a null path means no media is
      // stored for the screen, and the image is skipped.
      Bitmap bm = UtilsView.getBitmapFromCache(img.getName(), this);
      if(bm == null) {
    	  String filename = FileUtils.getInstance(this).getMediaPathForReading(_screen.getImage());
    	  if (filename!=null) {    // Compruebo antes de nada que el mensaje en cuestion lleva multimedia asociada
    		  bm=UtilsView.getBitmapFromFile(filename, this);
    	  }
      }
      if (bm != null) {
          Display display = getWindowManager().getDefaultDisplay(); 
          // Scales to the display size; the layout params then use the scaled bitmap's own width
          // and height.
          bm = UtilsView.resizeImage(bm, display.getWidth(), display.getHeight());
          _screenImageView.setImageBitmap(bm);
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bm.getWidth(), bm.getHeight());
          params.setMargins(margin,margin,margin,0);
          params.addRule(RelativeLayout.CENTER_HORIZONTAL);
          _screenImageView.setLayoutParams(params);
          // Example: a scaled image 300 px high puts the text's top margin at 320; with no image
          // it stays 0.
          marginTopText = bm.getHeight() + 20;
      }
    }
    
    _screenTextView.setText(_screen.getText());
    _screenTextView.setTextColor(msg.getScreenHeader().getScreenCommons().getBackgroundTextColor());
    _screenTextView.setTextSize(UtilsView.getTextSizeMsg(this));
    
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(margin, marginTopText, margin, 0);
    _screenTextView.setLayoutParams(params);
    
    // make links clickable in the screen message
    Linkify.addLinks(_screenTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    
    // Check if options are randomizable options
    boolean bRandomizable = false;
    ArrayList<Integer> randomNumbers = new ArrayList<Integer>();
    int optionsSize = _options.size();
    Option op;
    for (int i=0; i < optionsSize; i++) {
    	op = _options.elementAt(i);
   	    String sOptRandom = op.getRandom();
   	    if (sOptRandom != null && sOptRandom.equals("true")) {
   	    	bRandomizable = true;
   	    	// Guardamos la posición de la opcion randomizable
   	    	randomNumbers.add(i);
   	    }
    }
    // Shuffle the randomizable options among their own positions; the other options keep their position
    if (bRandomizable && randomNumbers.size() > 1) {
    	Option[] randomOptions = new Option[optionsSize];
    	Random r = new Random();
    	for (int i=0; i < _options.size(); i++) {
    		op = _options.elementAt(i);
    		// Uses the same "true" test as the collecting loop, so the number of random options
    		// equals the number of collected positions and every slot of randomOptions gets
    		// filled.
    		if ("true".equals(op.getRandom())) {
    			int posNum = r.nextInt(randomNumbers.size());  // get the position of the random array
    			Integer randNum = randomNumbers.get(posNum);
    			// Removing the chosen position means no two random options can land in the same
    			// slot.
    			randomNumbers.remove(posNum); // remove this position to make sure this value will not be repeated
    			randomOptions[randNum] = op;
    		} else {
    			// estamos en una posicion del array donde no hay que hacer ramdom (no es randomizable)
    			randomOptions[i] = op;
    		}
    	}
    	// Refills the same Vector, so later lookups by checkbox id see the shuffled order.
    	_options.clear();
    	_options.addAll(Arrays.asList(randomOptions));
    }
    
    for(int i=0; i < _options.size(); i++){
      op = _options.elementAt(i);
      CheckBox cb = new CheckBox(this);
      // The index becomes the view id; the listener and clickNextScreen use it to map a box back
      // to _options.
      cb.setId(i);
      CheckBox.OnCheckedChangeListener checkedListener = new CheckBox.OnCheckedChangeListener() {
	      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
	      {
	    	  CheckBox c = (CheckBox) buttonView;
	    	  if(isChecked){
	    		  _orderChecked.add(c.getId());
	    	  }else{
	    		  int index=getIndexChecked(String.valueOf(c.getId()));
	    		  // remove(int) removes by position rather than by value, which is why
	    		  // getIndexChecked first finds where the id sits in the list.
	    		  _orderChecked.remove(index);
	    	  }
	    	  if(_orderChecked.size()>0){
	    		  _nextBtn.setEnabled(true);
	    	  }else{
	    		  _nextBtn.setEnabled(false);
	    	  }
	      }
      };
      cb.setOnCheckedChangeListener(checkedListener);
      cb.setText(op.getText());
      cb.setTextSize(UtilsView.getTextSizeMsg(this));
      cb.setTextColor(msg.getScreenHeader().getScreenCommons().getBackgroundTextColor());
      cb.setMaxLines(3);
      RelativeLayout.LayoutParams params_center = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // Example: with density 2.0, box 3 gets a top margin of 3*60*2+10 = 370 px.
      params_center.setMargins(margin, (int)(i*60*density)+10, margin, 0);
      _checkGroup.addView(cb,params_center);
    }
  }
  
  /**
   * Compares the text forms of the entries and returns the first match, or 0 when none matches; it
   * is called only for a box being unticked, whose id was added when it was ticked.
   */
  public int getIndexChecked(String value){
	  int index=0;
	  boolean fin=false;
	  for(int i=0;i<_orderChecked.size()&&!fin;i++){
		  if(_orderChecked.get(i).toString().equals(value)){
			  index=i;
			  fin=true;
		  }
	  }
	  return index;
  }

  /**
   * Acts only on a sound resource of type 2. An empty or null URL closes the player. When the
   * stripped name matches the file already playing, play(true) keeps it going. Otherwise the
   * current track is closed and the local file or the URL is loaded, then play(false) starts it. A
   * screen without such a sound closes any existing player, and exceptions are only logged.
   */
  public void checkForSound() {
	    MultimediaResource mr=_screen.getSound();
	    if(mr!=null&&mr.getType()==2){
	      _soundPlayerMgmt=SoundPlayerManager.getInstance();
	      // if there's a soundtrack thats not the one playing stop it and play the new one
	      try{
	          // Get file or url to play
	        String filenameToPlay = mr.getUrl();
	        String filenamePlaying = _soundPlayerMgmt.getSource();
	        if(filenameToPlay == null || filenameToPlay.compareTo("")==0) {
	          // there's no soundTrack. close player
	          _soundPlayerMgmt.closePlayer();   
	        } else {
	        	// Get the names of the files
	        	String f = getNameMR(mr.getName() );	
	        	// getSource may return null, and getNameMR passes null through; f.equals(null) is
	        	// false, so that case loads the new track.
	        	String fPlaying = getNameMR(filenamePlaying);
	    	    if (f.equals(fPlaying)) {
		            // the file is the same as the one playing
		            _soundPlayerMgmt.play(true);
		        } else {
                  // Si ya hay algo sonando, paramos el reproductor
			      if(filenamePlaying != null)  {
			        	_soundPlayerMgmt.closePlayer();
			      }
               	  String soundFile= FileUtils.getInstance(this).getMediaPathForReading(mr);
			      if (soundFile == null) {
			    	  // The file in not in the cache directory. We have to download it.
			    	  _soundPlayerMgmt.setSoundUrl(this, mr.getUrl());
			      } else {  // If the file is in local sdcard directory, we pass it as a parameter to the sound player
			    	  // Passes the file name and the directory with a trailing separator:
			    	  // "/sdcard/m/a.mp3" gives "/sdcard/m/".
			    	  _soundPlayerMgmt.setSoundFile(mr.getName(), soundFile.substring(0, soundFile.lastIndexOf('/')) + File.separator);
			      }
			      _soundPlayerMgmt.play(false); //Starts the sound player in the first time
			    }
	        }
	      }catch(Exception e){
	        logger.log(Level.INFO,"ScreenCheckBoxActivity","checkForSound","Exception: "+e.getMessage());
	      }
	    } else { // El screen actual no tiene sonido asociado
	    	if (_soundPlayerMgmt != null) {
	    		_soundPlayerMgmt.closePlayer();   
	    	}
	    }
  }
  
	/**
	 * Multimedia ID Information files downloaded from the server are stored in the phone with a filename with the format "msgId_campaignId_screenId_multimediaId.ext".
	 * We need to extract only multimediaId, and this is the position 3rd underscore plus 1  
	 */
  public String getNameMR(String name) {
	  int countIds = 3;
	  if (name!= null) {
		  for (int i=0; i<name.length() && countIds > 0; i++) {
			  if (name.charAt(i) == '_') {
				  // extract substring starting from the character following the current one and until the end
				  name = name.substring(i + 1);
				  countIds--;
			  }
		  }
	  }
	  return name;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	super.onActivityResult(requestCode, resultCode, intent);
	// Any other request code or result is ignored.
	if (requestCode == ACTIVITY_NOT_INTERESTED_FINISH && resultCode == Activity.RESULT_OK) {
		finish();
	}
  }

  /**
   * An empty URL means the screen has no extra link. Otherwise a URL-clicked transaction is stored
   * first, then a viewer is started; a failure to start one, such as no app handling the URL, is
   * logged.
   */
  public void checkExtraURL(){
  	String url=_screen.getUrl();
  	if(!url.equals("")){
  	  // Save screcheckclickurl transaction in database
  	  TransactionManager tManager = TransactionManager.getInstance(this);
  	  Transaction t = tManager.newMsgUrlClickedTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
  	  tManager.addTransaction(t);
  	  logger.log(Level.INFO,"ScreenCheckBoxActivity","checkExtraUrl","url "+url);
  	  try {
		  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  	  } catch (Exception e) {
    	logger.log(Level.SEVERE,"ScreenCheckBoxActivity","checkExtraURL","Exception: "+e.getMessage());
  	  }
    }
  }
}
