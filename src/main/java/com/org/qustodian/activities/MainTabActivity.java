package com.org.qustodian.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.model.utils.BadgeTabManager;
import com.org.qustodian.model.utils.BadgeTabWidget;

/**
 * This activity manages the tabs.
 * Either the {@link MessagesInboxActivity} or the {@link OffersActivity} tab is
 * shown first, depending on the parameters sent.
 */
public class MainTabActivity extends TabActivity {

	ActionExecute actionExecute = new ActionExecute(this);

	boolean bFromRegistration = false;
	boolean bFromLogin = false;
	boolean bNewUser = false;
	boolean bOffers = false;
	boolean bSearch = false;
	/**
	 * -1 marks a value not supplied by the launching intent.
	 */
	int country = -1;
	int category = -1;

	String sSearchQuery;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// Initialize badge tab manager.
		BadgeTabWidget tab = (BadgeTabWidget) findViewById(android.R.id.tabs);
		BadgeTabManager.init(tab);

		// Retrieve the current intent and check it's extras.
		Bundle extras = getIntent().getExtras();
		// Each string flag is set only when its value is exactly "yes"; a missing key or any other
		// text leaves it false.
		if (extras != null) {
			String value = extras.getString("fromRegistration");
			if ((value != null) && (value.compareTo("yes") == 0)) {
				bFromRegistration = true;
			}
			if (bFromRegistration) {
				// The country is read only for the registration flow. getInt yields 0 when the key
				// is absent.
				country = extras.getInt("country");
			}

			value = extras.getString("fromLogin");
			if ((value != null) && (value.compareTo("yes") == 0)) {
				bFromLogin = true;
			}

			value = extras.getString("newUser");
			if ((value != null) && (value.compareTo("yes") == 0)) {
				bNewUser = true;
			}

			// A missing "currentCat" reads as 0, so only a positive category selects the offers
			// tab.
			category = extras.getInt("currentCat");
			if ( category > 0 ) {
				bOffers = true;
			}
			
			sSearchQuery = extras.getString("extraSearch");
			// Any non-null query, even an empty one, counts as a search.
			if (sSearchQuery != null){
				bSearch = true;
			}
			
		}

		// Set up tabs
		setTabs();
		// Indexes 0 and 1 are the inbox and offers tabs, per setTabs order. Returning false lets
		// the tab widget still handle the touch.
		View v = getTabWidget().getChildAt(0);
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((AppGlobals) getApplicationContext()).setFromUserTabTouch(true);
				return false;
			}
		});

		v = getTabWidget().getChildAt(1);
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((AppGlobals) getApplicationContext()).setFromUserTabTouch(true);
				return false;
			}
		});

		// If an intent was received to open a specific tab, process it
		if ( bOffers || bSearch ) {
			// Must follow setTabs, since tab indexes come from insertion order.
			getTabHost().setCurrentTab(1);
		}

	}

	/**
	 * The insertion order here fixes the tab indexes 0 to 3 used in onCreate.
	 */
	private void setTabs() {
		addTab(getResources().getString(R.string.tab_bar_inbox), R.drawable.ic_tab_bar_messages,
				MessagesInboxActivity.class);
		addTab(getResources().getString(R.string.tab_bar_offers), R.drawable.ic_tab_bar_offers,
				OffersActivity.class);
		addTab(getResources().getString(R.string.tab_bar_invite), R.drawable.ic_tab_bar_invite,
				InviteFriendActivity.class);
		addTab(getResources().getString(R.string.tab_bar_my_yoad), R.drawable.ic_tab_bar_yoad,
				YoadActivity.class);
	}

	/**
	 * labelId holds the label text, not a resource id. Every tab gets the same forwarded extras.
	 * Its tag is "tab" plus that text, e.g. "tabOffers".
	 */
	private void addTab(String labelId, int drawableId, Class<?> c) {
		TabHost tabHost = getTabHost();

		// Create an Intent to launch an Activity for the tab (to be reused)
		Intent intent = new Intent(this, c);

		// registration intent extras.
		if (bFromRegistration) {
			intent.putExtra("fromRegistration", "yes");
			intent.putExtra("country", country);
		}

		// login intent extras.
		if (bFromLogin) {
			intent.putExtra("fromLogin", "yes");
		}

		// new user intent extras.
		if (bNewUser) {
			intent.putExtra("newUser", "yes");
		}

		// open specific category
		if (bOffers) {
			intent.putExtra("currentCat", category); 
		}
		
		if (bSearch){
			intent.putExtra("extraSearch", sSearchQuery);
		}
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);

		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				getTabWidget(), false); // By setting the parent layout to the
										// TabWidget, the correct layout params
										// are applied to the view automatically
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}
}
