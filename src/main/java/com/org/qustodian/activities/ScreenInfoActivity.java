/*
 * Shows one text-and-image screen from a message's sequence of screens and records the user's
 * reactions as transactions. onCreate reads the screen list, the id of the screen to show and the
 * user id from the launching intent, and takes the current Message from AppGlobals. It then builds
 * the views and the Like/Not interested drawer, records a screen-shown transaction, starts the
 * screen's sound and runs the screen's action. The Next buttons either launch the activity that
 * matches the next screen's type or finish at the end of the sequence. _continueSound links the
 * terms dialog with onPause and onResume so that the sound keeps playing while the dialog is open.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ScreenInfoActivity extends Activity{

	// region Attributtes Declaration -----------------------------------------------------------------------
	private static LogManager logger = LogManager.getInstance();
	/**
	 * Request code checked in onActivityResult. A result with this code and RESULT_OK closes the
	 * screen.
	 */
	private static final int ACTIVITY_NOT_INTERESTED_FINISH = 3;
	private TextView _screenTextView;
	private ImageView _screenImageView;
	private ScrollView _scrollViewScreen;
	private ImageButton _shareBtn;
	private Button _nextBtn;
	/**
	 * Set when the Not interested "other" dialog opens. Both the Cancel and Send handlers of that
	 * dialog use it to hide the keyboard.
	 */
	private InputMethodManager imm;
	private Dialog dialogEnterDontLike;
    private Button dontLikeDialogSendButton;
    private Button dontLikeDialogCancelButton;
    private EditText dontLikeDialogText;
    /**
     * The whole sequence of screens from the intent. It is looked up by id for the current screen
     * and the next one, and passed on unchanged to the next activity.
     */
    private ArrayList<Screen> _screens;
	private Screen _screen;
	private int _screenId;
	private String userId;
	private SoundPlayerManager _soundPlayerMgmt;
	/**
	 * When true, onPause skips pausing the sound and the next onResume skips restarting it, then
	 * clears the flag. Only the terms dialog sets it.
	 */
	private boolean _continueSound;
	DrawerLayout mDrawerLayout;
    ExpandableListView mDrawerList;
    LikeExpandListAdapter mMenuAdapter;
    /**
     * Drawer model built by SetStandardGroups. Group and child positions in it are the numbers the
     * drawer listeners switch on.
     */
    private ArrayList<ExpandListItem> ExpListItems;

    private ImageButton btSideMenu;
    private ImageButton btTC;

    /**
     * Current message from AppGlobals. Every transaction and analytics parameter takes its message
     * id, campaign id and expiration date from here.
     */
    private Message msg;
	
	// endregion --------------------------------------------------------------------------------------------

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO,"ScreenInfoActivity", "onCreate", "Screen Info");
		
		// Desactivamos que el telefono se pueda rotar y mostrar en formato apaisado (o como sea que se llamen esos modos)
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.screen_info);
		
		// Almacenamos la tanda de pantallas a mostrar
		_screens = (ArrayList<Screen>)getIntent().getSerializableExtra("screens");

		// Recogemos el id de la pantalla a mostrar
		_screenId = getIntent().getIntExtra("screenIdToShow",0);
		
		_screen = UtilsView.getScreen(_screens, _screenId);
		
		userId = getIntent().getStringExtra("userId");

		// The message must be set on the application object before this activity starts. Many
		// later lines call msg without a null check.
		AppGlobals globals = (AppGlobals) getApplicationContext();
		msg = globals.getMessage();

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // Set the drawer shadow
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerList = (ExpandableListView)findViewById(R.id.left_drawer);
        mDrawerList.setOnChildClickListener(DontLikeClickListener);
        mDrawerList.setOnGroupExpandListener(LikeClickListener);
        // Must run after msg is assigned, because the child labels read the product category and
        // brand name from it.
        ExpListItems = SetStandardGroups();

        mMenuAdapter = new LikeExpandListAdapter(this, ExpListItems);

        mDrawerList.setAdapter(mMenuAdapter);

		_scrollViewScreen = (ScrollView) findViewById(R.id.scroll_view_screen);
		_screenTextView = (TextView)findViewById(R.id.screen_text_view);
		_screenImageView = (ImageView)findViewById(R.id.screen_image_view);

        btTC = (ImageButton)findViewById(R.id.screen_terms_button);
        btTC.setOnClickListener(TermsConditionsClickListener);

        btSideMenu = (ImageButton)findViewById(R.id.screen_drawer_button);
        btSideMenu.setOnClickListener(SideMenuClickListener);

		_nextBtn = (Button)findViewById(R.id.screen_next_button);
		_nextBtn.setOnClickListener(NextClickListener);

		_shareBtn = (ImageButton) findViewById(R.id.screen_share_button);
		_shareBtn.setOnClickListener(ShareClickListener);
        // The share button is shown only when getIsOpen equals "true", in any letter case. Any
        // other value, such as "false" or "", hides and disables it.
        if (!msg.getIsOpen().equalsIgnoreCase("true")){
            _shareBtn.setEnabled(false);
            _shareBtn.setVisibility(Button.INVISIBLE);
        }



		logger.log(Level.INFO,"ScreenInfoActivity", "onCreate", "screen id " + _screenId);
		showElementsView();
			
		TransactionManager tManager = TransactionManager.getInstance(this);
		// Recorded once per creation, before sound or actions run. Rotation is locked to portrait,
		// so turning the phone does not recreate the screen and add a duplicate.
		Transaction t = tManager.newScrShownTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
		tManager.addTransaction(t);
			
		// Si hay algun archivo de sonido lo reproducimos
		checkForSound();
		// Reset after checkForSound so that the first onResume that follows starts or resumes
		// playback.
		_continueSound = false;		
		
		// Ejecutamos la accion asociada a la pantalla.
		ActionExecute actionEx = 	new ActionExecute(this);
		// When the screen's action reports that the message should be deleted, only a "deleteMsg"
		// flag is stored in the "Qustodian" preferences for later reads. A failing commit is
		// ignored.
		boolean deleteMessage = actionEx.checkActions(_screen.getAction(),msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
		if(deleteMessage){
			SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putBoolean("deleteMsg", true);
			try{
				editor.commit();
			}catch(Exception ex){
			}
		}
	}

    /**
     * Builds two groups. Group 0 (Like) has no children, and expanding it is what records a like
     * in LikeClickListener. Group 1 (Not interested) has three children in fixed order: category,
     * brand and "other". Their positions 0, 1 and 2 are the cases handled in
     * DontLikeClickListener, so reordering them here changes what each choice records.
     */
    public ArrayList<ExpandListItem> SetStandardGroups() {

        ArrayList<ExpandListItem> listAll = new ArrayList<ExpandListItem>();
        ArrayList<ExpandListItem> ListItem = new ArrayList<ExpandListItem>();

        // Like
        ExpandListItem Item1 = new ExpandListItem();
        Item1.setName(getResources().getString(R.string.interested));
        Item1.setIcon(R.drawable.thumb_up_like);
        Item1.setTag(null);
        listAll.add(Item1);

        // Not Interested
        Item1 = new ExpandListItem();
        Item1.setName(getResources().getString(R.string.not_interested));
        Item1.setIcon(R.drawable.thumb_down_dislike);
        ArrayList<ExpandListItem> niList = new ArrayList<ExpandListItem>();

        ExpandListItem i1 = new ExpandListItem();
        // The label is the resource text followed by a space and the message's product category.
        // For example, a category "Food" gives "<label> Food".
        i1.setName((String)getResources().getText(R.string.not_interested_category)+" "+msg.getProductCategory());
        i1.setTag(null);
        niList.add(i1);

        i1 = new ExpandListItem();
        i1.setName((String)getResources().getText(R.string.not_interested_brand)+" "+msg.getScreenHeader().getBrandName());
        i1.setTag(null);
        niList.add(i1);

        i1 = new ExpandListItem();
        i1.setName((String)getResources().getText(R.string.not_interested_other_specify));
        i1.setTag(null);
        niList.add(i1);

        Item1.setItems(niList);
        listAll.add(Item1);

        return listAll;
    }

    /**
     * Each child click builds a not-interested transaction for this screen and closes the drawer.
     * Children 0 and 1 add selection code "1" with the category or "2" with the brand name, save
     * it, show the "saved" toast and finish. Child 2 saves nothing here and opens a free-text
     * dialog instead. Returning true marks the click as handled.
     */
    ExpandableListView.OnChildClickListener DontLikeClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                    long id) {

            TransactionManager tManager = TransactionManager.getInstance(ScreenInfoActivity.this);
            Transaction t = tManager.newScrNotInterestedTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
            mDrawerLayout.closeDrawer(mDrawerList);

            switch(childPosition){
                case 0:
                    FlurryAgent.logEvent("DontLikeMessageCategory");
                    t.addSelectionParam(String.valueOf(1),msg.getProductCategory());
                    tManager.addTransaction(t);
                    Toast.makeText(ScreenInfoActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                case 1:
                    FlurryAgent.logEvent("DontLikeMessageBrand");
                    t.addSelectionParam(String.valueOf(2),msg.getScreenHeader().getBrandName());
                    tManager.addTransaction(t);
                    Toast.makeText(ScreenInfoActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                case 2:
                    // A new dialog is created on each selection of "other". The imm and button
                    // fields are overwritten to point at this instance.
                    dialogEnterDontLike = new Dialog(ScreenInfoActivity.this);
                    imm = (InputMethodManager)dialogEnterDontLike.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    dialogEnterDontLike.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialogEnterDontLike.setTitle(R.string.not_interested_other_specify);
                    dialogEnterDontLike.setContentView(R.layout.enter_text_dialog);
                    // show comes before the findViewById calls below, after setContentView has
                    // given the dialog its layout.
                    dialogEnterDontLike.show();

                    ImageView separatorImageView = (ImageView) dialogEnterDontLike.findViewById(R.id.dialog_separator_image);
                    separatorImageView.setImageResource(R.drawable.dialog_divider_horizontal_light);

                    dontLikeDialogCancelButton = (Button) dialogEnterDontLike.findViewById(R.id.invite_friend_send_cancel_btn);
                    // Cancel hides the keyboard, dismisses the dialog and finishes the screen
                    // without adding a transaction. The "saved" toast is still shown.
                    dontLikeDialogCancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            dialogEnterDontLike.dismiss();
                            // finalizamos la pantalla
                            finish();
                            Toast.makeText(ScreenInfoActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
                        }
                    });

                    dontLikeDialogText = (EditText) dialogEnterDontLike.findViewById(R.id.invite_friend_number_text);
                    dontLikeDialogText.setInputType(InputType.TYPE_CLASS_TEXT);
                    dontLikeDialogText.addTextChangedListener(editTextWatcher);

                    dontLikeDialogSendButton = (Button) dialogEnterDontLike.findViewById(R.id.invite_friend_send_btn);
                    dontLikeDialogSendButton.setOnClickListener(SendClickListener);
                    // Starts disabled; editTextWatcher enables it once the field holds any text.
                    dontLikeDialogSendButton.setEnabled(false);

                    // Forces the soft keyboard up so the user can type the reason without tapping
                    // the field first.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
                    break;
            }

            return true;
        }

    };

    /**
     * Builds its own not-interested transaction rather than reusing the one from the child click.
     * It records the typed text as selection code "3", sends it as the "Reason" parameter of the
     * analytics event, then finishes the screen.
     */
    View.OnClickListener SendClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            dialogEnterDontLike.dismiss();

            TransactionManager tManager = TransactionManager.getInstance(ScreenInfoActivity.this);
            Transaction t = tManager.newScrNotInterestedTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());

            // The reason goes as typed to both Flurry and the transaction; Transaction.toXml
            // escapes it for XML.
            String sReason = dontLikeDialogText.getText().toString();
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("Reason", sReason);
            FlurryAgent.logEvent("DontLikeMessageOther", parameters);
            t.addSelectionParam(String.valueOf(3),sReason);
            tManager.addTransaction(t);
            Toast.makeText(ScreenInfoActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    private final TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // activamos el boton si no esta vacio el dato
            enableSendButton();
        }
    };

    /**
     * The button is enabled for any non-empty text, including text made only of spaces. For
     * example, " " enables it while "" disables it.
     */
    private void enableSendButton() {
        if (dontLikeDialogText.getText().toString().equals("")) {
            dontLikeDialogSendButton.setEnabled(false);
        } else {
            dontLikeDialogSendButton.setEnabled(true);
        }
    }

    /**
     * Fires on every expansion, so collapsing and expanding group 0 again adds another like
     * transaction. Expanding group 1 only shows its children, and its selections are handled in
     * DontLikeClickListener.
     */
    ExpandableListView.OnGroupExpandListener LikeClickListener = new ExpandableListView.OnGroupExpandListener() {

        @Override
        public void onGroupExpand(int groupPosition) {

            if(groupPosition == 0){ // Like
                TransactionManager tManager = TransactionManager.getInstance(ScreenInfoActivity.this);
                // Note the argument order: campaign id before message id, as with the share
                // transaction. This differs from the screen transactions.
                Transaction t = tManager.newLikeTransaction(msg.getCampaignId(), msg.getMessageId(), msg.getExpirationDate());
                tManager.addTransaction(t);
                FlurryAgent.logEvent("LikeMessage");
                Toast.makeText(ScreenInfoActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        }

    };

	// region ClickListeners --------------------------------------------------------------------------------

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
            // Keeps the sound running while the terms dialog is shown; see onPause and onResume.
            _continueSound = true;

            // Built on the clicked view's root context, so the dialog belongs to this activity's
            // window.
            AlertDialog alert = new AlertDialog.Builder(v.getRootView().getContext()).create();

            alert.setTitle(getResources().getString(R.string.about_terms));
            // Terms that are empty or only whitespace show the fallback string instead. For
            // example, "  " trims to "" and shows screen_terms_conditions_empty.
            if(msg.getScreenHeader().getTermsConditions().trim().equals("")){
                alert.setMessage(getResources().getString(R.string.screen_terms_conditions_empty));
            }else{
                alert.setMessage(msg.getScreenHeader().getTermsConditions());
            }

            alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                }
            });
            // Clearing the flag on dismiss restores normal pause and resume of the sound. Dismiss
            // fires for the OK button and for any other way the dialog closes.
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
	
	// endregion --------------------------------------------------------------------------------------------
	
	// region Methods Declaration --------------------------------------------------------------------------- 
	
	private void shareMessage(){
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
        // Eliminamos el "via @..." para poder hacer twitter
        String noTwShareMessage = msg.getShareTwMessage();
        if(noTwShareMessage != null){
            int removeTw = noTwShareMessage.indexOf("via @");
            if(removeTw > 0 && removeTw < msg.getShareTwMessage().length()){
                noTwShareMessage = msg.getShareTwMessage().substring(0,removeTw);
            }
        }
        String noTwUrl = msg.getShareTwUrl();
        if(noTwUrl != null){
            // Only the exact substring "&campaign=twitter" is changed. For example,
            // "...?id=5&campaign=twitter" becomes "...?id=5&campaign=share".
            noTwUrl = noTwUrl.replace("&campaign=twitter","&campaign=share");
        }
        // The text is the message, a space, then the URL. In Java string concatenation, a null
        // part appears as the text "null".
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, noTwShareMessage + " " + noTwUrl);
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_title)));
		// The share transaction is recorded as soon as the chooser is launched, whether or not the
		// user completes the share.
		TransactionManager tManager = TransactionManager.getInstance(this);
		Transaction t = tManager.newShareMessageTransaction(msg.getCampaignId(), msg.getMessageId(), msg.getExpirationDate());
		tManager.addTransaction(t);
		FlurryAgent.logEvent("ShareMessage");
	}
	
	void clickNextScreen() {
		// A next-screen id of -1 marks the end of the sequence. Any other id must exist in
		// _screens for the type lookup below.
		int nextScreenId = _screen.getNextScreen();
				
		if(nextScreenId == -1) {
			if(_soundPlayerMgmt != null){
				this._soundPlayerMgmt.closePlayer();
			}
			// finish only schedules the close, so checkExtraURL below still runs in both branches.
			// The screen's URL is therefore opened whether or not the sequence continues.
			finish();
		} else {  
			int nextScreenType = UtilsView.getScreen(_screens, nextScreenId).getType();
			
			startNextScreen(_screens,nextScreenId,nextScreenType);
		}	
		
		// Hemos de probar si la pantalla tiene una URL asociada y llamar a la apliación para que se ocupe de ella
		// (El navegador si es http o la correspondiente si es cualquier otra cosa
		checkExtraURL();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the player before the default handling, which finishes the activity. This
		// way the sound does not outlive the sequence.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(_soundPlayerMgmt != null){
				this._soundPlayerMgmt.closePlayer();
			}
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() { 
		logger.log(Level.INFO,"ScreenInfoActivity", "onResume", "onResume");
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("userId", userId);
		parameters.put("messageId", Integer.toString(msg.getMessageId()));
		parameters.put("campaignId", Integer.toString(msg.getCampaignId()));
		// Records a "ScreenViewed" event on each resume, including the first one after onCreate.
		FlurryAgent.logEvent("ScreenViewed");
		
		// Restarts or resumes playback when returning to the screen. It skips this once when the
		// terms dialog kept the sound running, then clears the flag.
		if(_soundPlayerMgmt != null){
			if(!_continueSound){
				_soundPlayerMgmt.play(true);
			}else{
				_continueSound = false;
			}
		}
		SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
		Editor editor = preferences.edit();
		// onResume stores false and onPause stores true in the shared "Qustodian" preferences, so
		// this flag tracks whether this screen is in front.
		editor.putBoolean("isAppInBackground", false);
		try{
			editor.commit();
		}catch(Exception ex){
			logger.log(Level.INFO,"ScreenInfoActivity", "onResume","Error guardando preferences:" + ex.getMessage());
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		logger.log(Level.INFO,"ScreenInfoActivity", "onPause", "onPause");
		
		// The pause is skipped while _continueSound is set, so opening the terms dialog does not
		// interrupt the audio.
		if(_soundPlayerMgmt != null && !_continueSound){
			_soundPlayerMgmt.pause();
		}
		
		SharedPreferences preferences = getSharedPreferences("Qustodian", MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("isAppInBackground", true);
		try{
			editor.commit();
		}catch(Exception ex){
			logger.log(Level.SEVERE,"ScreenInfoActivity", "onPause","Error guardando preferences:" + ex.getMessage());
		}
		
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Types 0 to 4 map to the info, options, checkbox, input-text and video screen activities.
	 * Each one receives the same screens list, target id and user id, and this activity finishes
	 * after the launch. Any other type launches nothing and leaves this screen open.
	 */
	public void startNextScreen(ArrayList<Screen> screens, int screenId, int screenType) {
		Intent intent = null;
		switch (screenType) {
			case 0:
				intent = new Intent(this, com.org.qustodian.activities.ScreenInfoActivity.class);
				intent.putExtra("screens", screens);
				intent.putExtra("screenIdToShow",screenId);
				intent.putExtra("userId", userId);
				startActivity(intent);
				finish();
				break;

			case 1:
				intent = new Intent(this, com.org.qustodian.activities.ScreenOptionsActivity.class);
				intent.putExtra("screens", screens);
				intent.putExtra("screenIdToShow",screenId);
				intent.putExtra("userId", userId);
				startActivity(intent);
				finish();
				break;
				
			case 2:
				intent = new Intent(this, com.org.qustodian.activities.ScreenCheckBoxActivity.class);
				intent.putExtra("screens", screens);
				intent.putExtra("screenIdToShow",screenId);
				intent.putExtra("userId", userId);
				startActivity(intent);
				finish();
				break;
				
			case 3:
				intent = new Intent(this, com.org.qustodian.activities.ScreenInputTextActivity.class);
				intent.putExtra("screens", screens);
				intent.putExtra("screenIdToShow",screenId);
				intent.putExtra("userId", userId);
				startActivity(intent);
				finish();
				break;
			
			case 4:
				intent = new Intent(this, com.org.qustodian.activities.ScreenVideoActivity.class);
				intent.putExtra("screens", screens);
				intent.putExtra("screenIdToShow",screenId);
				intent.putExtra("userId", userId);
				startActivity(intent);
				finish();
				break;
		}			
	}

	/**
	 * Fills the screen from _screen and the message header. The bitmap is taken from the cache by
	 * image name, falling back to the stored media file, and is scaled to the display's width and
	 * height. Then come the text with colour, size, 15-pixel margins and linkified URLs, email
	 * addresses and phone numbers. Finally a Next button is inflated and appended as the last
	 * child of the scrolling layout.
	 */
	public void showElementsView()
	{
		// AÃ±adimos los diferentes elementos de la pantalla
		_scrollViewScreen.setBackgroundColor(msg.getScreenHeader().getScreenCommons().getBackgroundColor());
		
		MultimediaResource img = _screen.getImage();
		
		if (img != null){
			Bitmap bm = UtilsView.getBitmapFromCache(img.getName(), this);
			// A cache miss falls back to the media file. When the path is null or no bitmap can be
			// read, the image view is left unset.
			if (bm == null){
					String filename = FileUtils.getInstance(this).getMediaPathForReading(img);
					if(filename != null){
						bm = UtilsView.getBitmapFromFile(filename, this);						
					}
			}		
			if(bm != null){
	 			// Primero ajustamos la imagen al tamaño exacto de pantalla. <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
                Display display = getWindowManager().getDefaultDisplay();
				bm = UtilsView.resizeImage(bm, display.getWidth(),display.getHeight());
				_screenImageView.setImageBitmap(bm);
			}
		}

		// Texto del mensaje <------------------------------------------------------------------------------
		_screenTextView.setText(_screen.getText());
		_screenTextView.setTextColor(msg.getScreenHeader().getScreenCommons().getBackgroundTextColor());
		_screenTextView.setTextSize(UtilsView.getTextSizeMsg(this));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = 15;
		params.setMargins(margin, margin, margin, 0);
		_screenTextView.setLayoutParams(params);
		Linkify.addLinks(_screenTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

		// Boton <-------------------------------------------------------------------------------------------
		LayoutInflater vi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This inflated button is added on top of the layout's own _nextBtn. Both use
		// NextClickListener, so either one advances the sequence.
		Button _nextButton = (Button) vi.inflate(R.layout.option_item, null);

		_nextButton.setText(getResources().getString(R.string.app_next));
		_nextButton.setTextSize(UtilsView.getTextSizeMsg(this));
		_nextButton.setOnClickListener(NextClickListener);
		
		// El layout para centrar EL BOTÃ“N en el centro de la pantalla <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
		LinearLayout.LayoutParams params_center = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// Fills the width, with a larger bottom margin (50) than the other sides (15) so the
		// button does not sit against the bottom edge.
		params_center.setMargins(margin, margin, margin, 50);
		
		// AÃ±adimos un layout al ScrollView si no solo permite el scroll un elemento
		LinearLayout  rl = (LinearLayout)  findViewById(R.id.screen_info_lin_layout);
		// AÃ±adimos el boton no hay problemas de scrollView es el elemento final
		rl.addView(_nextButton, params_center);	
	}	
		
	/**
	 * Handles only a sound resource whose type is 2. When the shared player already holds the same
	 * file, compared by getNameMR, playback continues with play(true). Otherwise the old source is
	 * closed, and the player loads the local file when one exists or else the URL, then starts
	 * with play(false). An empty URL closes the player. A screen without such a sound closes any
	 * player this activity holds. Exceptions are logged and ignored.
	 */
	public void checkForSound()
	{
		// Inicialiazamos un objeto que controlara el sonido en caso de que 
		// el usuario pulse continuar o cerrar sin terminar la secuencia.
		// Lo declaramos aqui para que sea unico y se pueda reutilizar.	
		MultimediaResource mr = _screen.getSound();
		if(mr != null &&  mr.getType() == 2)
		{			
			_soundPlayerMgmt =SoundPlayerManager.getInstance();
			
			// Reproducimos el sonido
			try {
				String filenameToPlay = mr.getUrl();
				String filenamePlaying = _soundPlayerMgmt.getSource();
				if(filenameToPlay == null || filenameToPlay.compareTo("") == 0){
					_soundPlayerMgmt.closePlayer();
				}else{
					String f = getNameMR(mr.getName());
					String fPlaying = getNameMR(filenamePlaying);
					if(f.equals(fPlaying)){
						_soundPlayerMgmt.play(true);
					}else{
						if (filenamePlaying!= null){
							_soundPlayerMgmt.closePlayer();
						}
						
						String soundFile = FileUtils.getInstance(this).getMediaPathForReading(mr); 
						if (soundFile == null) {
							_soundPlayerMgmt.setSoundUrl(this,mr.getUrl());
						}else{
							// The directory is passed with a trailing separator. For example,
							// "/a/b/x.mp3" gives "/a/b/" plus the separator.
							_soundPlayerMgmt.setSoundFile(mr.getName(), soundFile.substring(0, soundFile.lastIndexOf('/'))+File.separator);
						}
						
						_soundPlayerMgmt.play(false);
					}
				}
			}
			catch (Exception e) {
				logger.log(Level.SEVERE,"ScreenInfoActivity", "checkForSound","Exception: " + e.getMessage());
			}		
		} else if(_soundPlayerMgmt != null){
			_soundPlayerMgmt.closePlayer();
		}		
	}

	/**
	 * Removes up to three leading segments that end in '_'. For example, "10_200_3000_song.mp3"
	 * gives "200_3000_song.mp3", then "3000_song.mp3", then "song.mp3". The scan index keeps
	 * advancing after each cut, so it continues from the same offset in the shortened string. Null
	 * is returned as null.
	 */
	public String getNameMR(String name){
		int countIds = 3;
		if( name != null){
			for(int i = 0; i< name.length() && countIds > 0; i++){
				if (name.charAt(i) == '_'){
					name = name.substring(i+1);
					countIds --;
				}
			}
		}
		return name;
	}

	public void checkExtraURL()
	{
		// Assumes getUrl is never null. A blank URL records nothing and opens nothing.
		String url = _screen.getUrl().trim();
		if (! url.equals(""))
		{
			TransactionManager tManager = TransactionManager.getInstance(this);
			// The URL-clicked transaction is added before the view intent is tried, so it is
			// recorded even if no application can open the URL.
			Transaction t = tManager.newMsgUrlClickedTransaction(msg.getMessageId(), msg.getCampaignId(), _screenId, msg.getExpirationDate());
			tManager.addTransaction(t);
			
			logger.log(Level.INFO,"ScreenInfoActivity", "checkExtraUrl", "url "+url);
			try
			{
				// Uri.parse keeps the scheme, so an http URL goes to a browser and other schemes
				// go to whatever handles them. A failure to start is only logged.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"ScreenInfoActivity", "checkExtraURL","Exception: " + e.getMessage());
			}
		}
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent); 
		// Other request codes, and this code with any result other than RESULT_OK, leave the
		// screen open.
		if (requestCode == ACTIVITY_NOT_INTERESTED_FINISH	) {
			if (resultCode == RESULT_OK) {
				finish();
			} 
		}
	}

	// endregion --------------------------------------------------------------------------------------------
}
