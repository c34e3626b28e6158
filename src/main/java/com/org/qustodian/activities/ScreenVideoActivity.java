/*
 * Plays the video for one screen of a message's sequence of screens in landscape, then opens the
 * activity for the next screen or finishes. onCreate reads the screen list, the screen id and the
 * user id from the intent and the current Message from AppGlobals, and shows a loading dialog with
 * a skip button. If a network is active, it resolves the video address on a background thread and
 * hands it to the VideoView. Preparing the video starts playback; completion, the Next button and
 * skip all go through goNextScreen. The lifecycle methods keep the "isAppInBackground" flag in the
 * "Qustodian" preferences up to date.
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
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.Screen;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.transactions.TransactionManager;
import com.org.qustodian.model.utils.UtilsView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public class ScreenVideoActivity extends Activity {
	
	private static LogManager logger = LogManager.getInstance();
	private VideoView videoview;
	private ImageButton nextBtn;
	private String userId;
	/**
	 * The whole screen sequence from the intent; it is passed unchanged to whichever activity
	 * shows the next screen.
	 */
	private ArrayList<Screen> screens;
	/**
	 * Defaults to 0 when the intent has no "screenIdToShow" extra.
	 */
	private int screenId;
	private Screen screen;
	private Message msg;
	/**
	 * Set to null once dismissed, so onPrepared and onStop each dismiss it at most once between
	 * them.
	 */
	private ProgressDialog pDialog;


	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		logger.log(Level.INFO,
				"ScreenVideoActivity",
				"onCreate",
				"start");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_video_main);

		
		screens = (ArrayList<Screen>) getIntent().getSerializableExtra("screens");
		screenId = getIntent().getIntExtra("screenIdToShow", 0);
		// The looked-up screen supplies the video, the action, the next screen id and the extra
		// URL used by the rest of this class.
		screen = UtilsView.getScreen(screens, screenId);
		userId = getIntent().getStringExtra("userId");
		logger.log(Level.INFO,
				"ScreenVideoActivity",
				"onCreate",
				"screen id " + screenId );
		// The application context must be an AppGlobals holding the current message, or the cast
		// or the later msg calls fail.
		AppGlobals globals = (AppGlobals) getApplicationContext();
		msg = globals.getMessage();
		
		videoview = (VideoView) findViewById(R.id.VideoView);
		nextBtn = (ImageButton) findViewById(R.id.media_player_video_next_btn);
		nextBtn.setOnClickListener(NextClickListener);
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("userId", userId);
		parameters.put("messageId", Integer.toString(msg.getMessageId()));
		parameters.put("campaignId", Integer.toString(msg.getCampaignId()));
		
		FlurryAgent.logEvent("ScreenViewed");
		
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("");
		pDialog.setMessage(getResources().getString(R.string.video_loading));
		// Not cancelable, so the back key cannot close it; only the skip button, onPrepared or
		// onStop dismiss it.
		pDialog.setCancelable(false);
		// Skip records a video-skipped transaction and moves on exactly as the Next button does.
		pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.skip), new DialogInterface.OnClickListener(){
			@Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		        TransactionManager tManager = TransactionManager.getInstance(ScreenVideoActivity.this);
	        	Transaction t = tManager.newVideoSkippedTransaction(msg.getMessageId(),
	        			msg.getCampaignId(),
	        			screenId,
	        			Integer.parseInt(userId));
		        tManager.addTransaction(t);
		        FlurryAgent.logEvent("VideoSkipped");
		        goNextScreen();
		    }
		});
		pDialog.show();
		logger.log(Level.INFO,
				"ScreenVideoActivity",
				"onResume",
				"dialog show");

		ConnectivityManager conManag = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network nothing is loaded and the listeners below are never attached; the
		// loading dialog stays up behind the retry/next alert.
		if( conManag.getActiveNetworkInfo()==null ) {
			showAlertNoInternet();
		}
		else {
			try {
				// Media Controller
				final MediaController mediacontroller = new MediaController(this);
	            mediacontroller.setAnchorView(videoview);
	            // getVideoUrl opens HTTP connections to resolve redirects, so it runs on its own
	            // thread, and the VideoView receives the final location on the UI thread.
	            new Thread(new Runnable() {
	            	public void run() {
	            		// getVideoUrl blocks on HTTP requests, which is why it runs here and not
	            		// on the UI thread.
	            		final Uri video = Uri.parse(getVideoUrl());
	            		runOnUiThread(new Runnable() {
	            			public void run() {
	            				videoview.setMediaController(mediacontroller);
	            				videoview.setVideoURI(video);
	            			}
	            		});
	            	}
	            }).start();
			} catch (Exception e) {
				logger.log(Level.INFO,
						"ScreenVideoActivity",
						"onResume",
						"Error:" + e.getMessage());
				showAlert(); 
				e.printStackTrace();
			}
	        videoview.setOnCompletionListener(new OnCompletionListener(){
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	                goNextScreen();
	            }
	        });
	        videoview.requestFocus();
	        // Fires after setVideoURI finishes preparing asynchronously, so this is the first
	        // point where playback can start.
	        videoview.setOnPreparedListener(new OnPreparedListener() {
	           public void onPrepared(MediaPlayer mp) {
	        	   	if (pDialog != null){
	        	   		pDialog.dismiss();
	        	   		pDialog = null;
	        	   	}
	        	   	videoview.start();
		        	TransactionManager tManager = TransactionManager.getInstance(ScreenVideoActivity.this);
		        	Transaction t = tManager.newVideoShownTransaction(msg.getMessageId(),
		        			msg.getCampaignId(),
		        			screenId,
		        			Integer.parseInt(userId));
		        	tManager.addTransaction(t);
		        	FlurryAgent.logEvent("VideoViewed");
	            }

		        });
			ActionExecute actionEx = new ActionExecute(this);
			// When checkActions returns true, "deleteMsg" is stored as true in the "Qustodian"
			// preferences; a failing commit is ignored.
			if (actionEx.checkActions(screen.getAction(),
									  msg.getMessageId(),
									  msg.getCampaignId(),
									  screenId,
									  msg.getExpirationDate())) {
				//no guardamos el mensaje de la base de datos local al acabar el cuestionario
				SharedPreferences preferences = getSharedPreferences("Qustodian",
        				Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("deleteMsg", true);
				try {
		    		editor.commit();
		    	} catch(Exception ex) {} 
			}
		}
	
	}
	
	/**
	 * Builds the request URL from the screen's video URL plus device details, then follows HTTP
	 * redirects until a response is not a redirect, and returns the last address reached.
	 */
	private String getVideoUrl (){
		String urlToConn= screen.getVideo().getUrl();
		Display display = getWindowManager().getDefaultDisplay();
		urlToConn += "&screen_width=" + Integer.toString(display.getWidth()) + "&screen_height=" + Integer.toString(display.getHeight())
				+ "&dev_platform=" + "300" + "&brand=" + android.os.Build.BRAND + "&model=" + android.os.Build.MODEL + "&os_version="
				+ Integer.toString(android.os.Build.VERSION.SDK_INT);
		try {
			boolean b = false;
			do{
				b = false;
				URL url = new URL(urlToConn);
				// Rebuilding through the multi-argument URI constructor percent-encodes characters
				// that are illegal in a URL, such as a space in the path becoming %20.
				URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),url.getQuery(), url.getRef());
				url = uri.toURL();
				logger.log(Level.INFO,
						"ScreenVideoActivity.Preview",
						"surfaceCreated",
						"trying to stream video from: " + url.toString());
				  HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				  urlConnection.setRequestMethod("GET");         
			      urlConnection.setDoOutput(false);
			      urlConnection.connect();
			      int responseCode = urlConnection.getResponseCode();
			        // Only 302, 301 and 307 count as redirects; any other code, including errors,
			        // ends the loop with the current address.
			        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == 307) {
			        	logger.log(Level.INFO,
								"ScreenVideoActivity",
								"surfaceCreated",
								"it's redirection");
			            // The trimmed Location header becomes the next address to try, so a chain
			            // such as A→B→C returns C.
			            urlToConn = urlConnection.getHeaderField("location").trim();
			            b = true;   
			            urlConnection.disconnect();
			        }
			}
			while(b);
		}
	 	catch (IllegalArgumentException e) {
			logger.log(Level.SEVERE,
					"ScreenVideoActivity.Preview",
					"surfaceCreated",
					"setDataSource IllegalArgumentException " + e.getMessage());
			showAlert();
    		e.printStackTrace();
		}
	 	catch (IllegalStateException e) {
			logger.log(Level.SEVERE,
					"ScreenVideoActivity.Preview",
					"surfaceCreated",
					"setDataSource IllegalStateException " + e.getMessage());
			showAlert();
			e.printStackTrace();
		}
		catch (IOException e) {
			logger.log(Level.SEVERE,
					"ScreenVideoActivity.Preview",
					"surfaceCreated",
					"setDataSource IOException " + e.getMessage());
			showAlert();
			e.printStackTrace();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,
					"ScreenVideoActivity.Preview",
					"surfaceCreated",
					"setDataSource Exception " + e.getMessage());
			showAlert();
			e.printStackTrace();
		}
		return urlToConn;
	}
	
	public void showAlert(){
		
	}
	
	/**
	 * Retry restarts the same screen through startNextScreen with its own id and type, which for a
	 * video screen opens a fresh ScreenVideoActivity; Next skips ahead through goNextScreen.
	 */
	public void showAlertNoInternet(){
		try{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(R.string.error_video_no_internet)
	    		   .setCancelable(false)
	    		   .setPositiveButton(R.string.app_retry, new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int id) {
				    	   startNextScreen(screens, screen.getScreenId(), screen.getType());
	    		   }
	    		   })
	    		   .setNegativeButton(R.string.app_next, new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int id) {
	    				   goNextScreen();
	    		   }
	    	});
	    	AlertDialog alert = builder.create();
	    	alert.show(); 
    	}
    	catch(Exception e){
    	}
	}
	
	@Override
	protected void onPause() {
		logger.log(Level.INFO,
				"ScreenVideoActivity",
				"onPause",
				"onPause");
		super.onPause();
		// Marks the app as in the background; onResume writes false to the same key.
		SharedPreferences preferences = getSharedPreferences("Qustodian",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isAppInBackground", true);
		try {
	    	editor.commit();
	    } catch(Exception ex) {
	    	logger.log(Level.SEVERE,
					"ScreenVideoActivity",
					"onPause",
					"Error guardando preferences:" + ex.getMessage());
	    } 
	}

	@Override
	protected void onDestroy() {
		logger.log(Level.INFO,
				"ScreenVideoActivity",
				"onDestroy",
				"start");
		// Releases the media player held by the VideoView before the activity goes away.
		videoview.stopPlayback();
		super.onDestroy();
	}

	

	@Override
	protected void onResume() {
		logger.log(Level.INFO,
				"ScreenVideoActivity",
				"onResume",
				"start");
		SharedPreferences preferences = getSharedPreferences("Qustodian",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isAppInBackground", false);
		try {
	    	editor.commit();
	    } catch(Exception ex) {
	    	logger.log(Level.SEVERE,
					"ScreenVideoActivity",
					"onResume",
					"Error save preferences:" + ex.getMessage());
	    } 
		// A video-shown transaction is recorded on every resume, including the first one after
		// onCreate, independently of the one onPrepared records.
		TransactionManager tManager = TransactionManager.getInstance(ScreenVideoActivity.this);
    	Transaction t = tManager.newVideoShownTransaction(msg.getMessageId(),
    			msg.getCampaignId(),
    			screenId,
    			Integer.parseInt(userId));
        tManager.addTransaction(t);
		super.onResume();

	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Each session opened here is closed by FlurryAgent.onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
	   logger.log(Level.INFO,
				"ScreenVideoActivity",
				"onStop",
				"start");
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	   // Closes the loading dialog when the activity stops; clearing the field makes onPrepared
	   // skip its own dismiss afterwards.
	   if (pDialog != null){
		  logger.log(Level.INFO,
					"ScreenVideoActivity",
					"onStop",
					"dialog dismiss");
		  pDialog.dismiss();
		  pDialog = null;
       }
	}
	
	
	/**
	 * The Next button records a video-skipped transaction and advances, the same as the dialog's
	 * skip button.
	 */
	OnClickListener NextClickListener = new OnClickListener() {
	 	public void onClick(View v) {
	 		logger.log(Level.INFO,
					"ScreenVideoActivity.NextClickListener",
					"onClick",
					"onClick");
	 		TransactionManager tManager = TransactionManager.getInstance(ScreenVideoActivity.this);
        	Transaction t = tManager.newVideoSkippedTransaction(msg.getMessageId(),
        			msg.getCampaignId(),
        			screenId,
        			Integer.parseInt(userId));
	        tManager.addTransaction(t);
	        FlurryAgent.logEvent("VideoSkipped");
	        goNextScreen();
	 	}
	};
	
	/**
	 * A next screen id of -1 ends the sequence and finishes this activity; otherwise the next
	 * screen's type picks its activity. checkExtraURL runs in both cases.
	 */
	public void goNextScreen() {
		logger.log(Level.INFO,
				"ScreenVideoActivity",
				"goNextScreen",
				"goNextScreen");
		int nextScreenId = screen.getNextScreen();
		if(nextScreenId == -1){
			finish();
		}else{
			int nextScreenType = UtilsView.getScreen(screens, nextScreenId).getType();
			startNextScreen(screens, nextScreenId, nextScreenType);
	    }
		checkExtraURL();
	}
	
	/**
	 * Maps the type to an activity (0 info, 1 options, 2 checkbox, 3 input text, 4 video), passes
	 * on the screen list, the id and userId, and finishes this activity; any other type starts
	 * nothing and leaves this activity open.
	 */
	public void startNextScreen(ArrayList<?> screens, int screenId, int screenType) {
		logger.log(Level.INFO,
				"ScreenVideoActivity",
				"startNextScreen",
				"startNextScreen");
		switch (screenType) {
			case 0:
				Intent infoScreen = new Intent(this,ScreenInfoActivity.class);
				infoScreen.putExtra("screens", screens);
				infoScreen.putExtra("screenIdToShow", screenId);
				infoScreen.putExtra("userId", userId);
				startActivity(infoScreen);
				finish();
				break;
			case 1:
				Intent optionsScreen = new Intent(this,ScreenOptionsActivity.class);
				optionsScreen.putExtra("screens", screens);
				optionsScreen.putExtra("screenIdToShow", screenId);
				optionsScreen.putExtra("userId", userId);
				startActivity(optionsScreen);
				finish();
				break;
			case 2:
				Intent checkScreen = new Intent(this,ScreenCheckBoxActivity.class);
				checkScreen.putExtra("screens", screens);
				checkScreen.putExtra("screenIdToShow", screenId);
				checkScreen.putExtra("userId", userId);
				startActivity(checkScreen);
				finish();
				break;
			case 3:
				Intent inputTextScreen = new Intent(this,ScreenInputTextActivity.class);
				inputTextScreen.putExtra("screens", screens);
				inputTextScreen.putExtra("screenIdToShow", screenId);
				inputTextScreen.putExtra("userId", userId);
				startActivity(inputTextScreen);
				finish();
				break;
			case 4:
				Intent videoScreen = new Intent(this,ScreenVideoActivity.class);
				videoScreen.putExtra("screens", screens);
				videoScreen.putExtra("screenIdToShow", screenId);
				videoScreen.putExtra("userId", userId);
				startActivity(videoScreen);
				finish();
				break;		
		} 

	}

	public void checkExtraURL() {
		// screen.getUrl() must not be null; an empty or blank URL after trimming does nothing.
		String url = screen.getUrl().trim();
		logger.log(Level.INFO,
				"ScreenVideoActivity",
				"checkExtraUrl",
				"checkExtraUrl");
		if (!url.equals("")) {
			// Records a URL-clicked transaction before opening the URL with ACTION_VIEW; if no
			// activity can handle it, the exception is only printed.
			TransactionManager tManager = TransactionManager.getInstance(ScreenVideoActivity.this);
			Transaction t = tManager.newMsgUrlClickedTransaction(msg.getMessageId(),
					msg.getCampaignId(),
					screenId,
					msg.getExpirationDate());
			tManager.addTransaction(t);
			logger.log(Level.INFO,
					"ScreenVideoActivity",
					"checkExtraUrl",
					"url " + url);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
