/*
 * Shows the user's stored amount and refreshes it from the server each time the screen resumes,
 * unless the resume is a return from a screen this activity opened. connect() starts
 * DownloadYoadThread. When the request succeeds, that thread starts ParseYoadThread, which fills
 * the shared user object and then, on the UI thread, redraws the amount, saves it to the database
 * and hides the progress bar. The download thread also sets bOfflineMode, which the button
 * listeners read: every button except settings shows an offline dialog instead of acting.
 * Anonymous users (anonymous == 1) are sent to a confirmation prompt before they can reach user
 * data or interests.
 */
package com.org.qustodian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model_db.DBHelper;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.logging.Level;

/**
 * Shows user's yoad. Buttons: visit url, settings, my data, confirm and my interests
 **/
public class YoadActivity extends Activity {

    /**
     * Replaced from the database in onCreate and onResume; ParseYoadThread fills it in place, and
     * the result is then written back to the database.
     */
    private User user = new User();

    /**
     * Written by DownloadYoadThread off the UI thread and read by the click listeners; stays false
     * until the first download attempt has decided.
     */
    boolean bOfflineMode = false;

    private Button btUrlYoad;

    private TextView yoadTitleTV;

    private TextView yoad_visit_url;

    private Button btConfirm;

    private Button btInterests;

    private Button btUserData;

    private Button btSettings;

    private ProgressBar yoadPB;

    private ConnectivityManager conManag;

    private Display display;

    private DownloadYoadThread downYoadThread;

    private ParseYoadThread parseYoadThread;

    private static LogManager logger = LogManager.getInstance();

