/*
 * Shows the user's message inbox as a flipper of preview images kept in step with a gallery of
 * brand icons, both indexed by the shared messVisibles vector. On resume the messages are loaded
 * and sorted, with unread first and each group ordered by display time, and then the views are
 * rebuilt. Background threads request messages from the server, parse them into the database,
 * fetch preview images and then content, and each hands its result back through runOnUiThread.
 * Opening a message first downloads its resources if needed, then marks it read, queues an opened
 * transaction and starts the screen activity chosen by its main screen type. Preference flags and
 * the flags bFromLoginActivity, bFromScreenActivity and bFromSonActivity decide which of these
 * steps each resume runs.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.inmobi.analytics.InMobiAnalytics;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.downloadmanager.DownloadResource;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Screen;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.transactions.TransactionManager;
import com.org.qustodian.model.utils.BadgeTabManager;
import com.org.qustodian.model.utils.ContentViewFlipper;
import com.org.qustodian.model.utils.FileUtils;
import com.org.qustodian.model.utils.MultimediaResourceManager;
import com.org.qustodian.model.utils.MultimediaResourceRenamer;
import com.org.qustodian.model.utils.Utils;
import com.org.qustodian.model.utils.UtilsView;
import com.org.qustodian.model_db.DBHelper;
import com.melnovio.tracking.api.TMUniversalTracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

public class MessagesInboxActivity extends Activity {

	/**
	 * Fling thresholds in pixels, used by GestureDetectorInbox.onFling. A horizontal drag counts
	 * only if it travels more than 120 px, moves faster than 200 px/s and drifts no more than 250
	 * px vertically. For example, a drag from x=400 to x=250 (150 px) at -300 px/s with 40 px
	 * vertical drift is a left fling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private RelativeLayout statusRelLayout;
	private LinearLayout inboxLinearLayout;
	private ContentViewFlipper messagePreviewViewFlipper;
	private Gallery menuBrandsGallery;
	private Animation animationSlideLeft;
	private Animation animationSlideRight;
	private View viewStatusInfo;
	private TextView statusText;
	private GestureDetectorInbox gestureDetector;
	/**
	 * Gallery position the flipper was last stepped to. The selection listener steps the flipper
	 * from here to the new position, and refreshBrandsGallery resets it to 0 together with the new
	 * adapter.
	 */
	private int lastItemSelected = 0;
	/**
	 * Set when a fling or an open has already moved or fixed the flipper. The next gallery
	 * selection callback then only records the position and does not step the flipper again; that
	 * callback clears the flag.
	 */
	private boolean onFlyingFlipper = false;
	/**
	 * Guards openMessageSelected against a second tap or key press while an open is in progress.
	 * Every finishing path clears it: success, error dialog, cancel button and out-of-range
	 * position.
	 */
	private boolean openingMsg = false;
	
	private TextView numberMessTextView;
	private TextView statusMessTextView; 	
	private ImageView statusMessImgView;
	private ImageButton btDelete;
	
	/**
	 * Counts onResume calls. A value of 1 means the first resume, which shows the blocking
	 * progress dialog; higher values mean later resumes, which may reload quietly.
	 */
	private int flagFirstExecution = 0;
	
	private boolean bFromSonActivity = false;
	private boolean bFromScreenActivity = false;
	private boolean bFromLoginActivity = false;
	private boolean bNewUser = false;
	
	private DownloadContentThread downContentThread;
	private DownloadMessagesThread downMessThreadD;
	private DownloadOneMessageThread downOneMsgThread;
	private SendTransactionsThread transactionsThread;
	private ProgressDialog myProgressDialog;
	private static LogManager logger = LogManager.getInstance();	
	private Handler newMessNotifHandler;
	/**
	 * Messages on display, in display order. Index i is flipper child i and gallery position i.
	 * sortVisibleMessages replaces the whole vector, and fillMessagePreviewViewFlipper and
	 * ImageAdapter may remove entries whose icon cannot be loaded.
	 */
	private Vector<Message> messVisibles;
	private ConnectivityManager conManag;
	private ImageAdapter imgAdapter;
	/**
	 * Set by the progress dialog's cancel button while DownloadOneMessageThread is alive. The
	 * thread's UI callback then drops its result and resets this flag, so only one finished
	 * download is discarded per cancel.
	 */
	private boolean cancelButtonRequestResourcesMess = false;
	private ActionExecute actionExecute;
	private User user = new User();
	private BroadcastReceiver pushReceiver;
	private DownloadPreviewImagesThread downPrevImgThread;
	private ParseMessagesThread parseMessThread;
	private TextView noMessagesTextView;
	int country = -1;
	
	/**
	 * Keeps the flipper on the same message as the gallery. It moves one child per step so each
	 * move plays a slide animation. For example, with lastItemSelected 0 and a new position 3,
	 * showNext runs three times with the left slide and lastItemSelected ends at 3.
	 */
	AdapterView.OnItemSelectedListener brandsGalleryItemSelected = new AdapterView.OnItemSelectedListener() {
		
		//@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
		//@Override
		public void onItemSelected(AdapterView<?> parent, View v, 
				int position, long id) {
			((BaseAdapter) menuBrandsGallery.getAdapter()).notifyDataSetChanged();
			// After a fling or an open the flipper is already in place, so only the position is
			// recorded.
			if (!onFlyingFlipper) {
				// This forward step is skipped when the flipper already shows its last child, and
				// the backward step below is skipped at child 0, so the gallery cannot push the
				// flipper past either end.
				if(lastItemSelected < position && 
						messagePreviewViewFlipper.getDisplayedChild() != messagePreviewViewFlipper.getChildCount() - 1) {
					
					while (lastItemSelected < position) {
						messagePreviewViewFlipper.setInAnimation(animationSlideLeft);
						messagePreviewViewFlipper.showNext();
						lastItemSelected++;
					}
				}
				if(lastItemSelected > position &&
						messagePreviewViewFlipper.getDisplayedChild() != 0) {
					
					while (lastItemSelected > position) {
						messagePreviewViewFlipper.setInAnimation(animationSlideRight);
						messagePreviewViewFlipper.showPrevious();
						lastItemSelected--;
					}
				}
			}
			else {
				lastItemSelected = position;
			}
			
			// The status line uses the gallery's own selection and shows it one-based, so position
			// 0 of 5 reads as "1 ... 5".
			int selItemPos = menuBrandsGallery.getSelectedItemPosition();			
			if ((selItemPos > -1) && (selItemPos < messVisibles.size()))  {
				Message mess = messVisibles.get(selItemPos);
				setStatusMess(mess, position + 1);
			}
			onFlyingFlipper = false;
		}
	};

	View.OnClickListener DeleteClickListener = new View.OnClickListener() { 
		
	    public void onClick(View v) { 
	    	deleteMessageDialog();
	    } 
	};

	/**
	 * Posted by prepareMessVisibles to run when a message's future display time arrives. It
	 * reloads visible messages from the database and redraws, so the newly active message appears
	 * without user action.
	 */
	private Runnable mNotifTimeTask = new Runnable() {
		public void run() {
			logger.log(Level.INFO, "MessagesInboxActivity.mNotifTimeTask", "run", "updateMessages");
			sortVisibleMessages(true);
			refreshInboxView();
		}
	};
	
	DialogInterface.OnClickListener InboxEndListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO, "MessagesInboxActivity", "onCreate", "onCreate");
		
		// Forzamos la orientacion vertical
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The title bar must be removed before setContentView, otherwise requestWindowFeature
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messages_inbox);
		
		this.newMessNotifHandler = new Handler();
	    
	    // Both extras count only when their string is exactly "yes"; a missing or different value
	    // leaves the flag false.
	    Bundle extras = getIntent().getExtras();
		if (extras != null){			
			String fromLoginActivity = extras.getString("fromLogin");
			if ((fromLoginActivity != null) && (fromLoginActivity.compareTo("yes") == 0) ) {
				logger.log(Level.INFO, "MessagesInboxActivity", "onCreate", "bFromLoginActivity");
				bFromLoginActivity = true;
			}
			String newUser = extras.getString("newUser");
			if ((newUser != null) && (newUser.compareTo("yes") == 0) ) {
				logger.log(Level.INFO, "MessagesInboxActivity", "onCreate", "bNewUser");
				bNewUser = true;
			}
		}
		// actionExecute must exist before the user lookup below, because both branches can fall
		// back to reading the user from the database through it.
		actionExecute = new ActionExecute(this);
		// Obtenemos el usuario de las globals si venimos de login o de la BBDD en otro caso
        if (bFromLoginActivity) {
        	logger.log(Level.INFO, "MessagesInboxActivity", "onCreate", "bFromLoginActivity: getting user from globals");
        	final AppGlobals globals = (AppGlobals) getApplicationContext();
			user = globals.getUser_2();
			if ((user == null) || (user.getId() == null) || (user.getId().equals(""))) {
				logger.log(Level.INFO, "MessagesInboxActivity", "onCreate", "bFromLoginActivity: user is null, getting user from DB");
				user = actionExecute.GetUserFromDB();
			}
        } else {
        	logger.log(Level.INFO, "MessagesInboxActivity", "onCreate", "Getting user from DB");
        	user = actionExecute.GetUserFromDB();
        }
		
		/*******************************************************************************
		 * Components initialization
		 * *****************************************************************************
		 */
		
		/** ConnectivityManager */
		this.conManag = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		/** Status bar */

		statusRelLayout = (RelativeLayout) findViewById(R.id.messages_inbox_status_rel_layout);				
		
		/** No messages text */
		inboxLinearLayout = (LinearLayout)findViewById(R.id.inbox_linear_layout);
        
        /** Screen body */
         
		messagePreviewViewFlipper = (ContentViewFlipper) findViewById(R.id.inbox_messages_view_flipper);		
		// One detector is shared by every preview image, through its onTouch, and by the
		// activity's onTouchEvent.
		gestureDetector = new GestureDetectorInbox(this);
				
		/** Status message */
		
		numberMessTextView = (TextView) findViewById(R.id.inbox_number_messages_text_view);				
		statusMessTextView = (TextView) findViewById(R.id.inbox_status_message_text_view);
		statusMessImgView = (ImageView) findViewById(R.id.inbox_status_message_icon);
		// The status icon and delete button stay hidden until setStatusMess first runs for a real
		// message.
		statusMessImgView.setVisibility(View.INVISIBLE);

		btDelete = (ImageButton) findViewById(R.id.delete_button);
		btDelete.setOnClickListener(DeleteClickListener);
		btDelete.setVisibility(View.INVISIBLE);

		/** Info status bar */

		ViewStub importStub = (ViewStub)findViewById(R.id.stub_import);
		// The stub is inflated once; showInfoTask and hideInfo later reuse the same status bar
		// view to show and hide text.
		viewStatusInfo = importStub.inflate();
		viewStatusInfo.setVisibility(View.INVISIBLE);
		statusText = (TextView) viewStatusInfo.findViewById(R.id.status_text);
		
		/** Resto de inicializaciones */

		numberMessTextView.setText("");
		statusMessTextView.setText("");
		
		menuBrandsGallery = (Gallery) findViewById(R.id.inbox_gallery_brands); 		
		menuBrandsGallery.setBackgroundResource(R.layout.style_inbox_menu_brands_gallery);

		animationSlideRight = AnimationUtils.loadAnimation(this, R.anim.slide_right);
		animationSlideLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left);
								
		// Converts dp to pixels by the screen density. At density 1.5: spacing 20 becomes 30 px,
		// top 9 becomes 13 px (13.5 cast down) and bottom 7 becomes 10 px (10.5 cast down).
		float density = getResources().getDisplayMetrics().density;
   	 	int androidGalleryPaddingLeft = (int)(20.0f * density);
   	 	int androidGalleryPaddingTop = (int)(9.0f * density);
   	 	int androidGalleryPaddingBottom = (int)(7.0f * density);
   	 	int androidGalleryPaddingRight = 0;
   	 		
   	 	// knowing the desired space between images and overwriting it
   	 	menuBrandsGallery.setSpacing(androidGalleryPaddingLeft);
   		   	 	  	 	
   	 	// setPadding takes left, top, right, bottom, so the left and right padding are both 0
   	 	// here.
   	 	menuBrandsGallery.setPadding(androidGalleryPaddingRight,
   	 			androidGalleryPaddingTop, androidGalleryPaddingRight,
   	 			androidGalleryPaddingBottom);

	
		// Item clicks do nothing; opening a message is driven by taps on the preview image and by
		// the D-pad centre key.
		menuBrandsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
											
			}
		});
		menuBrandsGallery.setOnItemSelectedListener(brandsGalleryItemSelected);
	
		// Written on every create; a failing commit is ignored.
		SharedPreferences prefs = getSharedPreferences("Qustodian", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("firstExecutionFull", true);
		try {
			editor.commit();
		} catch (Exception ex) {
		}	
			
	
		// Registered in onResume for ACTION_VIEW and unregistered in onPause, so pushes are
		// handled only while the inbox is in the foreground. Each broadcast runs one full
		// GetMessagesAsyncTask.
		pushReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// cuando recibimos un broadcast de push lanzamos la tarea
				// para obtener los mensajes
				logger.log(Level.INFO, "MessagesInboxActivity.pushReceiver", "onReceive", "Recibido broadcast push.");
				new GetMessagesAsyncTask().execute(MessagesInboxActivity.this);
			}
		};
	
		// Gives downContentThread and imgAdapter an initial object so later code can call
		// interrupt and setMessagesVisibles on them. UpdateMessagesAsyncTask and
		// DownloadPreviewImagesThread replace the thread and the list it works on before any
		// download starts.
		downContentThread = new DownloadContentThread(this, messVisibles, 0);
		imgAdapter = new ImageAdapter(this, messVisibles);
		
		logger.log(Level.INFO, "MessagesInboxActivity", "onCreate", "finish");			 	
}	

	@Override
	public void onStart() {
		super.onStart();
		// Opens an analytics session; onStop ends it.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	protected void onResume() {
		
		/** Guardar en variable el estado de la variable 'deleteMsg' en el fichero de preferencias. */
		SharedPreferences prefs = getSharedPreferences("Qustodian", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// A pending delete is requested through the preferences flag "deleteMsg". It deletes
		// whatever message the flipper shows now and then resets the flag, so it runs once.
		boolean bDeleteMessage = prefs.getBoolean("deleteMsg", false); //Informa si el mensaje debe ser eliminado.				
		
		if (bDeleteMessage) {
			deleteMessage();
			/**
			* Resetear variable deleteMsg en el fichero de preferencias.
			*/
			editor.putBoolean("deleteMsg", false);
			try {
				editor.commit();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "MessagesInboxActivity", "onResume", 
						"Error save preferences:" + ex.getMessage());
			}	
		}

		// delete cache images
		MultimediaResourceManager.getInstance().deleteContent();
		logger.log(Level.INFO, "MessagesInboxActivity", "onResume", "cache images deleted");
		
		flagFirstExecution++;
		final AppGlobals globals = (AppGlobals) getApplicationContext();
		boolean bFromUserTabTouch = globals.getFromUserTabTouch();
		
		// Check if it must update inbox view
		if ((flagFirstExecution > 1) && (!bFromSonActivity) && (!bFromUserTabTouch) && (!bFromScreenActivity)) {
			logger.log(Level.INFO, "MessagesInboxActivity", "onResume", "NOT first execution or from son activity");
			if ((user == null) || (user.getId() == null) || (user.getId().equals(""))) {
				logger.log(Level.INFO, "MessagesInboxActivity", "onResume", "user is null, getting from DB...");
				user = actionExecute.GetUserFromDB();
			}
			new UpdateMessagesAsyncTask().execute(MessagesInboxActivity.this);
			printMessagesDescription();
		} else if (flagFirstExecution == 1) {
			myProgressDialog = new ProgressDialog(this);
			myProgressDialog.setTitle("");
			myProgressDialog.setMessage(getResources().getString(R.string.inbox_updating_messages));
			myProgressDialog.setCancelable(false);
			myProgressDialog.show();
			new UpdateMessagesAsyncTask().execute(MessagesInboxActivity.this);
		}		
		
		// One-shot flags are cleared here so the next resume is judged on its own.
		if (bFromSonActivity) {
			bFromSonActivity =false;
		}
		
		if (bFromUserTabTouch) {
			globals.setFromUserTabTouch(false);
		}
		
		// Coming back from a message screen, the list is re-sorted in memory so a message just
		// marked read moves into the read group. The selection is saved first because
		// refreshInboxView rebuilds the gallery at position 0, and it is restored afterwards.
		if (bFromScreenActivity) {
			int selItemPos = menuBrandsGallery.getSelectedItemPosition();			
			sortVisibleMessages(false);
			refreshInboxView();
			menuBrandsGallery.setSelection(selItemPos);
			bFromScreenActivity = false;
		}
		
		/* Start transmission of transactions */
		
		transactionsThread = new SendTransactionsThread();
		transactionsThread.start();							
	
			/** Guardar en las preferencias que la app esta en ejecucion. */				
			editor.putBoolean("isAppInBackground", false);				
			try {
				editor.commit();
			} catch (Exception ex) {
			}				
		
		registerReceiver(pushReceiver, new IntentFilter(Intent.ACTION_VIEW));
		
		/*******************************************************************************
		* Check other conditions to show badge
		* *****************************************************************************
		*/
		// check 5 days since last view offers
		long timeLastOffersAccess = prefs.getLong("lastOffersTime", System.currentTimeMillis());
		if (System.currentTimeMillis() - timeLastOffersAccess > Constants.MILIS_5_DAYS) {
			FlurryAgent.logEvent("5DaysWithoutSeeingOffers");
			BadgeTabManager.getInstance().setBadgeAtIndex(1, 1);
		}
		// check user retention
		long timeFirstExec = prefs.getLong("firstExecutionTime", System.currentTimeMillis());
		if (System.currentTimeMillis() - timeFirstExec > Constants.MILIS_5_DAYS) {
			logger.log(Level.INFO, "MessagesInboxActivity", "onResume", 
					"UserRetention: " + (System.currentTimeMillis() - timeFirstExec));
			FlurryAgent.logEvent("UserRetention");
			TMUniversalTracking tracker = TMUniversalTracking.getTracker();
			if (!tracker.isInitialised())
			{
				// The tracker is initialised lazily, only on the first retention event.
				tracker.initialise(this); // if not already initialised. 
			}
			tracker.trackActionAlways("UserRetention", 0, "");
			Map<String, String> eventMap = new HashMap<String, String>();
	        eventMap.put("UserId", user.getId());
	        InMobiAnalytics.startSessionManually();
	        InMobiAnalytics.tagEvent("UserRetention", eventMap);
	        InMobiAnalytics.reportCustomGoal("UserRetention");
			InMobiAnalytics.endSessionManually();
			editor.remove("firstExecutionTime");
			try {
				editor.commit();
			} catch (Exception ex) {
			}				
		}
		
		super.onResume();		
	}
	
	/**
	 * Balances onResume: it records that the app is in the background and unregisters the push
	 * receiver registered there.
	 */
	@Override
	protected void onPause() {
		logger.log(Level.INFO, "MessagesInboxActivity", "onPause", "onPause");
				
		SharedPreferences prefs = getSharedPreferences("Qustodian", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		/** Guardar en las preferencias que la app esta NO en ejecucion. */				
		editor.putBoolean("isAppInBackground", true);				
		try {
			editor.commit();
		} catch (Exception ex) {
			logger.log(Level.INFO, "MessagesInboxActivity", "onPause", "Error guardando preferences:" + ex.getMessage());
		}				
		if (pushReceiver != null) {
			unregisterReceiver(pushReceiver);
		}
		
		super.onPause();		
	}
	
	@Override
	protected void onDestroy() {
		logger.log(Level.INFO, "MessagesInboxActivity", "onDestroy","begin");
		
		try {
		
			// Only the bulk content thread and the single-message thread are interrupted. Each
			// stop sits in its own try, so a failure on the first still lets the second be
			// attempted.
			if ((downContentThread != null) && (downContentThread.isAlive())) {
				downContentThread.interrupt();
				logger.log(Level.INFO, "MessagesInboxActivity", "onDestroy","downThread stopped");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "MessagesInboxActivity", "onDestroy","Exception while stopping downThread: " + ex.getMessage());			
		}
		
		try {
		
			if ((downOneMsgThread != null) && (downOneMsgThread.isAlive())) {
				downOneMsgThread.interrupt();
				logger.log(Level.INFO, "MessagesInboxActivity", "onDestroy","downMessThread stopped");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "MessagesInboxActivity", "onDestroy","Exception while stopping downMessThread: " + ex.getMessage());			
		}
		logger.log(Level.INFO, "MessagesInboxActivity", "onDestroy","finish");
		// The logger is static and shared, and it is closed as the last step before
		// super.onDestroy.
		logger.closeLog();
		super.onDestroy();		
	}

	protected void onStop() {
		super.onStop();
		logger.log(Level.INFO, "MessagesInboxActivity", "onStop", "onStop");
		// Any progress dialog still showing is dismissed and dropped, so it does not stay attached
		// to a stopped window.
		if (myProgressDialog != null){
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onKeyDown ( int keyCode, KeyEvent event ) {
		logger.log(Level.INFO, "MessagesInboxActivity", "onKeyDown", "onKeyDown");
		// D-pad centre opens the displayed message. The event still goes to super, so default key
		// handling also runs.
		switch ( keyCode ) {
	    	
	    case KeyEvent.KEYCODE_DPAD_CENTER:
	    	logger.log(Level.INFO, "MessagesInboxActivity", "onKeyDown", "KEYCODE_DPAD_CENTER");
	    	openMessageSelected();
	    	break;
		}
	    return super.onKeyDown(keyCode, event);	
	}
	
	
	/**
	 * Shows an error dialog
	 * @param sMessage Error description to show in the pop-up
	 */
	public void showErrorMessageDialog(Context context, String sMessage){
		// The builder uses the given context, while the texts come from this activity's resources.
		// Any exception while showing the dialog is swallowed.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getResources().getString(R.string.error_title))
			.setMessage(sMessage)
			.setNeutralButton(getResources().getString(R.string.error_button),
					new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		} catch (Exception ex) {
		}
	}
	
	void deleteMessage() {
		
		if ((messVisibles != null) && (messVisibles.size() != 0)) {
			
		    // The flipper's displayed child index equals the message's index in messVisibles,
		    // because fillMessagePreviewViewFlipper adds one child per message in order. For
		    // example, with 4 messages showing child 3, message 3 is deleted, the size becomes 3
		    // and min(3, 2) selects the new last one.
		    int messPos = messagePreviewViewFlipper.getDisplayedChild();
		    if (messPos < messVisibles.size()) {
		    	Message mess = messVisibles.elementAt(messPos);
				actionExecute.deleteMessageLogic(String.valueOf(mess.getMessageId()));
				messVisibles.removeElementAt(messPos);
				logger.log(Level.INFO, "MessagesInboxActivity.DeleteClickListener", "onClick", 
						"idMess=" + mess.getMessageId() + " position=" + messPos);
				FlurryAgent.logEvent("MessageDeleted");
		    } else {
		    	logger.log(Level.INFO, "MessagesInboxActivity.DeleteClickListener", "onClick", 
						"Error: Could not get message at position=" + messPos + " size=" + messVisibles.size());
		    }
		    // The selection is kept across the redraw because refreshBrandsGallery resets it to 0;
		    // when the last message went, the new last one is selected.
		    int selItemPos = Math.min(menuBrandsGallery.getSelectedItemPosition(), messVisibles.size() - 1);
			refreshInboxView();
			menuBrandsGallery.setSelection(selItemPos);
		}
	}
	
	void deleteMessageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancellable, so only Yes, which deletes, or No can close it.
		builder.setMessage(R.string.inbox_confirm_delete_message)
		       	.setCancelable(false)
		       	.setPositiveButton(R.string.app_yes,
		                   new DialogInterface.OnClickListener() {
		               	public void onClick(DialogInterface dialog, int id) {
		               		deleteMessage();	               			               			               		
		               		dialog.dismiss();
		           		}
		       		})
		       	.setNegativeButton(R.string.app_no, new DialogInterface.OnClickListener() {
		           	public void onClick(DialogInterface dialog, int id) {
		   	        dialog.cancel();
		           }
		   		});
	    AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void openMessageSelected() {
		
		if (!openingMsg) {
		
			openingMsg = true;
			// Keeps the next gallery selection callback from stepping the flipper while the open
			// is under way.
			onFlyingFlipper = true;
			logger.log(Level.INFO, "MessagesInboxActivity", "openMessageSelected", "begin");
		    int messPos = messagePreviewViewFlipper.getDisplayedChild();
		    if (messPos < messVisibles.size()) {
		    	Message mess = messVisibles.elementAt(messPos);				
				logger.log(Level.INFO, "MessagesInboxActivity", "openMessageSelected", 
						"openMessageSelected() \"" + mess.getScreenHeader().getMessageDesc() + "\"");				
				// If resources are missing, the bulk download is interrupted and a single-message
				// download runs behind a cancellable progress dialog. Otherwise the message opens
				// right away after the lookup-text check.
				boolean isDownloaded = actionExecute.isDownloadedResources(mess.getScreens());
				if (!isDownloaded) {
					logger.log(Level.INFO, "MessagesInboxActivity", "openMessageSelected", 
							"download message " + mess.getMessageId());
					// Detener thread que descarga todos los mensajes (y sus high res resources)
					try {
						logger.log(Level.INFO, "MessagesInboxActivity", "openMessageSelected", "stopping download thread");
						downContentThread.interrupt();
					} catch (Exception ex) { 
						Thread.currentThread().interrupt();
						logger.log(Level.SEVERE, "MessagesInboxActivity", "openMessageSelected", 
								"exception:" + ex.getMessage());
					}
					
					// Arguments: the message's screens, opened flag true, download type 1 and big
					// files true. The thread's UI callback finishes the open exactly as the
					// downloaded branch below does.
					downOneMsgThread = new DownloadOneMessageThread(this, mess.getScreens(), mess, true, 
							messPos, 1, true);
					myProgressDialog = new ProgressDialog(this);
					myProgressDialog.setMessage(getResources().getString(R.string.mess_downloading_mess));
					myProgressDialog.setCancelable(false);							
					// Cancel only raises cancelButtonRequestResourcesMess if the thread is still
					// running, and it frees openingMsg at once so another open can start. The
					// thread keeps running and its result is ignored.
					myProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
							getResources().getString(R.string.app_cancel), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (downOneMsgThread.isAlive())
								cancelButtonRequestResourcesMess = true;
							if (myProgressDialog != null){
								myProgressDialog.dismiss();
								myProgressDialog = null;
							}
							openingMsg = false;
						}
					});
					if (myProgressDialog != null) {
						myProgressDialog.show();
					}
					downOneMsgThread.start();
				} else {
					// A null result means the lookup-text check failed. The message is then not
					// opened and an error dialog is shown instead.
					Vector<Screen> screensV = actionExecute.checkLookupText(mess.getScreens());
					logger.log(Level.INFO, "MessagesInboxActivity", "openMessageSelected", "Mensaje descargado.");
					if (screensV == null) {
						// Mostrar mensaje error fuentes
						String messError = getResources().getString(R.string.error_mess_1);
						showErrorMessageDialog(this, messError);
						openingMsg = false;
					} else {
						mess.setScreens(screensV);
					
						Screen mainSc = Utils.getMessageMainScreen(mess);
						
						// A message is marked read at most once, both in memory and in the
						// database. The setElementAt is guarded because messVisibles may have
						// shrunk since messPos was taken.
						if (mess.getRead() != 1) {
							mess.setRead(1);
							actionExecute.setMessLeido(this, String.valueOf(mess.getMessageId()));
							if(messPos < messVisibles.size()) {
								messVisibles.setElementAt(mess, messPos);
							} else {
								logger.log(Level.INFO, "MessagesInboxActivity", "openMessageSelected", 
										"Error: Could not setElementAt position=" + messPos + " size=" + messVisibles.size());
							}
						}
						// An opened transaction is queued for every successful open, including
						// re-opening a message already read.
						TransactionManager tManager = TransactionManager.getInstance(this);					
						Transaction t = tManager.newMsgOpenedTransaction(mess);					
						tManager.addTransaction(t);
						// A main screen id of -1, like a missing main screen, is reported as a
						// message without screens rather than starting an activity.
						if (mainSc != null) {
	    					if (mainSc.getScreenId() != -1) {			
	    						startNextScreen(screensV, mainSc.getScreenId(), mainSc.getType(), mess);
	    					} else {	    					
	    						showInfo(getResources().getString(R.string.mess_without_screens));
	    					}
						} else {
							showInfo(getResources().getString(R.string.mess_without_screens));
						}
						openingMsg = false;
					}
				}			
		    } else {
		    	logger.log(Level.INFO, "MessagesInboxActivity", "openMessageSelected", 
						"Error: Could not open message in position=" + messPos + " size=" + messVisibles.size());
		    	openingMsg = false;
		    }
		}
	}
	
	/**
	 * 
	 * Sort messages by NO-LEIDOS(newest->oldest), FECHAS
    LEIDOS(newest->oldest), FECHAS
	 */
	public void sortVisibleMessages(boolean bFromDB) {
		synchronized (this) {
		
			logger.log(Level.INFO, "MessagesInboxActivity", "sortVisibleMessages", "start");
			if (bFromDB) {
				logger.log(Level.INFO, "MessagesInboxActivity", "sortVisibleMessages", "Get messages from DB ");
				messVisibles = actionExecute.GetMessagesVisiblesFromDB(this);
			} else {
				if ((user == null) || (user.getId() == null) || (user.getId().equals(""))) {
					logger.log(Level.INFO, "MessagesInboxActivity", "sortVisibleMessages", "user is null, getting user from DB");
					user = actionExecute.GetUserFromDB();
				}
				if ((user.getMessages() != null) && (user.getMessages().size() != 0)) {
					logger.log(Level.INFO, "MessagesInboxActivity", "sortVisibleMessages", "Get messages from vector parameter");				
					messVisibles = actionExecute.GetMessagesVisibles(this, user.getMessages());
				} else if ((messVisibles != null) && (messVisibles.size() != 0)){
					logger.log(Level.INFO, "MessagesInboxActivity", "sortVisibleMessages", "Get messages from messVisibles class variable");				
					messVisibles = actionExecute.GetMessagesVisibles(this, messVisibles);
				} else {
					logger.log(Level.INFO, "MessagesInboxActivity", "sortVisibleMessages", "Get messages from DB ");
					messVisibles = actionExecute.GetMessagesVisiblesFromDB(this);
				}				
			}
			// An empty result is left as it is and is not written back to the user.
			if (messVisibles.size() > 0) {							
				logger.log(Level.INFO, "MessagesInboxActivity", "sortVisibleMessages", 
						"sort messages read/unread: num messVisibles " + messVisibles.size());		
				Utils utils = new Utils();
				// getIndexMess assumes unread entries come first after this sort.
				Collections.sort(messVisibles, utils.new ReadOrNotReadComparator());
			
				// Example after the read sort, [U, U, R, R, R]: unread is [0, 2) and read is [2,
				// 5). With [U, U, U], unread is [0, 3) and read is [0, 0), which is empty.
				int startUnread = getIndexMess("START_UNREAD", messVisibles);
				int endUnread = getIndexMess("END_UNREAD", messVisibles);
				int startRead = getIndexMess("START_READ", messVisibles);
				int endRead = getIndexMess("END_READ", messVisibles);
				
				// Both ranges are copied out of the vector, so sorting them leaves messVisibles
				// untouched until the copy back below.
				List<Message> messUnread = new ArrayList<Message>(messVisibles.subList(startUnread, endUnread));
				List<Message> messRead = new ArrayList<Message>(messVisibles.subList(startRead, endRead));
			
				logger.log(Level.INFO, "MessagesInboxActivity", "sortVisibleMessages", 
						"sort " + messRead.size() + " read messages");	
				Collections.sort(messRead, utils.new DisplayTimeComparator());			
				logger.log(Level.INFO, "MessagesInboxActivity", "sortVisibleMessages", 
						"sort " + messUnread.size() + " unread messages");	
				Collections.sort(messUnread, utils.new DisplayTimeComparator());
				// If the copy back throws, messVisibles keeps the order from the read/unread sort
				// alone.
				try {
					messUnread.addAll(messRead);
					messVisibles = UtilsView.copyMessageListToVector(messUnread);
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "MessagesInboxActivity", "sortVisibleMessages", 
							"exception:" + ex.getMessage());
				}
				logger.log(Level.INFO, "MessagesInboxActivity", "sortVisibleMessages", 
						"messages sorted: num messVisibles " + messVisibles.size());		
				// Written back to the user so the next in-memory sort starts from this list.
				user.setMessages(messVisibles);
			}
		}
	}
	
	/**
	 * Rebuilds the whole inbox from messVisibles. If there are messages, the flipper is refilled,
	 * the status shows the first one, the gallery gets a new adapter and tab badge 0 shows the
	 * unread count. If there are none, the flipper and status are hidden and the "no messages"
	 * text is shown. Exceptions are logged, not thrown.
	 */
	public void refreshInboxView() {
		
		synchronized (this) {
			synchronized (this) {
				logger.log(Level.INFO, "MessagesInboxActivity", "refreshInboxView", 
						"num messages visibles " + messVisibles.size());
				
				try {
					if (messVisibles.size() > 0) {
												
						// quitar mensaje no mensajes
						if (noMessagesTextView != null) {
							noMessagesTextView.setVisibility(View.GONE);
							this.inboxLinearLayout.setVisibility(View.GONE);
							noMessagesTextView = null;
						}
						
						messagePreviewViewFlipper.setEnabled(true);
						messagePreviewViewFlipper.setVisibility(View.VISIBLE);
						messagePreviewViewFlipper.removeAllViews();
						// Filling may drop messages whose icon cannot be loaded, so the status and
						// gallery built after it see the pruned list.
						fillMessagePreviewViewFlipper();
						messagePreviewViewFlipper.refreshDrawableState();
						statusRelLayout.setVisibility(View.VISIBLE);
						// The new gallery adapter starts at position 0, so the status describes
						// the first message.
						Message mess = messVisibles.get(0);					
						setStatusMess(mess, 1);	
						
						refreshBrandsGallery();
						
						//ordenar los mensajes
						Utils utils = new Utils();
						Collections.sort(messVisibles, utils.new ReadOrNotReadComparator());
						int startUnread = getIndexMess("START_UNREAD", messVisibles);
						int endUnread = getIndexMess("END_UNREAD", messVisibles);			  
						List<Message> messUnread = new ArrayList<Message>(messVisibles.subList(startUnread, endUnread));
						logger.log(Level.INFO, "MessagesInboxActivity", "refreshInboxView", "setBadge "+messUnread.size());
						BadgeTabManager.getInstance().setBadgeAtIndex(messUnread.size(), 0);

					} else {
						statusRelLayout.setVisibility(View.INVISIBLE);
						messagePreviewViewFlipper.setEnabled(false);
						messagePreviewViewFlipper.setVisibility(View.INVISIBLE);
						boolean flagAddTxt = false;
						// The empty-state text view is created and added to the layout only once;
						// later calls just restyle the existing one.
						if ( noMessagesTextView == null ) {
							noMessagesTextView = new TextView( this );
							flagAddTxt = true;
						}
						noMessagesTextView.setGravity( Gravity.CENTER );
						noMessagesTextView.setTextSize(  UtilsView.getTextSizeMsg(this) );
						noMessagesTextView.setTextColor( Color.BLACK );
						noMessagesTextView.setText( R.string.inbox_no_messages );
						noMessagesTextView.setVisibility(View.VISIBLE);
						if (flagAddTxt) {
							this.inboxLinearLayout.setVisibility(View.VISIBLE);
							inboxLinearLayout.addView( noMessagesTextView );
						}
					}				
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "MessagesInboxActivity", "refreshInboxView", 
							"exception: " + ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Loads every stored message and drops hidden, deleted or expired ones from the local vector.
	 * Expired messages are also deleted from the database. For messages whose display time is
	 * still in the future it posts mNotifTimeTask once per distinct formatted display time, so the
	 * inbox reloads when each time arrives.
	 */
	public void prepareMessVisibles() {
		logger.log(Level.INFO, "MessagesInboxActivity", "prepareMessVisibles", "GetAllMessagesFromDB");
		Vector<Message> messages = actionExecute.GetAllMessagesFromDB(this);
		new Message();
		
		// Get current time
		long currentTime = System.currentTimeMillis();
		// Cuando el mensaje todavia no es visible porque su fecha de activación 
		// es posterior a la actual, planificar notificación
		int numDeletes = 0;
		int totalMess = messages.size();
		Vector<Message> messPostNotif = new Vector<Message>();
		for (int i = 0; i < totalMess; i++) {
			// Removing in place shifts later elements left, so the read index is i minus the
			// number removed so far. For example, after removing at i=1 (numDeletes=1), the step
			// i=2 reads element 1, which was originally element 2.
			Message mess = messages.elementAt( i - numDeletes);
			int hidden = mess.getHidden();
			int deleted = mess.getDeleted();
			long expirationDate = mess.getExpirationDate();
			long displayTime = mess.getDisplayTime();
			
			// Hidden or deleted messages are only dropped from this list. Expired ones, where the
			// current time is past the expiration date, are also deleted from the database.
			if (hidden == 1 || deleted == 1 || currentTime > expirationDate) {				
				// Cuando el mensaje ha expirado o no es visible porque ha sido borrado
				// se quita de la lista
				messages.removeElementAt(i - numDeletes);
				// Cuando expira, eliminarlo
				if ( currentTime > expirationDate ) {
					logger.log(Level.INFO, "MessagesInboxActivity", "prepareMessVisibles", 
							"message "+mess.getMessageId()+" expired, delete it");	
					DBHelper dbHelper = new DBHelper( this );
					// Si ya ha expirado, eliminamos el mensaje de la base de datos
					dbHelper.deleteMessage(String.valueOf(mess.getMessageId()));
					dbHelper.closeDB();
					
				}
				numDeletes++;
			} else if (displayTime > currentTime) {
				logger.log(Level.INFO, "MessagesInboxActivity", "prepareMessVisibles", 
						"id="+mess.getMessageId()+" disp="+mess.getDisplayTime()+ " current="+(currentTime));
				messPostNotif.add(mess);					
			}
		}			
				
		// Crear tabla por cada dia-hora diferente para planificar la notificación
		Hashtable<String, Integer> dispTimesNotif = new Hashtable<String, Integer>();
		for( int i=0;i< messPostNotif.size();i++) {
			Message messD = messPostNotif.get(i);    				
			String sDisplayTime = Utils.parseLongDate(messD.getDisplayTime());
			if (dispTimesNotif.containsKey(sDisplayTime)) { 
				int notifKey = Integer.valueOf(dispTimesNotif.get(sDisplayTime).toString());					
				// Increase number notify
				dispTimesNotif.put(sDisplayTime, notifKey + 1);
			} else {
				// Add date
				dispTimesNotif.put(sDisplayTime, 1);
			}
		}
							
		// planificar notificaciones
		if (dispTimesNotif.size() > 0) {				
			// Planificar notificación por cada dia-hora
			long time;
			Enumeration<String> keys = dispTimesNotif.keys();
			while ( keys.hasMoreElements() ) {			            	
				Object e = keys.nextElement();	         			            			            			            	
				int notifKey = Integer.valueOf(dispTimesNotif.get(e).toString());
				Date dispTime = Utils.parserDateInLocaleZone(e.toString().trim());
				// Planificar con displayTime
				time = dispTime.getTime() - currentTime;
				if (time > 0) {
					logger.log(Level.INFO, "MessagesInboxActivity", "planificarNotificaciones", 
							"num messages "+ notifKey + " time "+ time);
					newMessNotifHandler.postDelayed(mNotifTimeTask, time);
				}
			}
		}
	}
	
	/**
	 * Counts messages flagged new and clears the flag in memory and in the database as it goes. A
	 * second call right after therefore returns 0.
	 */
	public int getNumberNewMessages() {
		int newMess = 0;
		logger.log(Level.INFO, "MessagesInboxActivity", "getNumberNewMessages", "getNumberNewMessages");
		if (messVisibles != null) {
			for (int i = 0; i < messVisibles.size(); i++) {
				Message m = messVisibles.get(i);
				if (m.getNew() == 1) {
					logger.log(Level.INFO, "MessagesInboxActivity", "getNumberNewMessages", 
							"message "+ m.getMessageId() +" is new");
					newMess++;
					m.setNew(0);
					messVisibles.setElementAt(m, i);
					actionExecute.setMessNoNew(String.valueOf(m.getMessageId()));
				}
			}
		}
		return newMess;
	}
	
	/**
	 * Chooses the text by count: 0 gives the "no new" string, 1 gives the single-arrival string,
	 * and 3 gives the first string + " 3 " + the second. The finite task hides the bar after the
	 * long delay.
	 */
	public void showNewMessageInfo(int newMess) {
		String sStatusInfo = newMess + " new messages";
		logger.log(Level.INFO, "MessagesInboxActivity", "showNewMessageInfo", sStatusInfo);
		if ( newMess == 0) {
			sStatusInfo = getResources().getString(R.string.info_label_no_new_msg);
		} else if ( newMess == 1) {
			sStatusInfo = getResources().getString(R.string.info_label_1_arrived);
		} else if (newMess > 1) {
			sStatusInfo = getResources().getString(R.string.info_label_some_arrived_1) + " " +
					newMess + " " + getResources().getString(R.string.info_label_some_arrived_2);
		}
		new showInfoTask(Constants.STATUS_INFO_LONG_DELAY, sStatusInfo, true).execute();
	}
	
	/**
	 * Non-finite: the text stays on the bar until hideInfo or another task replaces or hides it.
	 */
	public void showInfo(String info) {
		logger.log(Level.INFO, "MessagesInboxActivity", "showInfo", info);
		new showInfoTask(Constants.STATUS_INFO_LONG_DELAY, info, false).execute();		
	}
		
	public void hideInfo() {
		viewStatusInfo.setVisibility(View.INVISIBLE);		
	}
	
	/**
	 * Starts the server chain: DownloadMessagesThread, then ParseMessagesThread, then
	 * DownloadPreviewImagesThread, then DownloadContentThread, each started from the previous
	 * one's UI callback.
	 */
	void downloadMessages() {
		logger.log(Level.INFO, "MessagesInboxActivity.downloadMessages", "", "getting messages...");						
		showInfo(getResources().getString(R.string.info_label_updating_inbox));			
		downMessThreadD = new DownloadMessagesThread(this);
		downMessThreadD.start();
	}
	
	/**
	 * Builds a fresh adapter, so the gallery returns to position 0. lastItemSelected is reset to
	 * match and the fling flag is cleared.
	 */
	public void refreshBrandsGallery() {		
		ImageAdapter imgAdapter = new ImageAdapter(this, messVisibles);
		menuBrandsGallery.setAdapter(imgAdapter);
		((BaseAdapter) menuBrandsGallery.getAdapter()).notifyDataSetChanged();
		onFlyingFlipper = false;
		lastItemSelected = 0;
	}

	/**
	 * Returns a range boundary in a list whose unread entries come first. END_UNREAD is the first
	 * read index, or the size if the last entry is unread. START_READ is the first read index, or
	 * 0 if there is none. END_READ is the size if the last entry is read, else 0. For [U, R, R]
	 * this gives 0, 1, 1, 3; an empty list gives 0 for every mode.
	 */
	public int getIndexMess(String mode, Vector<Message> mess) {
		int index = 0;
		if (mode.equals("START_UNREAD")) {
			index = 0;
		} else if (mode.equals("END_UNREAD")) {
			boolean fin = false;
			for (int i = 0; (i < mess.size()) && (!fin); i++) {
				Message m = mess.elementAt(i);
				if (m.getRead() == 1) {
					if (i > 0) {
						index = i;
					} else {
						index = 0;
					}
					fin = true;
				} else if ((m.getRead() == 0) && (i == mess.size()-1)){
					index = mess.size();
					fin = true;
				}
			}
		} else if (mode.equals("START_READ")) {
			boolean fin = false;
			for (int i = 0; (i < mess.size()) && (!fin); i++) {
				Message m = mess.elementAt(i);
				if (m.getRead() == 1) {
					if (i > 0) {
						index = i;
					} else {
						index = 0;
					}
					fin = true;
				}
			}
			
		} else if (mode.equals("END_READ")) {
			if (mess.size() > 0) {
				Message m = mess.elementAt(mess.size() - 1);
				if (m.getRead() == 1) {
					index = mess.size();
				}
			} else {
				index = mess.size();
			}
		}
		return index;
	}

	
	/**
	 * Stores the message in the application globals and starts the activity for the screen type,
	 * passing the screen list, the screen id to show and the user id. Types 0 to 4 map to info,
	 * options, checkbox, text input and video screens; other types start nothing.
	 */
	public void startNextScreen(Vector<Screen> screensV, int screenId, int screenType, Message msg) {
		logger.log(Level.INFO, "MessagesInboxActivity", "startNextScreen", 
				"screenId="+screenId+" screenType="+screenType);
		ArrayList<Screen> screensList = UtilsView.copyScreensVectorToArrayList(screensV);
		/* Parameters to add depending on the case */
		final AppGlobals globals = (AppGlobals) getApplicationContext();
		globals.setMessage( msg );
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("userId", user.getId());
		parameters.put("messageId", Integer.toString( msg.getMessageId() ));
		parameters.put("campaignId", Integer.toString( msg.getCampaignId() ));
		FlurryAgent.logEvent("MessageViewed");
		switch (screenType) {
		case 0: {
			final Intent intent = new Intent(this, ScreenInfoActivity.class);					
			intent.putExtra("screens", screensList);
			intent.putExtra("screenIdToShow", screenId);	
			intent.putExtra("userId", user.getId());
			startActivity(intent);
			break;
		}
		case 1: {
			Intent intent = new Intent(this, ScreenOptionsActivity.class);
			intent.putExtra("screens", screensList);
			intent.putExtra("screenIdToShow", screenId);	
			intent.putExtra("userId", user.getId());
			startActivity(intent);
			break;
		}
		case 2: {
			Intent intent = new Intent(this, ScreenCheckBoxActivity.class);
			intent.putExtra("screens", screensList);
			intent.putExtra("screenIdToShow", screenId);	
			intent.putExtra("userId", user.getId());
			startActivity(intent);
			break;
		}
		case 3: {
			Intent intent = new Intent(this, ScreenInputTextActivity.class);
			intent.putExtra("screens", screensList);
			intent.putExtra("screenIdToShow", screenId);	
			intent.putExtra("userId", user.getId());
			startActivity(intent);
			break;
		}
		case 4: {
			Intent intent = new Intent(this, ScreenVideoActivity.class);
			intent.putExtra("screens", screensList);
			intent.putExtra("screenIdToShow", screenId);	
			intent.putExtra("userId", user.getId());
			startActivity(intent);
			break;
		}		
		default: {
			break;			
		}
		}
		// Set even when no activity started, so the next resume re-sorts in memory and restores
		// the gallery selection.
		this.bFromScreenActivity = true;
	}
	
	/**
	 * The counter reads as position + string + total, so position 2 of 5 gives "2", the string,
	 * then "5". The read flag picks the status text and dot, and the icon and delete button become
	 * visible.
	 */
	public void setStatusMess(Message mess, int position) {
		numberMessTextView.setText( position + getResources().getString(R.string.inbox_number_messages) +
			messVisibles.size() );
		if (mess.getRead() == 1) {
			statusMessTextView.setText(getResources().getString(R.string.inbox_status_message_read));
			statusMessImgView.setImageDrawable(getResources().getDrawable(R.drawable.inbox_message_status_read_dot));
		} else {
			statusMessTextView.setText(getResources().getString(R.string.inbox_status_message_unread));
			statusMessImgView.setImageDrawable(getResources().getDrawable(R.drawable.inbox_message_status_unread_dot));
		}
		statusMessImgView.setVisibility(View.VISIBLE);
		btDelete.setVisibility(View.VISIBLE);
	}
			
	/**
	 * Any status other than the two offline codes, including HTTP codes such as 500, maps to the
	 * default error text.
	 */
	private String getErrorMessage(int status) {
		switch (status) {
		case Constants.ERROR_ROAMING:
			return getResources().getString(R.string.error_roaming);
		case Constants.ERROR_NO_INTERNET:
			return getResources().getString(R.string.error_no_internet);
		default:
			return getResources().getString(R.string.error_default);
		}
	}
	
	/**
	 * True only when mobile network info exists, is roaming and is not available. Callers use it
	 * only when there is no active network, to choose between the roaming and no-internet codes.
	 */
	private boolean isMobileRoamingUnavailable() {
		NetworkInfo mobile = conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (mobile != null) && mobile.isRoaming() && !mobile.isAvailable();
	}
	
	/**
	 * Adds one page per message: its icon on top and its description below. The icon bitmap is
	 * taken from the message, then from the image cache, then from the media file, and is stored
	 * back on the message. A message without a loadable icon is removed and i-- revisits the same
	 * index. For example, with 3 messages and message 1 failing, the next pass handles the former
	 * message 2 at index 1.
	 */
	public void fillMessagePreviewViewFlipper() {		
		logger.log(Level.INFO, "MessagesInboxActivity", "fillMessagePreviewViewFlipper", 
				"Filling ViewFlipper with " + messVisibles.size() + " messages");
		for (int i = 0; i < messVisibles.size(); i++) {
			logger.log(Level.INFO, "MessagesInboxActivity", "fillMessagePreviewViewFlipper", "one message");
	        Message messCurrent = messVisibles.elementAt(i);
	        LinearLayout layout = new LinearLayout(this);
	        layout.setGravity(Gravity.CENTER_HORIZONTAL);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        
	        ImageView previewImage = new ImageView(this);
	    	// Every preview image sends touches to the shared gesture detector, which turns taps
	    	// into opens and flings into page changes.
	    	previewImage.setOnTouchListener(gestureDetector);
	    	// get message icon
    		MultimediaResource messIcon = messCurrent.getScreenHeader().getMessageIcon();
	    	String filename = new String();
	    	Bitmap bm;
	    	if (messIcon.getBitmap() == null) {
	    		bm = UtilsView.getBitmapFromCache(messIcon.getFilename(), this);
	    		if (bm == null) {
		    		filename = FileUtils.getInstance(this).getMediaPathForReading(messIcon);
		    		if (filename != null) {
		    			bm = UtilsView.getBitmapFromFile(filename, this);
		    		}
	    		}
	    		if (bm != null) {
	    			messIcon.setBitmap(bm);
	    		}
    			messVisibles.setElementAt(messCurrent, i);
	    	} else {
	    		bm = messIcon.getBitmap();
	    	}
	    	if (bm != null) {
		        previewImage.setImageBitmap(bm);
		                
		        LinearLayout.LayoutParams params_center = new LinearLayout.LayoutParams( 
		                        LinearLayout.LayoutParams.FILL_PARENT, 
		                        LinearLayout.LayoutParams.WRAP_CONTENT
		        );
		        params_center.setMargins( 0, 0, 0, 10 );
		        
		        Display display = getWindowManager().getDefaultDisplay();
		    	int displayHeight  = display.getHeight();
		        
		    	TextView titleText = new TextView(this);
		    	titleText.setText(messCurrent.getScreenHeader().getMessageDesc());
		    	// Screens 480 px tall or less get 16 sp titles; taller ones get 17 sp.
		    	if (displayHeight <= 480) {
		    		titleText.setTextSize(16);
		    	} else {
		    		titleText.setTextSize(17);
		    	}
		    	// Unread messages show their title in bold.
		    	if (messCurrent.getRead() == 0) {
		    		titleText.setTypeface(null, Typeface.BOLD);
		    	}    	    	
		    	titleText.setTextColor(Color.BLACK);
		    	titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		    	titleText.setMaxLines(2);
		    	
		    	RelativeLayout.LayoutParams params_txt = new RelativeLayout.LayoutParams( 
		                        RelativeLayout.LayoutParams.WRAP_CONTENT, 
		                        RelativeLayout.LayoutParams.WRAP_CONTENT
		        );
		    	params_txt.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    	params_txt.setMargins( 10, 0, 10, 0 ); //centramos el texto hacia los margenes
		    	titleText.setLayoutParams(params_txt);
		        
		        layout.addView(previewImage, params_center);
		        layout.addView(titleText, params_txt);
		        messagePreviewViewFlipper.addView(layout, new ViewGroup.LayoutParams(
		                        ViewGroup.LayoutParams.FILL_PARENT, 
		                        ViewGroup.LayoutParams.FILL_PARENT
		        ));
	    	} else {
	    		logger.log(Level.SEVERE, "MessagesInboxActivity", "fillMessagePreviewViewFlipper", 
	    				"removing msg " + messCurrent.getMessageId() + 
	    				" because icon file not exist: " + filename);
	    		// delete this message from visibles vector
	    		messVisibles.remove(messCurrent);
	    		// repeat process to the same index
	    		i--;
	    	}
		}
		logger.log(Level.INFO, "MessagesInboxActivity", "fillMessagePreviewViewFlipper", 
				"ViewFlipper filled with " + messVisibles.size() + " messages");
	}
	
	/**
	 * Moves the gallery one step without passing the ends. The fling sets onFlyingFlipper first,
	 * so the resulting selection callback does not move the flipper a second time.
	 */
	public void brandsGalleryMoveNext() {
		int itemSelected = menuBrandsGallery.getSelectedItemPosition() + 1;
		if(itemSelected < menuBrandsGallery.getCount()) {
			menuBrandsGallery.setSelection(itemSelected);
		}		
	}
	
	public void brandsGalleryMoveBack() {
		int itemSelected = menuBrandsGallery.getSelectedItemPosition() - 1;
		if (itemSelected >= 0) {
			menuBrandsGallery.setSelection(itemSelected);
		}		
	}
	
	public void printMessagesDescription() {
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Gestures on the empty inbox are ignored and reported as unhandled.
		if ((messVisibles != null) && (messVisibles.size() > 0)) {
			return gestureDetector.getDetector().onTouchEvent(event);
		} else {
			return false;
		}
    }
	
	/**
	 * Downloads content resources for all given messages. Type 0 or 1 is passed through to the
	 * download call. On the UI thread it then shows an out-of-memory message, or hides the bar and
	 * shows the number of new messages.
	 */
	private class DownloadContentThread extends Thread {
		   
		Context _contextApp;
		Vector<Message> _messages;
		int _errorDownload;
		int _downloadType;
		
		DownloadContentThread(Context c, Vector<Message> messages, int type) {
			_contextApp = c;
			_messages = messages;
			_errorDownload = DownloadResource.DOWNLOAD_NO_ERROR;
			_downloadType = type;
		}
		
        public void run() {
        	_errorDownload = actionExecute.downloadResourcesAllMessages(_contextApp, _messages, 
        			DownloadResource.DOWNLOAD_TYPE_CONTENT_SCREENS, _downloadType);
	       	MessagesInboxActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (_errorDownload == DownloadResource.DOWNLOAD_FAILED_MEMORY) {
						showInfo(getResources().getString(R.string.err_insufficient_memory));
				    } else {
						hideInfo();
						showNewMessageInfo(getNumberNewMessages());
				    }
				}  
       		});
        }                
	}

	/**
	 * Requests messages from the server. With no active network it sets 7 or 8 instead. On 200 or
	 * 201 parsing starts on a new thread. If the request throws, the thread shows the default
	 * error and ends.
	 */
	private class DownloadMessagesThread extends Thread {
	 
		/**
		 * Starts at 500, so a request that throws leaves 500, which getErrorMessage maps to the
		 * default error.
		 */
		private int httpCode = 500;
		private Context context;
	     
	    DownloadMessagesThread(Context c) {
	    	this.context = c;
		}
	   
	    public void run() {
         	if (conManag.getActiveNetworkInfo() != null) {
         		try {
					httpCode = actionExecute.requestMessages(user); 
         		} catch (Exception ex) {
         			logger.log(Level.SEVERE, "MessagesInboxActivity.DownloadMessagesThread", "run", 
         					"SessionExpiredException: " + ex.getMessage());
         			MessagesInboxActivity.this.runOnUiThread(new Runnable() {
         				public void run() {
         					showInfo(getErrorMessage(httpCode));
         				}
         			});
         			return;
         		}
         	} else {		
 				if (isMobileRoamingUnavailable()) {
 					httpCode = Constants.ERROR_ROAMING;
 				}
 				else {
 					httpCode = Constants.ERROR_NO_INTERNET;
 				}
 			}
         	MessagesInboxActivity.this.runOnUiThread(new Runnable() {
     			public void run() {
    				// If we obtain new messages, parse them
    				if (httpCode == 200 || httpCode == 201) {
    					parseMessThread = new ParseMessagesThread(context);
    					parseMessThread.start();
    				} else {
    			        if ((httpCode == Constants.ERROR_NO_INTERNET) || (httpCode == Constants.ERROR_ROAMING)) {
    			        	showInfo(getResources().getString(R.string.info_label_offline_mode));				                   
    			        } else {
    			        	showInfo(getErrorMessage(httpCode));
        					FlurryAgent.onError(Integer.toString(httpCode), getErrorMessage(httpCode), 
        							"MessagesInboxActivity::DownloadMessagesThread");
        				}
    				}				
    			}
     		});   					
		}
	}
		
	/**
	 * Downloads one message's resources, including big files, checks that all of them are present
	 * and runs the lookup-text check. It then finishes the open on the UI thread or shows an error
	 * dialog. Its fields are read from the UI callback after run has set them.
	 */
	private class DownloadOneMessageThread extends Thread {
		   
		Context _contextApp;
		Vector<Screen> _screens;
		Message _mess;
		boolean _flagMessOpened;
		int _errorDownload;
		int _downloadType;
		int _messPos;
		boolean _downloadBigFiles;
		
		DownloadOneMessageThread(Context c, Vector<Screen> sc, Message mess, boolean flagMessOpened, 
				int messPos, int type, boolean downloadBigFiles) {
			_contextApp = c;
			_screens = sc;
			_mess = mess;
			_flagMessOpened = flagMessOpened;
			_errorDownload = DownloadResource.DOWNLOAD_NO_ERROR;
			_downloadType = type;
			_messPos = messPos;
			_downloadBigFiles = downloadBigFiles;
		}
		
        public void run() {
        	_errorDownload = actionExecute.downloadResourcesMessage(_contextApp, _screens, _flagMessOpened, 
        			DownloadResource.DOWNLOAD_TYPE_CONTENT_SCREENS, _downloadType, _downloadBigFiles);
        	boolean isDownload = actionExecute.isDownloadedAllResources(_mess.getScreens(), _downloadBigFiles);
        	// A download that reports no error but leaves files missing is turned into a failure,
        	// so the message is not opened half-loaded.
        	if (!isDownload && (_errorDownload == DownloadResource.DOWNLOAD_NO_ERROR)) {
        		_errorDownload = DownloadResource.DOWNLOAD_FAILED;
        	}
        	if (_errorDownload == DownloadResource.DOWNLOAD_NO_ERROR) {
        		Vector<Screen> screensV = actionExecute.checkLookupText(_mess.getScreens());
        		if (screensV == null) {        		
        			// Indicamos que ha ocurrido un error y no abrira el mensaje
        			_errorDownload = DownloadResource.DOWNLOAD_FAILED;
        		} else {
        			_mess.setScreens(screensV);        			
        			_screens = screensV;
        		}
        	}
	       	MessagesInboxActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// A cancelled download has its result dropped here and the flag is reset.
					// openingMsg was already cleared by the cancel button.
					if (!cancelButtonRequestResourcesMess) {
						if (_errorDownload == DownloadResource.DOWNLOAD_NO_ERROR) {							
							
							if (myProgressDialog != null){
								myProgressDialog.dismiss();
								myProgressDialog = null;
							}							
							
							Screen mainSc = Utils.getMessageMainScreen(_mess);
							
							if (_mess.getRead() != 1) {
								_mess.setRead(1);
								actionExecute.setMessLeido(MessagesInboxActivity.this, String.valueOf(_mess.getMessageId()));
								if(_messPos < messVisibles.size()) {
									messVisibles.setElementAt(_mess, _messPos);
								} else {
									logger.log(Level.INFO, "MessagesInboxActivity", "openMessageSelected", 
											"Error: Could not setElementAt position=" + _messPos + " size=" + messVisibles.size());
								}
							}
							
							TransactionManager tManager = TransactionManager.getInstance(MessagesInboxActivity.this);	
		 					Transaction t = tManager.newMsgOpenedTransaction(_mess);					
							tManager.addTransaction(t);
							
	    					if (mainSc != null) {
		    					if (mainSc.getScreenId() != -1) {			
		    						startNextScreen(_screens, mainSc.getScreenId(), mainSc.getType(), _mess);
		    					} else {	    					
		    						showInfo(getResources().getString(R.string.mess_without_screens));
		    					}
	    					} else {
	    						showInfo(getResources().getString(R.string.mess_without_screens));
	    					}
	    					openingMsg = false;
						} else {
							if (myProgressDialog != null){
								myProgressDialog.dismiss();
								myProgressDialog = null;
							}
							openingMsg = false;
							onFlyingFlipper = false;
							String messError = getResources().getString(R.string.error_mess_1);
							// The out-of-memory result gets its own text; every other failure
							// shows the generic message error.
							if (_errorDownload == DownloadResource.DOWNLOAD_FAILED_MEMORY) {
								messError = getResources().getString(R.string.err_insufficient_memory);
							}
							showErrorMessageDialog(_contextApp, messError);
							FlurryAgent.onError(Integer.toString(_errorDownload), messError, 
									"MessagesInboxActivity::DownloadOneMessageThread");
						}
					} else {
						cancelButtonRequestResourcesMess = false;
					}
				}  
       		});
        }
	}
	
	/**
	 * Runs after a successful parse that produced messages. With a network it downloads preview
	 * images and marks the outcome with 9, so the UI side takes the success branch. That branch
	 * reloads from the database, redraws, schedules future-message reloads and starts the content
	 * download with type 1.
	 */
	private class DownloadPreviewImagesThread extends Thread {
		 
		private int messageErrorId = 0;
		private int downloadStatus = DownloadResource.DOWNLOAD_NO_ERROR;
		private Context context;
	     
	    DownloadPreviewImagesThread(Context c) {
	    	this.context = c;
		}
	   
		public void run() {
        	logger.log(Level.INFO, "MessagesInboxActivity.DownloadPreviewImagesThread", "run", "run");
        	if (conManag.getActiveNetworkInfo() != null) {
        		downloadStatus = actionExecute.DownloadPreview(user.getMessages());
        		// Set to 9 whatever the preview download returned; the memory failure is told
        		// apart through downloadStatus in the UI callback.
        		messageErrorId = 9;
        	} else {
				if (isMobileRoamingUnavailable()) {
					messageErrorId = Constants.ERROR_ROAMING;
				}
				else {
					messageErrorId = Constants.ERROR_NO_INTERNET;
				}
			}
        	MessagesInboxActivity.this.runOnUiThread(new Runnable() {
    			public void run() {
    				if (messageErrorId == 9) {
    					if (downloadStatus == DownloadResource.DOWNLOAD_FAILED_MEMORY) {
    						/* Insufficient memory error*/
    						showInfo(getResources().getString(R.string.err_insufficient_memory));
    				    } else {
    	    	    		logger.log(Level.INFO, "MessagesInboxActivity.DownloadPreviewImagesThread", "run", 
    	    	    				"download images, resources downloaded");
    						logger.log(Level.INFO, "MessagesInboxActivity.DownloadPreviewImagesThread", "run", "updateMessages");
    						sortVisibleMessages(true);
    						refreshInboxView();									
    						prepareMessVisibles();
    	    				showInfo(getResources().getString(R.string.info_label_downloading_media));		    				
    	    			    downContentThread = new DownloadContentThread(context, messVisibles, 1);
    		    			downContentThread.start();
    					}	    				
    				} else {
                        if ((messageErrorId == Constants.ERROR_NO_INTERNET) || (messageErrorId == Constants.ERROR_ROAMING)) {
                        	showInfo(getResources().getString(R.string.info_label_offline_mode));				                   
                        } else {				    	
			    			showInfo(getErrorMessage(messageErrorId));
			    			FlurryAgent.onError(Integer.toString(messageErrorId), getErrorMessage(messageErrorId), 
			    					"MessagesInboxActivity::DownloadPreviewImagesThread");
	    				}
    				}				
    			}
     		});   					
		}
	}
	
	/**
	 * Parses the server response into the user's messages on this thread. Only when the result is
	 * 9 and at least one message came back does it rename cached resources and update the
	 * database. The UI side then starts the preview download, or just shows the new-message count
	 * when nothing arrived.
	 */
	private class ParseMessagesThread extends Thread {
		 
		private int messageErrorId = 0;
		private int msgsDownloaded = 0;
		private Context context;
	     
	    ParseMessagesThread(Context c) {
	    	this.context = c;
		}
	   
	    public void run() {
	    	messageErrorId = actionExecute.parseMessages(user);
	    	if (messageErrorId == 9) {
				// Read only after a result of 9; other results leave msgsDownloaded at 0 and lead
				// to the error branch.
				msgsDownloaded = user.getMessages().size();
				if (msgsDownloaded != 0) {
	    			// Renombramos los recursos que estaran en la cache
	    			MultimediaResourceRenamer.renameAllResources(user.getMessages());
	    			// Actualizamos mensajes en la base de datos
	    			DBHelper dbHelper = new DBHelper(context);
	    			dbHelper.updateMessages(user);
	    			dbHelper.closeDB();
	    		}
			}
	    	MessagesInboxActivity.this.runOnUiThread(new Runnable() {
				public void run() {		        
		        	logger.log(Level.INFO, "MessagesInboxActivity.ParserMessagesThread", "run",
		        			"num messages parsed " + msgsDownloaded);	
		        	if (messageErrorId == 9) {
						if (msgsDownloaded != 0) {
							// Get preview images and discard messages marked as deleted or hidden or not
							// activated because its displayTime parameter hasn't arrived
							downPrevImgThread = new DownloadPreviewImagesThread(context);
							downPrevImgThread.start();
						} else {
							hideInfo();
							showNewMessageInfo(getNumberNewMessages());
						}		        		
		        	} else {				                   
	        			showInfo(getErrorMessage(messageErrorId));
	        			FlurryAgent.onError(Integer.toString(messageErrorId), getErrorMessage(messageErrorId), 
	        					"MessagesInboxActivity::ParseMessagesThread");
		        	}
	        	}
	    	});
	    }
	}
		
	/**
	 * Supplies brand icons for the gallery from its own reference to the message vector. getItem
	 * and getItemId both return the position. Icons are loaded lazily, like the preview icons, and
	 * the selected item is drawn larger than its neighbours.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context _context;
		private Vector<Message> messVisibles;

		public ImageAdapter(Context c, Vector<Message> messages) {
			_context = c;
			// The gallery item background is read from the GalleryInbox style, and the typed array
			// is recycled once the resource id is taken.
			TypedArray styleBrandsGallery = obtainStyledAttributes(R.styleable.GalleryInbox);
			mGalleryItemBackground = styleBrandsGallery.getResourceId(
					R.styleable.GalleryInbox_android_galleryItemBackground, 0);
			this.messVisibles = messages;
			styleBrandsGallery.recycle();
		}

		public int getCount() {
			return messVisibles.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public void setMessagesVisibles(Vector<Message> messages) {
			this.messVisibles = messages;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = new ImageView(_context);
					
			// A position beyond the list triggers a full inbox refresh and returns a blank
			// ImageView.
			if (messVisibles.size() > position) {
				
				final Message messCurrent = messVisibles
						.elementAt(position);

				MultimediaResource brandIcon = messCurrent.getScreenHeader().getBrandIcon();

				Bitmap bm;
				if (messCurrent.getScreenHeader().getBrandIcon().getBitmap() == null) {
					
					bm = UtilsView.getBitmapFromCache(messCurrent.getScreenHeader().getBrandIcon().getFilename(), _context);
					if (bm == null) {
			    		String filename = FileUtils.getInstance(_context).getMediaPathForReading(brandIcon);
			    		if (filename != null) {
							bm = UtilsView.getBitmapFromFile(filename, _context);
			    		}
					}
					if (bm != null) {
						messCurrent.getScreenHeader().getBrandIcon().setBitmap(bm);
					}
		    		messVisibles.setElementAt(messCurrent, position);
		    	} else {
		    		bm = messCurrent.getScreenHeader().getBrandIcon().getBitmap();
		    	}
		    	if (bm != null) {
					// Algorithm to scale images
		    		int pos = ((Gallery)parent).getSelectedItemPosition();
					// Set the size relative to the position of the gallery
					float scale = getScale(position - pos);
					int width = Math.round(bm.getWidth() * scale);
					int height = Math.round(bm.getHeight() * scale);
					Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
							width, height);
					iv.setLayoutParams(layoutParams);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					iv.setImageBitmap(bm);
				} else {
					// Cuando el icono es invalido eliminar el mensaje
					messVisibles.removeElement(messCurrent);
					notifyDataSetChanged();
					iv = (ImageView)getView(position, convertView, parent);
				}
			} else {
				logger.log(Level.INFO, "MessagesInboxActivity.ImageAdapter", "getView", "openMessageSelected");
				refreshInboxView();
			}
			return iv;
		}

		/**
		 * Returns 1.0 for the selected item (offset 0) and 0.8 for any other offset.
		 */
		public float getScale(int offset) {
			return (offset == 0) ? 1.0f : 0.8f;
		}
	}
	
	
	/**
	 * Turns touches on the preview images into inbox actions. A fling pages the flipper and
	 * gallery. A single confirmed tap, a double tap or a long press opens the displayed message
	 * through openMessageSelected, whose openingMsg guard stops a second open while one is
	 * running.
	 */
	class GestureDetectorInbox extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {  
		
		GestureDetector gDetector;
	    Context context;

	    public GestureDetectorInbox() {
	        super();
	    }

	    public GestureDetectorInbox(Context context) {
	        this(context, null);
	    }

	    /**
	     * With no detector passed in, a new one is built around this listener.
	     */
	    public GestureDetectorInbox(Context context, GestureDetector gDetector) {
	        if (gDetector == null)
	            gDetector = new GestureDetector(context, this);
	           
	        this.context = context;
	        this.gDetector = gDetector;
	    }
	    
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	logger.log(Level.INFO, "GestureDetectorInbox", "onFling", "start");
	        boolean result = false;
	        try {
	            // More than 250 px of vertical travel means the gesture is not a horizontal swipe,
	            // and it is ignored.
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
	                return result;	            
	            }
            	if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&  Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// A left fling on the last page, or a right fling on the first, does nothing
					// and returns false.
					if (messagePreviewViewFlipper.getDisplayedChild() != messagePreviewViewFlipper.getChildCount() - 1) {   	
						onFlyingFlipper = true;
						messagePreviewViewFlipper.setInAnimation(animationSlideLeft);
						messagePreviewViewFlipper.showNext();
						brandsGalleryMoveNext();
						result = true;
	                }				
				}  
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (messagePreviewViewFlipper.getDisplayedChild() != 0) {
						onFlyingFlipper = true;
						messagePreviewViewFlipper.setInAnimation(animationSlideRight);
						messagePreviewViewFlipper.showPrevious();
						brandsGalleryMoveBack();							
						result = true;
					}					
				}	        
	        } catch (Exception ex) {
	        	logger.log(Level.SEVERE, "MessagesInboxActivity", "onFling", 
						"exception:" + ex.getMessage());
	        }

	        return result;
	    }
	    
	    public boolean onTouch(View v, MotionEvent event) {
	        // Always returns true, so the image keeps receiving the rest of the gesture.
	        gDetector.onTouchEvent(event);
	        return true;
	    }
	       
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
	    	logger.log(Level.INFO, "GestureDetectorInbox", "onSingleTapConfirmed", "openMessageSelected");
	    	openMessageSelected();        
	        return super.onSingleTapConfirmed(e);
	    }
	    
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	    	logger.log(Level.INFO, "GestureDetectorInbox", "onDoubleTap", "openMessageSelected");
	    	openMessageSelected();        
	        return super.onDoubleTap(e);
	    }
	    
	    @Override
	    public void onLongPress(MotionEvent e) {
	    	logger.log(Level.INFO, "GestureDetectorInbox", "onLongPress", "openMessageSelected");
	    	openMessageSelected();        
	        super.onLongPress(e);
	    }
	    
	    /**
	     * Returning true on down keeps the detector tracking the gesture, so fling and tap
	     * callbacks can follow.
	     */
	    @Override
        public boolean onDown(MotionEvent arg0) {	         
            return true;	
        }
	        
	    public GestureDetector getDetector() {
	        return gDetector;
	    }	  	    
	}
	    
	/**
	 * Shows a status text for a set time. The bar is shown before the background step, the
	 * background thread sleeps for displayTimeMs, and afterwards the bar is hidden only when the
	 * task is finite. Several tasks can overlap, and whichever finishes last decides what is
	 * visible.
	 */
	private class showInfoTask extends AsyncTask<Void,Void,Void>{

    	private long displayTimeMs = 0;
    	private String sStatusInfo = "";
    	private boolean bFinite;
    	
    	showInfoTask(long time, String info, boolean bFin) {
    		displayTimeMs = time;
    		sStatusInfo = info;
    		bFinite = bFin;
		}
    	
    	@Override
    	protected void onPreExecute(){
    		statusText.setText(sStatusInfo);
    		viewStatusInfo.setVisibility(View.VISIBLE);
    	}

    	@Override
    	protected Void doInBackground(Void... arg0) {
    		try {
				Thread.sleep(displayTimeMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void v){
    		if (bFinite) {
    			viewStatusInfo.setVisibility(View.INVISIBLE);
			}			
    	}
	}
	
	/**
	 * Sorts messages on the UI thread. A new user coming from login sorts the in-memory messages;
	 * everyone else reloads from the database. Afterwards it shows either the list or the empty
	 * text. Coming from login it starts the content download; otherwise it requests messages from
	 * the server, unless returning from a message screen.
	 */
	private class UpdateMessagesAsyncTask extends AsyncTask<MessagesInboxActivity, Integer, Long>{
		
		MessagesInboxActivity msgInboxActivity;

		@Override
		protected Long doInBackground(MessagesInboxActivity... arg) {
			logger.log(Level.INFO, "MessagesInboxActivity.UpdateMessagesAsyncTask", "doInBackground", 
	    			"Updating messages");
			msgInboxActivity = arg[0];
			logger.log(Level.INFO, "MessagesInboxActivity.UpdateMessagesAsyncTask", "doInBackground", 
					"Messages update finished");        			
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			logger.log(Level.INFO, "MessagesInboxActivity.UpdateMessagesAsyncTask", "onPostExecute", 
					"onPostExecute");
			// The sort replaces messVisibles, which the inbox reads and changes, so it runs here on
			// the UI thread.
			if (bFromLoginActivity && bNewUser) {
				msgInboxActivity.sortVisibleMessages(false);
			} else {
				msgInboxActivity.sortVisibleMessages(true);
			}
			if (myProgressDialog != null) {
				myProgressDialog.dismiss();			
				myProgressDialog = null;
			}
			// The empty-state setup here matches refreshInboxView's, reusing or creating the
			// single text view.
			if (messVisibles.size() == 0) {
				logger.log(Level.INFO, "MessagesInboxActivity.UpdateMessagesAsyncTask", "onPostExecute", 
						"there are no visible messages");
				statusRelLayout.setVisibility(View.GONE);
				if (noMessagesTextView == null) {
					noMessagesTextView = new TextView( msgInboxActivity );
					inboxLinearLayout.addView( noMessagesTextView );
				}
				noMessagesTextView.setGravity( Gravity.CENTER );
				noMessagesTextView.setTextSize(  UtilsView.getTextSizeMsg(msgInboxActivity) );
				noMessagesTextView.setTextColor( Color.BLACK );
				noMessagesTextView.setText( R.string.inbox_no_messages );
				noMessagesTextView.setVisibility(View.VISIBLE);
				inboxLinearLayout.setVisibility(View.VISIBLE);
			} 
			else {					
				logger.log(Level.INFO, "MessagesInboxActivity.UpdateMessagesAsyncTask", "onPostExecute", 
						"there are visible messages");					
				statusRelLayout.setVisibility(View.VISIBLE);
				inboxLinearLayout.setVisibility(View.GONE);
				Message mess = messVisibles.get(0);					
				setStatusMess(mess, 1);
				
				// The field adapter is pointed at the newly sorted vector before refreshInboxView
				// replaces it with a new adapter.
				imgAdapter.setMessagesVisibles(messVisibles);					
				menuBrandsGallery.setAdapter(imgAdapter);
				refreshInboxView();					
				printMessagesDescription();
			}
			// Si venimos de login
			if (bFromLoginActivity) {
				logger.log(Level.INFO, "MessagesInboxActivity.UpdateMessagesAsyncTask", "onPostExecute", 
						"downloading resources...");
				showInfo(getResources().getString(R.string.info_label_downloading_media));		    				
				downContentThread = new DownloadContentThread(MessagesInboxActivity.this, messVisibles, 1);
				downContentThread.start();
				bFromLoginActivity = false;
			}    			
			else if (!bFromScreenActivity) {				
				downloadMessages();
			}
			if (bFromScreenActivity) {    					
				bFromScreenActivity = false;
			}
		}
	}
	
	/**
	 * Started by each push broadcast. It runs the whole chain in the background: request, parse,
	 * database update, preview images, then content. Only when the request returns 200 or 201, at
	 * least one message is parsed and both downloads report no error does it redraw, post a sound
	 * notification and show the new-message count; otherwise nothing is shown.
	 */
	private class GetMessagesAsyncTask extends AsyncTask<MessagesInboxActivity, Integer, Long> {

		MessagesInboxActivity msgInboxActivity;
		int httpCode = 500;
		int msgsDownloaded = 0;
		int errorDownload = DownloadResource.DOWNLOAD_NO_ERROR;
		
		@Override
		protected Long doInBackground(MessagesInboxActivity... arg) {
			logger.log(Level.INFO, "MessagesInboxActivity.GetMessagesAsyncTask", "doInBackground", "Requesting messages");
			msgInboxActivity = arg[0];
    		try {
				httpCode =  actionExecute.requestMessages(user); 
    		}catch (Exception ex) {
    			logger.log(Level.SEVERE, "MessagesInboxActivity.GetMessagesAsyncTask", "run", 
    					"SessionExpiredException: " + ex.getMessage());
    			// A throwing request ends the task with httpCode at 500, so onPostExecute skips
    			// every update.
    			return null;
    		} 
			
			if (httpCode == 200 || httpCode == 201) {
				// parsear los mensajes que estaran en el vector messages class var
				actionExecute.parseMessages(user);
				msgsDownloaded = user.getMessages().size();
				if (msgsDownloaded != 0) {
	    			// Renombramos los recursos que estaran en la cache
	    			MultimediaResourceRenamer.renameAllResources(user.getMessages());
	    			// Actualizamos mensajes en la base de datos
	    			DBHelper dbHelper = new DBHelper(msgInboxActivity);
	    			dbHelper.updateMessages(user);
	    			dbHelper.closeDB();
	    			// Download preview images
	    			logger.log(Level.INFO, "MessagesInboxActivity.GetMessagesAsyncTask", "doInBackground", 
	    					"Downloading preview images");
	    			errorDownload = actionExecute.DownloadPreview(user.getMessages());
	    			// Download content && buttons high res
	    			if (errorDownload == DownloadResource.DOWNLOAD_NO_ERROR) {
						logger.log(Level.INFO, "MessagesInboxActivity.GetMessagesAsyncTask", "doInBackground", 
								"Downloading content");
						errorDownload = actionExecute.downloadResourcesAllMessages(msgInboxActivity, user.getMessages(),
				        		DownloadResource.DOWNLOAD_TYPE_CONTENT_SCREENS, 1);
	    			}
				}
			} 
			return null;
		}
		 
		    protected void onProgressUpdate(Integer... progress) {
		    }
		 
		    protected void onPostExecute(Long result) {
		    	if (((httpCode == 200) || (httpCode == 201)) && 
		    			(msgsDownloaded != 0) && (errorDownload == DownloadResource.DOWNLOAD_NO_ERROR)) {
					logger.log(Level.INFO, "MessagesInboxActivity.GetMessagesAsyncTask", "onPostExecute", "Updating messages");
					
					sortVisibleMessages(true);
					refreshInboxView();

					// Arrancar notificacion
					NotificationManager notifManager = (NotificationManager) getSystemService(
							Context.NOTIFICATION_SERVICE);
					Notification notif = new Notification(0, "", System
							.currentTimeMillis());				
					notif.flags = Notification.FLAG_AUTO_CANCEL;
					notif.sound = Uri.parse("android.resource://com.org.qustodian.activities/" + R.raw.notif_sound);				
					// The notification always uses id 1, so each new one replaces the previous one
					// still shown.
					notifManager.notify(1, notif);
					hideInfo();	
					showNewMessageInfo(getNumberNewMessages());					
		    	}				
		    }	
	}	
	
	/**
	 * Uploads queued transactions using the user freshly read from the database. With no network
	 * it records the roaming or no-internet code and the UI shows the offline text. Any other code
	 * except 200 and 201 is logged and reported. A request that throws keeps 500 and is reported
	 * the same way.
	 */
	private class SendTransactionsThread extends Thread {
		   
		private int httpCode = 500;
	     
	    public void run() {
         	if (conManag.getActiveNetworkInfo() != null) {         		
         		User user = actionExecute.GetUserFromDB();
         		try {
					httpCode = actionExecute.sendTransactions(user.getId(), 
							user.getCountry(), user.getAuthHash(), false); 			
         		} catch (Exception ex) {
         			logger.log(Level.INFO, "MessagesInboxActivity.SendTransactionsThread", "run", 
    						"SessionExpiredException:" + ex.getMessage());
         		}
         		
         	} else {
    			if (isMobileRoamingUnavailable()) {
    				httpCode = Constants.ERROR_ROAMING;
    			}
    			else {
    				httpCode = Constants.ERROR_NO_INTERNET;
    			}
    		}				
	       	MessagesInboxActivity.this.runOnUiThread(new Runnable() {
				public void run() {      		
	       			if (httpCode != Constants.ERROR_NO_INTERNET && httpCode != Constants.ERROR_ROAMING) {
	       				if (httpCode != 200 && httpCode != 201) {
	       					logger.log(Level.INFO, "MessagesInboxActivity.SendTransactionsThread", "run",
	       							"Error = " + httpCode);
	       					FlurryAgent.onError(Integer.toString(httpCode), getErrorMessage(httpCode), 
	       							"MessagesInboxActivity::SendTransactionsThread");
	       				}
	       			} else {
		    			showInfo(getResources().getString(R.string.info_label_offline_mode));
	       			}
				}
	    	});			
		}
		                
	}	
	
}
