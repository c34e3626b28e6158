/*
 * Shows an invitation screen with two buttons: one opens the system share chooser with the stored
 * user's invite message and URL and records a friend-invited transaction, the other opens a portal
 * page in a browser, picked by the user's country. Each click handler reads the user from the
 * database again. Resume and pause store whether the app is in the background under the shared
 * preferences file "Qustodian", and start and stop open and close an analytics session.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.transactions.TransactionManager;

import java.util.logging.Level;

public class InviteFriendActivity extends Activity {

	private Button inviteAppButton;

	private Button urlButton;

	private static LogManager logger = LogManager.getInstance();

	private TextView inviteFriendText;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO, "InviteFriendActivity", "onCreate", "onCreate");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.invite_friend_main_screen);
	
		inviteAppButton = (Button) findViewById(R.id.button_invite_app);
		inviteAppButton.setOnClickListener(ShareClickListener);

		urlButton = (Button) findViewById(R.id.url_button);
		urlButton.setOnClickListener(UrlClickListener);
		urlButton.setOnTouchListener(UrlClickTouchListener);

		inviteFriendText = (TextView) findViewById(R.id.invite_friend_text);
		Display display = getWindowManager().getDefaultDisplay();
		// Taller displays get the larger text: a height of 800 gives size 18, while exactly 480
		// fails the strict test and gives 17.
		if (display.getHeight() > 480) {
			inviteFriendText.setTextSize(18);
		} else {
			inviteFriendText.setTextSize(17);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Flurry Start Session
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Field initializers run when the activity is constructed, so this listener already exists
	 * when onCreate attaches it to the invite button.
	 */
	View.OnClickListener ShareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");

			ActionExecute actionEx = new ActionExecute(InviteFriendActivity.this);
			User user = actionEx.GetUserFromDB();

			// The message and the URL are joined by a single space into one plain-text body.
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					user.getInviteTwMessage() + " " + user.getInviteTwUrl());
			startActivity(Intent.createChooser(sharingIntent, getResources()
					.getString(R.string.share_title)));

			// startActivity returns without waiting for the chooser, so the transaction is
			// recorded even if the user cancels the share.
			TransactionManager tManager = TransactionManager.getInstance(InviteFriendActivity.this);
			Transaction t = tManager.newFriendInvitedTransaction("");
			tManager.addTransaction(t);

			// Flurry: OtherMedia
			FlurryAgent.logEvent("InviteOtherMedia");
		}
	};

	View.OnTouchListener UrlClickTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motion) {
			// Only ACTION_DOWN and ACTION_UP change the colour; other actions leave it as it is.
			if (motion.getAction() == MotionEvent.ACTION_DOWN) {
				urlButton.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);
			} else if (motion.getAction() == MotionEvent.ACTION_UP) {
				urlButton.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
			}
			// Returning false leaves the event unconsumed, so the button's click listener still
			// fires after the colour change.
			return false;
		}
	};

	View.OnClickListener UrlClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			logger.log(Level.INFO, "InviteFriendSMSActivity", "onClick", "url");
			String urlYoad;
			ActionExecute actionEx = new ActionExecute(InviteFriendActivity.this);
			User user = actionEx.GetUserFromDB();
			// Country 0 selects the first portal address, and any other value selects the second.
			if (user.getCountry() == 0) {
				// uk
				urlYoad = "http://uk.portal.example/users/my_yoad?force_web=1";
			} else {
				// spa
				urlYoad = "http://es.portal.example/users/my_yoad?force_web=1";
			}
			// The broad catch logs a failure to start the view activity, such as no app being able
			// to handle the URL, instead of crashing.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlYoad)));
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "YoadActivity", "onClick", "urlYoad: exception: "
						+ ex.getMessage());
			}
		}
	};

	@Override
	protected void onResume() {
		logger.log(Level.INFO, "InviteFriendActivity", "onResume", "onResume");
		// Mode 0 is the private mode, and commit writes synchronously before onResume continues.
		SharedPreferences settings = getSharedPreferences("Qustodian", 0);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("isAppInBackground", false);
		try {
			preferencesEditor.commit();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "InviteFriendActivity", "onResume",
					"Error save preferences." + ex.getMessage());
		}
		super.onResume();
	}

	/**
	 * Marks the app as being in background when the activity is paused.
	 */
	@Override
	protected void onPause() {
		logger.log(Level.INFO, "InviteFriendActivity", "onPause", "onPause");
		SharedPreferences settings = getSharedPreferences("Qustodian", 0);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		// This sets the flag opposite to onResume, so the stored value reflects the most recent of
		// the two callbacks.
		preferencesEditor.putBoolean("isAppInBackground", true);

		try {
			preferencesEditor.commit();
		} catch (Exception ex) {
			logger.log(Level.INFO, "InviteFriendActivity", "onPause",
					"Error save preferences." + ex.getMessage());
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Flurry end session
		FlurryAgent.onEndSession(this);
	}
	
}
