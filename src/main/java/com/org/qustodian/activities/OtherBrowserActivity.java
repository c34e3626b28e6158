/*
 * Shows a web page chosen by an intent extra in a full-screen, portrait WebView with no title bar.
 * onCreate picks the URL from the browser type extra and loads it only when an active network
 * exists; otherwise it shows an alert that closes the screen. A connecting dialog covers the first
 * load, and later navigations dim an overlay and show a loading dialog, all cleared in
 * onPageFinished. Back walks the page history before closing, and the lifecycle methods keep a
 * background flag in preferences and an analytics session.
 */
package com.org.qustodian.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.LogManager;

import java.util.logging.Level;

/*This activity shows the legal, privacy, help and other pages on a Web Browser*/
public class OtherBrowserActivity extends Activity{
	private static LogManager logger=LogManager.getInstance();
	private WebView browser ;
	private ProgressDialog dial;
	private RelativeLayout rl;
	private ProgressDialog progressDiag;
	/**
	 * Stays false until the first page finishes, so the dimmed overlay is skipped on that first
	 * load, which the connecting dialog already covers.
	 */
	private boolean readyBrowser=false;
	private LinearLayout titleLinearLayout;
	/**
	 * Starts empty and is replaced by the intent_browser_type extra when the intent carries
	 * extras; a type not matched below loads the terms page.
	 */
	private String browserType="";
	/**
	 * 0 selects the UK page and any other value the ES page.
	 */
	private int country=0;
	/**
	 * Button listener of the no-internet alert; closing that alert ends the activity.
	 */
	DialogInterface.OnClickListener errorListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    	finish();
	    }          
	};
	//Application lifecycle:
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		logger.log(Level.INFO,"OtherBrowserActivity","onCreate","onCreate");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browser_other);
		titleLinearLayout=(LinearLayout) findViewById(R.id.other_browser_title);
		// Inflates an overlay layout and adds it over the whole content view; its background alpha
		// is switched between 125 and 0 to dim the page while loading.
		rl =(RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.browser_progress_bar, null);
		addContentView(this.rl, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		if(getIntent().getExtras()!=null){
			browserType=getIntent().getExtras().getString("intent_browser_type");
		}
		if(browserType.equals("yoad")){
			// Read only for this type; Bundle.getInt gives 0 when the key is absent, which selects
			// the UK page.
			country=getIntent().getExtras().getInt("country_instance_yoad");
		}
		progressDiag=new ProgressDialog(rl.getContext());
		progressDiag.setTitle("");
		progressDiag.setMessage(getResources().getString(R.string.app_loading));
		progressDiag.setCancelable(true);
		browser = (WebView) findViewById(R.id.registerBrowser);
		browser.setWebViewClient(new WebViewClient() {
				
				// Loads each clicked link in this same WebView, so navigation stays inside the
				// screen.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false; // then it is not handled by default action
		        }
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
			    	//To see the browser loading layer
			    	if(readyBrowser){
						rl.setBackgroundColor(Color.argb(125, 0, 0, 0));
						progressDiag.show();
			    	}
			    	super.onPageStarted(view, url, favicon);
				};
			    public void onPageFinished(WebView view, String url) {
			    	// Marks the first load as done so later page starts show the overlay; hiding
			    	// the overlay and dialogs runs after every page.
			    	if(!readyBrowser){readyBrowser=true;}
			    	//To hide the browser loading layer:
					rl.setBackgroundColor(Color.argb(0  , 0, 0, 0));
					progressDiag.dismiss();
			    	// dial must already exist here, which holds because it is created before any
			    	// loadUrl call below.
			    	if(dial.isShowing()){dial.dismiss();}
			    	// Makes the WebView visible again if it is invisible once a page has finished.
			    	if(browser.getVisibility()==View.INVISIBLE){
			    		browser.setVisibility(View.VISIBLE);}
			    	super.onPageFinished(view, url);
			    };
		});
		browser.setWebChromeClient(new WebChromeClient());
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setBuiltInZoomControls(false);
		browser.getSettings().setSupportZoom(true);
		// Connecting dialog shown for the first load; its Cancel button closes the screen.
		dial=new ProgressDialog(this);
		dial.setMessage(getResources().getString(R.string.reg_connecting_mess));
		dial.setCancelable(true);
		dial.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.app_cancel),new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	                finish();
	            }         
	        });
		dial.show();
		ConnectivityManager conManag = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Pages load only when there is an active network; otherwise the connecting dialog is
	    // replaced by the no-internet alert.
	    if (conManag.getActiveNetworkInfo() != null){
	    	if(browserType.equals("privacy")){
	    		browser.loadUrl("https://m.service.example/public/policy.html?access_mode=thin_client&device_platform=300");
			}
			else if(browserType.equals("help")){
				browser.loadUrl("https://m.service.example/private/help.html?access_mode=thin_client&device_platform=300");
			}
			else if(browserType.equals("legal_conditions")){
				browser.loadUrl("https://m.service.example/public/terms.html?access_mode=thin_client&device_platform=300");
			}
			else if(browserType.equals("yoad")){
				String urlYoad="";
				if(country==0){//UK
					urlYoad="http://uk.service.example/users/my_yoad?force_web=1";
				}
				else{ //ES
					urlYoad="http://es.service.example/users/my_yoad?force_web=1";
				}
				browser.loadUrl(urlYoad);
			}
			else if(browserType.equals("extra_URL")){
				// A caller-supplied URL from the url extra is shown with the title bar hidden.
				this.titleLinearLayout.setVisibility(View.INVISIBLE);
				String url=getIntent().getExtras().getString("url");
				browser.loadUrl(url);
			}
			else{
				browser.loadUrl("https://m.service.example/public/terms.html?access_mode=thin_client&device_platform=300");
			}

	    }
		else{
			// Any exception while building or showing the alert is ignored, leaving the screen
			// with no dialog.
			try{
				dial.dismiss();
				//Show alert NO Internet
				new AlertDialog.Builder(OtherBrowserActivity.this)
				.setTitle(getResources().getString(R.string.error_title))
				.setMessage(getResources().getString(R.string.error_no_internet))
				.setNeutralButton(getResources().getString(R.string.error_button),errorListener)
				.show();
			}catch(Exception e){
				}
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed: it goes to the previous page in the WebView history, or closes the
        // activity when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	if(this.browser.canGoBack()){
        		this.browser.goBack();
        	}else{
        		finish();
        	}
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		logger.log(Level.INFO,"OtherBrowserActivity","onDestroy","onDestroy");
		// Dismisses the connecting dialog so it does not outlive the activity, then stops loading
		// and releases the WebView.
		if(dial!=null)
			dial.dismiss();
		if(browser!=null){
			browser.stopLoading();
			//Clear the old WebView content
			browser.removeAllViews();
			browser.destroyDrawingCache();			
			browser.destroy();
		}
	}	
	@Override
	public void onStart()
	{
		super.onStart();
		// initialize the anallytics reporting agent
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");  
	}
	@Override
	protected void onResume(){
		logger.log(Level.INFO,"OtherBrowserActivity","onResume","onResume");
		SharedPreferences prefs = getSharedPreferences("Qustodian",0);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// Records in the Qustodian preferences that the app is in the foreground; a failed commit
		// is silently ignored here.
		prefsEdit.putBoolean("isAppInBackground", false);
		try{
			prefsEdit.commit();
			}
		catch(Exception ex){}	
        super.onResume();
	}
	@Override
	protected void onPause(){
		logger.log(Level.INFO,"OtherBrowserActivity","onPause","onPause");
		SharedPreferences prefs = getSharedPreferences("Qustodian",0);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// Sets the same flag to true on leaving the screen; unlike onResume, a failed commit is
		// logged.
		prefsEdit.putBoolean("isAppInBackground", true);
		try{
			prefsEdit.commit();
			}
		catch(Exception ex){
			logger.log(Level.SEVERE,"OtherBrowserActivity","onPause","exception:"+ex.getMessage());
			}
	    super.onPause();
	}
    @Override
    protected void onStop()
    {
       super.onStop();
       // Closes the analytics session opened in onStart.
       FlurryAgent.onEndSession(this);
    }
}
