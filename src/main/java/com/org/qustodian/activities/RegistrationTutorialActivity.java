/*
 * Runs a first-launch registration for an anonymous user while a four-page tutorial is shown.
 * onCreate starts a chain of worker threads. Each thread does one blocking step through the shared
 * ActionExecute, then posts to the UI thread, which starts the next thread, reports an error, or
 * stops. The steps are: create the user, parse the creation reply, authenticate, parse the login,
 * store and activate, download messages, parse them, then fetch preview images. The last step
 * hands the user to the application globals and enables the skip button, which opens the main tab
 * screen.
 */
package com.org.qustodian.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.inmobi.analytics.InMobiAnalytics;
import com.org.qustodian.activities.R;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.downloadmanager.DownloadResource;
import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.utils.MultimediaResourceRenamer;
import com.org.qustodian.model.utils.SimplePageIndicator;
import com.org.qustodian.model.utils.UtilsView;
import com.org.qustodian.model_db.DBHelper;
import com.melnovio.tracking.api.TMUniversalTracking;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class RegistrationTutorialActivity extends FragmentActivity {
	
	/**
	 * Page count for the pager. The page fragment fills in content only for positions 0 to 3, so
	 * raising this needs matching cases there.
	 */
	private static final int NUM_PAGES = 4;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private SimplePageIndicator mIndicator;
	/**
	 * Chooses the tutorial artwork and the number prefix sent when the user is created. It stays 0
	 * when the launching intent has no extras, and it is copied onto the user before
	 * authentication.
	 */
	private int country;
	private TextView tvStatus;
	private ProgressBar pbReg;
	private Button btSkip;
	private ConnectivityManager conManag;
	/**
	 * Shared by every worker thread. The parse calls take no response argument, so each parse
	 * thread is started only after its request thread has finished.
	 */
	private ActionExecute actionExecute; 
	private CreateUserThread createUserThread;
	private AuthUserThread authUserThread;
	private ActivateUserThread activateThread;
	private ParseCreateUserResponseThread parseCreateUserThread;
	private ParseLoginThread parseLoginThread;
	private ParseErrorThread parseErrorThread;
	private DownloadMessagesThread downMessThreadD;
	private DownloadPreviewImagesThread downPrevImgThread;
	private ParseMessagesThread parseMessThread;
	/**
	 * Loaded from the database in onCreate and then filled in step by step by the parse threads.
	 * It is the object finally published to the application globals.
	 */
	private User user;
	private static LogManager logger = LogManager.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		logger.log(Level.INFO, "RegistrationSlideActivity", "onCreate", "onCreate");
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.registration);
		
		// Without extras the country stays 0. That gives the country-0 slides and the non-1 prefix
		// branch in CreateUserThread.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			country = extras.getInt("country") ;
		}
		
		mPager = (ViewPager)findViewById(R.id.pager);		
		// The adapter receives the country here, so the country must already have been read from
		// the extras above.
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), country);		
		mPager.setAdapter(mPagerAdapter);
		
		mIndicator = (SimplePageIndicator)findViewById(R.id.page_indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.notifyDataSetChanged();
		mIndicator.setOnPageChangeListener(PageChangeListener);

		tvStatus = (TextView) findViewById(R.id.status_tv);
		btSkip = (Button) findViewById(R.id.skip_button);
		btSkip.setOnClickListener(SkipClickListener);
		
		pbReg = (ProgressBar) findViewById(R.id.registration_progress);
		
		// Consulted by every network step before it makes a request, to tell a working connection
		// from roaming or no internet.
		conManag = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		actionExecute = new ActionExecute(this);
		
		// Read before the first worker starts, because the later steps in the chain use this user
		// object.
		user = actionExecute.GetUserFromDB();
		
		// Starts the registration chain. The pages stay swipeable while it runs, and the status
		// text set next is replaced as later steps finish.
		createUserThread = new CreateUserThread(this);
		createUserThread.start();
		
		tvStatus.setText(getResources().getString(R.string.register_loading_messages));

	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
    @Override
    protected void onStop() {
    	super.onStop();
    	logger.log(Level.INFO, "RegistrationSlideActivity", "onStop", "onStop");
    	FlurryAgent.onEndSession(this);
    }
	
	View.OnClickListener SkipClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Leaves for the main screen with both flags set to the string "yes". The activity
			// then finishes, so pressing back does not return to the tutorial.
			Intent settings = new Intent(RegistrationTutorialActivity.this, MainTabActivity.class);				
			settings.putExtra("fromLogin", "yes");
			settings.putExtra("newUser", "yes");
			startActivity(settings);
			finish();
		}
	};
	
	/**
	 * Static, so the fragment manager can recreate it. Its position and country come only from the
	 * arguments bundle set in the adapter's getItem, never from the activity fields.
	 */
	public static class ScreenSlidePageFragment extends Fragment {		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			ViewGroup v = (ViewGroup) inflater.inflate(R.layout.registration_slide_page, container, false);
			
			int position = getArguments().getInt("position");
			int country = getArguments().getInt("country");
			ImageView currentImage = (ImageView) v.findViewById(R.id.slide_image);
			TextView currentTitle = (TextView) v.findViewById(R.id.tv_title);
			TextView currentDescription = (TextView) v.findViewById(R.id.tv_description);			
			LinearLayout textContainer = (LinearLayout) v.findViewById(R.id.text_container);
			
			// Default image. For a country other than 0 or 1 neither switch runs, so pages 1 to 3
			// decode this welcome drawable and no title or description is set here.
			int resImg = R.drawable.slide_1_welcome;
			
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			
			// Example: country 0 at position 2 picks the country-0 deals drawable and the slide 3
			// strings, and gives the image view its own background colour.
			if (country == 0) {
				
				switch(position) {
					// The first page removes the image view and uses the welcome drawable as the
					// whole page background, with the text centred vertically over it. Setting
					// resImg to 0 marks that there is nothing to decode.
					case 0: {
						resImg = 0;
						v.removeView(currentImage);
						textContainer.setBackgroundColor(Color.TRANSPARENT);
						textContainer.setGravity(Gravity.CENTER_VERTICAL);
						
						v.setBackgroundResource(R.drawable.slide_1_welcome);
						currentTitle.setText(getResources().getString(R.string.slide_1_title));
						currentDescription.setText(getResources().getString(R.string.slide_1_description));
						break;
					}					
					case 1: {
						resImg = R.drawable.slide_2_home_uk;
						currentTitle.setText(getResources().getString(R.string.slide_2_title));
						currentDescription.setText(getResources().getString(R.string.slide_2_description));
						currentImage.setBackgroundColor(Color.parseColor("#f6be98"));
						break;
					}					
					case 2: {
						resImg = R.drawable.slide_3_deals_uk;
						currentTitle.setText(getResources().getString(R.string.slide_3_title));
						currentDescription.setText(getResources().getString(R.string.slide_3_description));
						currentImage.setBackgroundColor(Color.parseColor("#f29b5b"));
						break;
					}
					
					case 3: {
						resImg = R.drawable.slide_4_yoad_uk;
						currentTitle.setText(getResources().getString(R.string.slide_4_title));
						currentDescription.setText(getResources().getString(R.string.slide_4_description));
						currentImage.setBackgroundColor(Color.parseColor("#d06e24"));
						break;
					}					
				}
			} else if (country == 1){
				// Same strings and colours as country 0; only the drawables for pages 1 to 3
				// differ.
				switch(position) {
					
					case 0: {
						resImg = 0;
						v.removeView(currentImage);
						textContainer.setBackgroundColor(Color.TRANSPARENT);
						textContainer.setGravity(Gravity.CENTER_VERTICAL);
						
						v.setBackgroundResource(R.drawable.slide_1_welcome);						
						currentTitle.setText(getResources().getString(R.string.slide_1_title));
						currentDescription.setText(getResources().getString(R.string.slide_1_description));
						
						break;
					}					
					case 1: {
						resImg = R.drawable.slide_2_home_es;
						currentTitle.setText(getResources().getString(R.string.slide_2_title));
						currentDescription.setText(getResources().getString(R.string.slide_2_description));
						currentImage.setBackgroundColor(Color.parseColor("#f6be98"));
						break;
					}					
					case 2: {
						resImg = R.drawable.slide_3_deals_es;
						currentTitle.setText(getResources().getString(R.string.slide_3_title));
						currentDescription.setText(getResources().getString(R.string.slide_3_description));
						currentImage.setBackgroundColor(Color.parseColor("#f29b5b"));
						break;
					}
					
					case 3: {
						resImg = R.drawable.slide_4_yoad_es;
						currentTitle.setText(getResources().getString(R.string.slide_4_title));
						currentDescription.setText(getResources().getString(R.string.slide_4_description));
						currentImage.setBackgroundColor(Color.parseColor("#d06e24"));
						break;
					}					
				}

				
			}
			
			// Page 0 is skipped because its image view was removed. Decoded bitmaps are scaled to
			// the display size. If decoding returns null, the resource id is given to the
			// ImageView directly instead.
			if (position != 0){
				Bitmap bm = BitmapFactory.decodeResource(getResources(), resImg);
				if (bm != null) {
					bm = UtilsView.resizeImage(bm, display.getWidth(), display.getHeight());
					currentImage.setImageBitmap(bm);
				}
				else {
					currentImage.setImageResource(resImg);
				}
			}	

			return v;
		}		
	}
	
	/**
	 * Builds a new fragment for each requested position and passes its arguments. As a state
	 * adapter it can drop off-screen fragments and later recreate them from those arguments.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		
		int country;
		
		public ScreenSlidePagerAdapter(FragmentManager fm, int c) {
			super(fm);
			
			this.country = c;
		}

		@Override
		public Fragment getItem(int position) {
			ScreenSlidePageFragment ssf = new ScreenSlidePageFragment();
			Bundle args = new Bundle();
			
			args.putInt("position", position);
			args.putInt("country", country);
			ssf.setArguments(args);
			
			return ssf;
		}
 
		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}
	
	/**
	 * All three callbacks are empty, so a page change has no effect here beyond what the indicator
	 * does itself.
	 */
	ViewPager.OnPageChangeListener PageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			
		}
		
	};
	
	/**
	 * Show error dialog
	 */
	public void showErrorMessageDialog(Context context, String sMessage){		
		// Any exception while building or showing the dialog is swallowed, and in that case no
		// message appears at all.
		try{
			new AlertDialog.Builder(context)
			.setTitle(getResources().getString(R.string.error_title))
			.setMessage(sMessage)
			.setNeutralButton(getResources().getString(R.string.error_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
									
					dialog.dismiss();
				}
			})
			.show();
		}catch (Exception e){}
        
    }
	
	/**
	 * Maps the two local connection codes to their own strings. Every other value, including HTTP
	 * codes and parser ids such as 0 or 9, yields the general error text.
	 */
	private String getErrorMessage(int status) {
		
    	String errorMessage = "";  
    	
		switch (status) {
		case Constants.ERROR_ROAMING:
			errorMessage = getResources().getString(R.string.error_roaming);
			break;
		case Constants.ERROR_NO_INTERNET:
			errorMessage = getResources().getString(R.string.error_no_internet);
			break;
		default:
			errorMessage = getResources().getString(R.string.error_default);
		}
		
		return errorMessage;
		
	}
	
	/**
	 * First step of the chain. It resets the application globals, then creates the user on the
	 * server if a network is active. The number prefix depends only on whether country equals 1.
	 */
	public class CreateUserThread extends Thread {
		
		int httpCode = 500;
		Context _context;
		
		CreateUserThread(Context c) {
			_context = c;
		}
		
		public void run() {
			logger.log(Level.INFO, "RegistrationSlideActivity.CreateUserThread", "run", "run");
			AppGlobals globals = (AppGlobals) getApplicationContext();	
			globals.reset();
			
			// With no active network, roaming is told apart from plain loss. The mobile network
			// info must exist, report roaming and be unavailable; anything else counts as no
			// internet. The same test recurs in the later threads.
			if (conManag.getActiveNetworkInfo() != null) {
				
				String sPrefixCountry = "";
				
				if (country == 1) {
					sPrefixCountry = "0034";
				} else {
					sPrefixCountry = "0044";
				}

				httpCode = actionExecute.createUser(sPrefixCountry, "", "", "");
			} else {
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {
					httpCode = Constants.ERROR_ROAMING;
				} else {
					httpCode = Constants.ERROR_NO_INTERNET;
				}
			}
			
			logger.log(Level.INFO, "RegistrationSlideActivity.CreateUserThread", "run", "httpCode="+httpCode);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// 200 or 201 continues the chain. The two connection codes get a local dialog.
					// Any other code, such as 500 from the server, starts ParseErrorThread to read
					// the server's own message.
					if ((httpCode == 201) || (httpCode == 200)) {
						try {
							parseCreateUserThread = new ParseCreateUserResponseThread(_context);
							parseCreateUserThread.start();        				
						} catch (Exception e){
							
						}
					} 
					else if ((httpCode == Constants.ERROR_ROAMING) || (httpCode == Constants.ERROR_NO_INTERNET)){
						showErrorMessageDialog(_context, getErrorMessage(httpCode));
					}
					else {
						try {
							parseErrorThread = new ParseErrorThread(_context, httpCode);
							parseErrorThread.start(); 			
						} catch (Exception e){
							
						}
					}
				}
			});

		}
	}
	
	
    /**
     * Parses the creation reply into the user on this worker. Then, on the UI thread, it marks the
     * user anonymous and sets the country before starting authentication. AuthUserThread reads
     * user.getCountry(), so this order must be kept.
     */
    private class ParseCreateUserResponseThread extends Thread {
        Context _context;

        ParseCreateUserResponseThread(Context c) {
            _context = c;
            
        }

        public void run() {
        	
        	logger.log(Level.INFO, "RegistrationSlideActivity.ParseCreateUserResponseThread", "run", "run");
        	        	
    		actionExecute.parseCreateUser(user);
                 		
     		runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					user.setAnonymous(1);
					user.setCountry(country);
					
					try {
						authUserThread = new AuthUserThread(_context);
						authUserThread.start();
							
     				} catch (Exception e){
     					
     				}
					
				}
     		});
    	}
    }
	
	
	/**
	 * Authenticates with the country and id set by the previous step. Only a non-null response
	 * maps to 9, which leads to login parsing. A null response gives 0, and the connection codes
	 * are passed on unchanged.
	 */
	public class AuthUserThread extends Thread {
		int messageErrorId = 500;
		Context _context;

		AuthUserThread(Context c) {
			_context = c; 
		}

		public void run() {
			
			logger.log(Level.INFO, "RegistrationSlideActivity.AuthUserThread", "run", "run");
			
			if (conManag.getActiveNetworkInfo() != null) {
				
				actionExecute.authenticateAnonymousUser(user.getCountry(), user.getId());
				
				if (actionExecute.getResponse() != null) {
					messageErrorId = 9;
					logger.log(Level.INFO, "RegistrationSlideActivity.AuthUserThread", "run", "got response stream");
				} else {
					messageErrorId = 0;
					logger.log(Level.INFO, "RegistrationSlideActivity.AuthUserThread", "run", "response stream is null, general connection error");
				}
				
			} else {
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {
					messageErrorId = Constants.ERROR_ROAMING;
				} else {
					messageErrorId = Constants.ERROR_NO_INTERNET;
				}
			}
			
			logger.log(Level.INFO, "RegistrationSlideActivity.AuthUserThread", "run", "messageErrorId="+messageErrorId);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (messageErrorId == 9) {
						logger.log(Level.INFO, "LoginActivity.ConnectThread.runOnUiThread", "run", "parse response");
						try {
							parseLoginThread = new ParseLoginThread(_context, actionExecute);
							parseLoginThread.start();        				
						} catch (Exception e){
							
						}
					}
					else {
						// Unlike CreateUserThread, the roaming and no-internet codes also come
						// here instead of going straight to a dialog. The dialog then shows
						// whatever error text the parser puts in the status, or the default
						// string.
						try {
							parseErrorThread = new ParseErrorThread(_context, messageErrorId);
							parseErrorThread.start(); 			
						} catch (Exception e){
							
						}
					}

				}
			});
		}
	}
	
    /**
     * Has ActionExecute fill a fresh ServerStatus, then shows its error text and reports it to
     * analytics. If that text is null or empty, the default string is shown instead. errorCode is
     * used only as the analytics error label.
     */
    private class ParseErrorThread extends Thread {
        Context _context;
        int errorCode;
        ServerStatus status = new ServerStatus();

        ParseErrorThread(Context c, int httpCode) {
            _context = c;
            errorCode = httpCode;
        }

        public void run() {
        	
        	logger.log(Level.INFO, "RegistrationSlideActivity.ParseErrorThread", "run", "run");
        	        	
    		actionExecute.parseError(status);
    		
    		logger.log(Level.INFO, "RegistrationSlideActivity.ParseErrorThread", "run", "ErrorId="+status.getServerStatus());
                 		
     		runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					String sErrorDescription =  status.getServerError();
					
					if (sErrorDescription == null || sErrorDescription.equals("")) {
						sErrorDescription = getResources().getString(R.string.error_default);
					}
					
					showErrorMessageDialog(_context, sErrorDescription);
					
					FlurryAgent.onError(Integer.toString(errorCode), sErrorDescription, "RegistrationSlideActivity::ParseErrorThread");					
				}
     		});
    	}
    }
	
	/**
	 * Called on the UI thread by ParseLoginThread once the user has been stored. The activation
	 * request itself runs on the new thread.
	 */
	private void activate() { 

		activateThread = new ActivateUserThread(this);
		activateThread.start();
		       
    }
	
	/**
	 * Requests the user's messages once activation has succeeded. If the request throws, run
	 * returns without posting to the UI thread. The chain then stops with no dialog, and the
	 * status line keeps the multimedia loading text.
	 */
	private class DownloadMessagesThread extends Thread {
		
		private int httpCode = 500;
		private Context context;

		DownloadMessagesThread(Context c) {
			context = c;
		}

		public void run() {
			
			if (conManag.getActiveNetworkInfo() != null) {
				try {
					httpCode = actionExecute.requestMessages(user);
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "RegistrationTutorialActivity.DownloadMessagesThread", "run", "SessionExpiredException: " + e.getMessage());
					return;
				}
			}
			else {
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {
					httpCode = Constants.ERROR_ROAMING;
				} else {
					httpCode = Constants.ERROR_NO_INTERNET;
				}
			}
						
    		runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
	        		if ((httpCode == 200) || (httpCode == 201)) { 				
	        			
	        			parseMessThread = new ParseMessagesThread(context);
	        			parseMessThread.start();
	        		}
	        		else if (httpCode == Constants.ERROR_NO_INTERNET || httpCode == Constants.ERROR_ROAMING) {
	        			// no connection: nothing is reported
	        		}
	        		else {
						// Any other code, for example a 500 reply, is only reported to analytics.
						// No dialog is shown and the chain stops here.
						FlurryAgent.onError(Integer.toString(httpCode), getErrorMessage(httpCode), "RegistrationTutorialActivity::DownloadMessagesThread");
	        		}
	        	}
    		});
		}
	}	
	
	
	/**
	 * Parses the downloaded messages into the user; a result of 9 is the success path. Resources
	 * are renamed before the database update. With zero messages, neither the renaming nor the
	 * update runs.
	 */
	private class ParseMessagesThread extends Thread {
		
		private int messageErrorId = 0;
		private int msgsDownloaded = 0;
		private Context context;

		ParseMessagesThread(Context c) {
			context = c;
		}

		public void run() {
			
			messageErrorId = actionExecute.parseMessages(user);
			
			if (messageErrorId == 9) {
							
				msgsDownloaded = user.getMessages().size();
				
				if (msgsDownloaded != 0) {

					MultimediaResourceRenamer.renameAllResources(user.getMessages());

					DBHelper dbHelper = new DBHelper(context);
					dbHelper.updateMessages(user);
					dbHelper.closeDB();
				}
			}
			
    		runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
		    		logger.log(Level.INFO, "RegistrationTutorialActivity.ParserMessagesThread", "run", "num messages parsed " + msgsDownloaded);
	
	        		if (messageErrorId == 9) { 				
	        			
	        			// The preview step also runs with zero messages: it has nothing to fetch,
	        			// and it makes the skip button usable.
	        			downPrevImgThread = new DownloadPreviewImagesThread(context);
	        			downPrevImgThread.start();
	        			
	        		}
	        		else {
						// Any id other than 9 is only reported. getErrorMessage gives the general
						// text for it, and no later step starts.
						FlurryAgent.onError(Integer.toString(messageErrorId), getErrorMessage(messageErrorId), "RegistrationTutorialActivity::ParseMessagesThread");
	        		}
				}
    		});
		}
	}
	
	/**
	 * Fetches preview images for the parsed messages. With a network, messageErrorId becomes 9
	 * whatever the download status is. The UI finishes registration only when that status is not a
	 * memory failure.
	 */
	private class DownloadPreviewImagesThread extends Thread {
		
		private int messageErrorId = 0;
		private int downloadStatus = DownloadResource.DOWNLOAD_NO_ERROR;
		private Context context;

		DownloadPreviewImagesThread(Context c) {
			context = c;
		}

		public void run() {
			
			logger.log(Level.INFO, "RegistrationTutorialActivity.DownloadPreviewImagesThread", "run", "run");
			
			if (conManag.getActiveNetworkInfo() != null) {				
				
				downloadStatus = actionExecute.DownloadPreview(user.getMessages());
				
				messageErrorId = 9;				
			} else {
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {
					messageErrorId = Constants.ERROR_ROAMING;
				} else {
					messageErrorId = Constants.ERROR_NO_INTERNET;
				}
			}
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					if (messageErrorId == 9) {
						
						// On a memory failure nothing changes on screen here. The progress bar
						// stays visible and the user is not published to the globals.
						if (downloadStatus != DownloadResource.DOWNLOAD_FAILED_MEMORY) {
							
							logger.log(Level.INFO, "RegistrationTutorialActivity.DownloadPreviewImagesThread", "run", "download images, resources downloaded");
							pbReg.setVisibility(View.INVISIBLE);
							
							AppGlobals globals = (AppGlobals) getApplicationContext();
							
							// The user is published only after the messages and previews have been
							// handled, so the globals receive it in the final state reached by
							// this chain.
							globals.setUser(user);
							
							btSkip.setEnabled(true);
							btSkip.setText(context.getResources().getString(R.string.skip));
														
							tvStatus.setText("");
														
						}
					}
					else if (messageErrorId == Constants.ERROR_NO_INTERNET || messageErrorId == Constants.ERROR_ROAMING) {
						// no connection: nothing is reported
					}
					else {
						FlurryAgent.onError(Integer.toString(messageErrorId), getErrorMessage(messageErrorId), "RegistrationTutorialActivity::DownloadPreviewImagesThread");
					}
					
				}
			});
			
		}
	}	
	
	
	/**
	 * Activates the stored user. If activateUser throws, httpCode keeps its initial 500. The UI
	 * step then sends it to ParseErrorThread, like any other unsuccessful reply.
	 */
	private class ActivateUserThread extends Thread {
		
		int httpCode = 500;
		Context context;
		
		ActivateUserThread(Context c) {
			context = c;
		}

		public void run() {
			
			if (conManag.getActiveNetworkInfo() != null) {
				try {
					httpCode = actionExecute.activateUser();
				}
				catch (Exception e) {
					Log.i("Qustodian", "ConfirmActivity.activateThread.run(): SessionExpiredException");					
				}
			}
			else {
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {
					httpCode = Constants.ERROR_ROAMING;
				} else {
					httpCode = Constants.ERROR_NO_INTERNET;
				}
			}
			
    		runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					logger.log(Level.INFO, "LoginActivity.activateThread.runOnUiThread", "run", "httpCode="+httpCode);
					
					// On success, each analytics event is logged once, and the tracker is
					// initialised only if it has not been already. Then the message download
					// starts and the status line switches to the multimedia text.
					if ((httpCode == 201) || (httpCode == 200)) {
						
						FlurryAgent.logEvent("RegistrationDone");
						
						TMUniversalTracking tracker = TMUniversalTracking.getTracker();
						if (!tracker.isInitialised())
						{							
							tracker.initialise(context);
						}
						tracker.trackActionAlways("Registration", 0L, "Done");					
						
						Map<String, String> eventMap = new HashMap<String, String>();        	
			        	eventMap.put("UserId", user.getId());
						
			            // The manual session is opened before the event and the goal and closed
			            // right after them, so both fall inside the same session.
			            InMobiAnalytics.startSessionManually();
			            
			            InMobiAnalytics.tagEvent("RegistrationDone" ,eventMap);
			            
			            InMobiAnalytics.reportCustomGoal("RegistrationDone");
					    
			            InMobiAnalytics.endSessionManually();
			            
			            logger.log(Level.INFO, "RegistrationTutorialActivity", "ActivateUserThread", "Registation done action tracked");

			            downMessThreadD = new DownloadMessagesThread(RegistrationTutorialActivity.this);
			        	downMessThreadD.start();
			        	
			        	tvStatus.setText(getResources().getString(R.string.register_loading_multimedia));
			            
					}
					else if ((httpCode == Constants.ERROR_ROAMING) || (httpCode == Constants.ERROR_NO_INTERNET)){
						showErrorMessageDialog(context, getErrorMessage(httpCode));
					}
					else {
						
						logger.log(Level.INFO, "LoginActivity.activateThread.runOnUiThread", "run", "parsing error response...");
						try {
							parseErrorThread = new ParseErrorThread(context, httpCode);
							parseErrorThread.start();							
						}
						catch (Exception e) {
							
						}
					}
				}
    		});
    	}
    }
	

    /**
     * Parses the login reply into the user and a status object. The switch has only a default
     * case, so every parse result takes the same path, and only the server status decides the
     * outcome.
     */
    private class ParseLoginThread extends Thread {
		
		int messageErrorId = 500;
        Context _context;
        ActionExecute _actionEx;
        ServerStatus status = new ServerStatus();

        ParseLoginThread(Context c, ActionExecute actionExecute) {
            _context = c;
            _actionEx = actionExecute;
        }

        public void run() {
        	int result = 0;
        	
        	logger.log(Level.INFO, "RegistrationSlideActivity.ParserLoginThread", "run", "run");
        	
    		result = _actionEx.parseLogin(user, status);
    		
    		switch (result) {
        		default:	
        			messageErrorId = status.getServerStatus();
        			        			
        			logger.log(Level.INFO, "RegistrationSlideActivity.ParserLoginThread", "run", "messageErrorId="+messageErrorId);
        			
        			runOnUiThread(new Runnable() {
        				
        				@Override
        				public void run() {
        					
        				// Status 1 is the only value that proceeds. The database is cleared with
        				// mode "1", the user is inserted, and the helper is closed before
        				// activation is started.
        				if (messageErrorId == 1) {
        					
        					DBHelper dbHelper = new DBHelper(_context);
        					String modeDelete = "1";
        					dbHelper.deleteAll(modeDelete);

        					dbHelper.insertUser(user);
        					
        					dbHelper.closeDB();         					

     						activate();

                		}
        				else {
        					
        					String sErrorDescription =  status.getServerError();
        					
        					if (sErrorDescription == null || sErrorDescription.equals("")) {
        						// This fallback uses the login-specific default string, not the
        						// general one that ParseErrorThread uses.
        						sErrorDescription = getResources().getString(R.string.error_login_default);
        					}
        					
        					showErrorMessageDialog(_context, sErrorDescription);
        					
        					FlurryAgent.onError(Integer.toString(messageErrorId), sErrorDescription, "RegistrationSlideActivity::ParserLoginThread");
        				}
        				}
             		});          			
        			
        			break;
    		}
    	}
    }
    
}