    /**
     * Set when a button opens another screen, so that the next onResume skips the download once
     * and clears it again.
     */
    private boolean bFromSonActivity = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.log(Level.INFO, "YoadActivity", "onCreate", "onCreate");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.yoad);

        display = getWindowManager().getDefaultDisplay();

        yoadTitleTV = (TextView)findViewById(R.id.yoad_amount_title);
        yoadPB = (ProgressBar)findViewById(R.id.yoad_progressbar);

        yoad_visit_url = (TextView)findViewById(R.id.yoad_visit_url);

        btUrlYoad = (Button)findViewById(R.id.yoad_url_button);
        btUrlYoad.setOnClickListener(UrlYoadClickListener);

        btConfirm = (Button)findViewById(R.id.yoad_confirm_button);
        btConfirm.setOnClickListener(ButtonClickListener);

        btUserData = (Button)findViewById(R.id.yoad_userdata_button);
        btUserData.setOnClickListener(ButtonClickListener);

        btInterests = (Button)findViewById(R.id.yoad_preferences_button);
        btInterests.setOnClickListener(ButtonClickListener);

        btSettings = (Button)findViewById(R.id.yoad_settings_button);
        btSettings.setOnClickListener(ButtonClickListener);

        ActionExecute actionEx = new ActionExecute(this);
        // The user must be loaded before updateYoadAmount, which reads the amount and the country
        // from it.
        user = actionEx.GetUserFromDB();

        updateYoadAmount();
        
        // Heights above 480 pixels get text one point larger; for example, an 800-pixel display
        // gets 16/14/14 for the labels and 18 for the four buttons.
        if (display.getHeight() > 480){
        	yoadTitleTV.setTextSize(16);
        	yoad_visit_url.setTextSize(14);
        	btUrlYoad.setTextSize(14);
        	btConfirm.setTextSize(18);
        	btInterests.setTextSize(18);
        	btUserData.setTextSize(18);
        	btSettings.setTextSize(18);
        }
        else{
        	yoadTitleTV.setTextSize(15);
        	yoad_visit_url.setTextSize(13);
        	btUrlYoad.setTextSize(13);
        	btConfirm.setTextSize(17);
        	btInterests.setTextSize(17);
        	btUserData.setTextSize(17);
        	btSettings.setTextSize(17);
        }

        // Read by DownloadYoadThread to tell whether any network is active.
        conManag = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onResume() {
        logger.log(Level.INFO, "YoadActivity", "onResume", "onResume");
        FlurryAgent.logEvent("YoadActivityResume");
        SharedPreferences preferences = getSharedPreferences("Qustodian", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isAppInBackground", false);
        try {
            editor.commit();
        } catch (Exception ex) {
            logger.log(Level.INFO, "YoadActivity", "onResume", "Error save preferences."
                    + ex.getMessage());
        }
        ActionExecute actionEx = new ActionExecute(this);
        user = actionEx.GetUserFromDB();

        // Confirm stays visible only for anonymous users; nothing in this class makes it visible
        // again once hidden.
        if (user.getAnonymous() != 1)
            btConfirm.setVisibility(View.GONE);

        // Example: after returning from settings the flag is true, so connect() is skipped and the
        // flag reset; the resume after that downloads again.
        if (bFromSonActivity == false)
            connect();

        if (bFromSonActivity == true)
            bFromSonActivity = false;

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.log(Level.INFO, "YoadActivity", "onStop", "onStop");
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        logger.log(Level.INFO, "YoadActivity", "onPause", "onPause");
        SharedPreferences preferences = getSharedPreferences("Qustodian", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isAppInBackground", true);
        try {
            editor.commit();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "YoadActivity", "onResume", "Error save preferences."
                    + ex.getMessage());
        }
        super.onPause();
    }

    /** Start an intent to show the url to the user **/
    View.OnClickListener UrlYoadClickListener = new OnClickListener() {
        public void onClick(View v) {
            logger.log(Level.INFO, "YoadActivity", "onClick", "urlYoad");

            // In offline mode the link is not opened and the offline dialog is shown instead.
            if (bOfflineMode == false) {
                btUrlYoad.setTextColor(Constants.TEXT_BUTTON_SELECTED_TEXT_COLOR);

                // The button keeps the selected colour for about one second as feedback, then a
                // background timer restores it on the UI thread.
                Thread timer = new Thread() {
                    public void run() {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btUrlYoad.setTextColor(Constants.TEXT_BUTTON_UNSELECTED_TEXT_COLOR);
                            }
                        });
                    }
                };
                timer.start();

                String urlYoad = "";

                // Country 0 selects the first portal address; any other value selects the second.
                if (user.getCountry() == 0){
                	urlYoad = "http://uk.rewards-portal.example/users/my_yoad?force_web=1";
                }
                else{
                	urlYoad = "http://es.rewards-portal.example/users/my_yoad?force_web=1";
                }

                // A failure to start the viewer, for example when no app handles the intent, is
                // logged instead of crashing the activity.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlYoad)));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "YoadActivity", "onClick", "urlYoad: exception: "
                            + e.getMessage());
                }
            } else
                showOfflineModeErrorMsg(YoadActivity.this);
        }
    };

    /** Intents of buttons: settings, my data, confirm and my interests **/
    View.OnClickListener ButtonClickListener = new OnClickListener() {
        public void onClick(View v) {

            // Settings is reachable even offline; the other three buttons need bOfflineMode to be
            // false.
            if (v == btSettings) {
                Intent i = new Intent(YoadActivity.this, SettingsActivity.class);
                i.putExtra("inYoad", "yes");
                startActivity(i);
                bFromSonActivity = true;
            }

            else if (bOfflineMode == false) {

                if (v == btUserData) {
                    if (user.getAnonymous() == 1)
                        showConfirmAlertMsg();
                    else {
                        Intent i = new Intent(YoadActivity.this, UserDataActivity.class);
                        i.putExtra("inYoad", "yes");
                        startActivity(i);
                    }
                }

                else if (v == btConfirm) {
                    Intent i = new Intent(YoadActivity.this, ConfirmActivity.class);
                    i.putExtra("inYoad", "yes");
                    startActivity(i);
                }

                else if (v == btInterests) {
                    if (user.getAnonymous() == 1)
                        showConfirmAlertMsg();
                    else {
                        Intent i = new Intent(YoadActivity.this, InterestsActivity.class);
                        i.putExtra("inYoad", "yes");
                        startActivity(i);
                    }
                }

                // Set after any of the three online buttons, including when only the confirm
                // dialog was shown, so the next resume skips the download.
                bFromSonActivity = true;
            }

            else
                showOfflineModeErrorMsg(YoadActivity.this);
        }
    };

    /**
     * Given a float valor and the number of decimal places return a correctly rounded float
     **/
    public static float Round(float Rval, int Rpl) {
        // Scales, rounds and scales back: Round(3.14159f, 2) gives p = 100, 314.159 rounds to 314,
        // and 314 / 100 = 3.14.
        float p = (float)Math.pow(10, Rpl);
        Rval = Rval * p;
        float tmp = Math.round(Rval);
        return (float)tmp / p;
    }

    /** Format a string in decimal format "####0.00" **/
    public String formatYoadAmount(String yoad) {

        float yoadAmountFloat = (float)0.0;

        try {
            // A null or non-numeric string throws here; the exception is logged and the value
            // stays 0.0, which is displayed as "0.00".
            yoadAmountFloat = Float.parseFloat(yoad);
            yoadAmountFloat = Round(yoadAmountFloat, 2);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "YoadActivity", "formatYoadAmount",
                    "impossible format yoad:" + ex.getMessage());
        }

        // DecimalFormat follows the default locale, so the decimal separator can be a comma.
        DecimalFormat formateador = new DecimalFormat("####0.00");

        String yoadAmountReturn = formateador.format(yoadAmountFloat);
        
        // For country 1 commas become dots, e.g. "12,50" becomes "12.50"; other countries keep the
        // locale's separator.
        if(user.getCountry() == 1)
        	yoadAmountReturn = yoadAmountReturn.replace(',', '.');
        logger.log(Level.INFO, "YoadActivity", "formatYoadAmount", "yoad formatted "
                + yoadAmountReturn);

        return yoadAmountReturn;
    }

    /** Update the amount shown **/
    public void updateYoadAmount() {
        String sYoadAmount = user.getYoadAmount();
        TextView yoadAmountTextView = (TextView)findViewById(R.id.yoad_amount_txt);

        // Country 1 shows the amount followed by the euro label; any other country shows the pound
        // label followed by the amount.
        if(user.getCountry() == 1){
        	String euro = getResources().getString(R.string.currency_euro);
	        yoadAmountTextView.setText(formatYoadAmount(sYoadAmount)+" "+euro);
       }
       else{
    	   String pound = getResources().getString(R.string.currency_pound);       	
    	   yoadAmountTextView.setText((pound +" "+formatYoadAmount(sYoadAmount)));	   
       }
    }

    private String getErrorMessage(int status) {
        // The same default error text is returned whatever status is passed.
        return getResources().getString(R.string.error_default);
    }

    /** Alert to inform the user that a confirmation is needed before this operation **/
    private void showConfirmAlertMsg() {
        // Yes opens ConfirmActivity with the same "inYoad" extra as the other buttons; No only
        // closes the dialog.
        try {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.please_confirm_title))
                    .setMessage(getResources().getString(R.string.please_confirm_text))
                    .setNegativeButton(getResources().getString(R.string.please_confirm_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getResources().getString(R.string.please_confirm_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(YoadActivity.this,
                                            ConfirmActivity.class);
                                    intent.putExtra("inYoad", "yes");
                                    startActivity(intent);
                                }
                            }).show();
        } catch (Exception e) {
        }
    }

    /** Error message alert when the user is in offline mode **/
    private void showOfflineModeErrorMsg(Context context) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(getResources().getString(R.string.info_label_offline_mode))
                    .setMessage(getResources().getString(R.string.error_offline_mode))
                    .setNeutralButton(getResources().getString(R.string.error_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        } catch (Exception e) {
        }
    }

    /** General error alert **/
    public void showErrorMessageDialog(Context context, String sMessage) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(getResources().getString(R.string.error_title))
                    .setMessage(sMessage)
                    .setNeutralButton(getResources().getString(R.string.error_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        } catch (Exception e) {
        }
    }

    /** Yoad part **/
    private void connect() {
        // Each call creates a new thread. The title is hidden and the progress bar shown here;
        // DownloadYoadThread or ParseYoadThread restores them.
        downYoadThread = new DownloadYoadThread(this);
        yoadTitleTV.setVisibility(View.INVISIBLE);
        yoadPB.setVisibility(View.VISIBLE);
        downYoadThread.start();
    }

    public class DownloadYoadThread extends Thread {
        Context _context = null;

        ActionExecute _actionEx;

        /**
         * Stays at 500 if requestYoad throws, so that case follows the error path and shows the
         * default error dialog.
         */
        int httpCode = 500;

        DownloadYoadThread(Context c) {
            _context = c;
            _actionEx = new ActionExecute(_context);
        }

        public void run() {
            logger.log(Level.INFO, "YoadActivity.DownloadYoadThread", "run", "run");
            // No active network means offline. A mobile network that is roaming but unavailable is
            // reported as ERROR_ROAMING, and every other offline case as ERROR_NO_INTERNET.
            if (conManag.getActiveNetworkInfo() != null) {
                bOfflineMode = false;
                // Call to server to get user's yoad
                try {
                    httpCode = _actionEx.requestYoad();
                } catch (Exception e) {
                    Log.i("RewardsApp",
                            "YoadActivity.DownloadYoadThread.run(): SessionExpiredException ");
                }
            } else {
                // offline mode
                bOfflineMode = true;
                // user is in roaming but roaming is disable
                if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming()
                        && !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {
                    httpCode = Constants.ERROR_ROAMING;
                }
                // user is without wifi and 3g/Edge
                else {
                    httpCode = Constants.ERROR_NO_INTERNET;
                }
            }

            logger.log(Level.INFO, "LoginActivity.DownloadYoadThread", "run", "httpCode="
                    + httpCode);

            // The views and dialogs may only be touched on the UI thread, so the result is handled
            // there.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Only 200 and 201 count as success. For any other code the progress bar is
                    // hidden at once; on success it stays visible until ParseYoadThread finishes.
                    if (httpCode != HttpURLConnection.HTTP_OK
                            && httpCode != HttpURLConnection.HTTP_CREATED) {
                        yoadTitleTV.setVisibility(View.VISIBLE);
                        yoadPB.setVisibility(View.INVISIBLE);
                    }
                    if (httpCode == HttpURLConnection.HTTP_OK
                            || httpCode == HttpURLConnection.HTTP_CREATED) {
                        try{
                        	parseYoadThread = new ParseYoadThread(_context, _actionEx);
                        	parseYoadThread.start();
                        }
                        catch (Exception e){}                        
                    } else if (httpCode != Constants.ERROR_NO_INTERNET
                            && httpCode != Constants.ERROR_ROAMING) {

                        showErrorMessageDialog(_context, getErrorMessage(httpCode));
                        FlurryAgent.onError(Integer.toString(httpCode),
                                getErrorMessage(httpCode), "YoadActivity::DownloadYoadThread");
                    }
                }
            });
        }
    }

    private class ParseYoadThread extends Thread {
        Context _context = null;

        ActionExecute _actionEx;

        /**
         * Handed to parseYoad; nothing in this class reads it afterwards.
         */
        ServerStatus status = new ServerStatus();

        ParseYoadThread(Context c, ActionExecute actionEx) {
            _context = c;
            _actionEx = actionEx;
        }

        public void run() {
            logger.log(Level.INFO, "YoadActivity.ParseYoadThread", "run", "run");
            // Parsing runs off the UI thread and must finish before the UI update below reads
            // user.
            _actionEx.parseYoad(user, status);
            
            runOnUiThread(new Runnable() {
                public void run() {
                    updateYoadAmount();
                    // The database helper is opened and closed for each save, on the UI thread.
                    DBHelper dbHelper = new DBHelper(_context);
                    dbHelper.updateYoad(user);
                    dbHelper.closeDB();
                    // This path makes the title visible again and hides the progress bar,
                    // which connect() had shown.
                    yoadTitleTV.setVisibility(View.VISIBLE);
                    yoadPB.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

}
