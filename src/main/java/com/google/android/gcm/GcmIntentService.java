/*
 * Handles incoming push messages on the IntentService worker thread. onHandleIntent passes only
 * regular data messages to onMessage. onMessage compares the pushed comma-separated message ids
 * with the messages already in the local database and counts the ones still missing. When any are
 * missing, ShowNotification reads the "Qustodian" preferences. It then posts a status-bar
 * notification, or sends an ordered broadcast if "isAppInBackground" is false. The wake lock from
 * GcmBroadcastReceiver is released after handling.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.org.qustodian.activities.MainTabActivity;
import com.org.qustodian.activities.R;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

public class GcmIntentService extends IntentService {
    /**
     * All notifications share this id, so a newer one replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    private LogManager logger = LogManager.getInstance();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this); 
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // With empty extras nothing is handled, but the wake lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message type not
             * handled here is ignored.
             */

        	if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        		onMessage(intent);
        		logger.log(Level.INFO, "GcmIntentService", "onHandleIntent", "Received: " + extras.toString());
        	}
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Reads "msgIds" (comma-separated integers) and "message" (text shown when exactly one message
     * is new). Without "msgIds" nothing happens.
     */
    private void onMessage(Intent intent) {
    	FlurryAgent.logEvent("NotificationReceived");
    	
		String sMessageIds = intent.getExtras().getString("msgIds");
		String sMessage = intent.getExtras().getString("message");
        logger.log(Level.INFO, "GcmIntentService", "onMessage", "push received, message ids=" + sMessageIds + " message=" + sMessage);
		if (sMessageIds != null)
		{
	        int i = 0, j = 0, totalMess = 0, totalMsgId = 0, sIdList = 0, messId = 0;
	        int found = 0;
	        ActionExecute actionEx = new ActionExecute(this);
	        // The regex also trims spaces around commas: "3, 5 ,7" becomes ["3","5","7"].
	        List<String> msgIds = Arrays.asList(sMessageIds.split("\\s*,\\s*"));
	        if (msgIds.size() > 0)
	        {
		        Vector<Message> messages = actionEx.GetAllMessagesFromDB(this);
				Message mess = new Message();
		        totalMess = messages.size();
		        totalMsgId = msgIds.size();
				for (i = 0; i < totalMess; i++)
				{
					mess = messages.elementAt(i);
					messId = mess.getMessageId();
					for (j = 0; j < totalMsgId; j++)
					{
						// A non-numeric id makes Integer.parseInt throw NumberFormatException. Ids
						// are parsed only when the database holds at least one message.
						sIdList = Integer.parseInt(msgIds.get(j));
						if (sIdList == messId)
						{
							//found message in DB
					        logger.log(Level.INFO, "GcmIntentService", "onMessage", "message " + messId + " found in DB");
		        			// Counts matching pairs, so a repeated id in the push or a duplicate
		        			// database row raises found more than once.
		        			found++;
						}
					}
		        }
			}
	        
	        // Example: ids "3,5,7" with only message 5 stored give found = 1 and a notification
	        // for 2 new messages. With all three stored nothing is shown, and an empty database
	        // makes every id new.
	        if (found < msgIds.size())
	        {
	        	//need to show notification
	        	ShowNotification(sMessage, msgIds.size() - found);
	        }
		}
	}
	
	/**
	 * numMess is at least 1, since onMessage calls this only when found is below the id count.
	 */
	private void ShowNotification(String sMessage, long numMess)
	{
        logger.log(Level.INFO, "GcmIntentService", "Notification", "begin");
		SharedPreferences prefs = getSharedPreferences("Qustodian", 0);
		Boolean soundNotif = prefs.getBoolean("conf_sound", true);
		Boolean vibrateNotif = prefs.getBoolean("conf_vibration", false);
		// Defaults to true, so a notification is posted when no screen has written the flag yet.
		boolean isAppInBackground = prefs.getBoolean("isAppInBackground", true);
		
		if (isAppInBackground)
		{
	        logger.log(Level.INFO, "GcmIntentService", "Notification", "NOTIFICATION soundNotif=" + soundNotif + " vibrateNotif=" + vibrateNotif);
	        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        // CLEAR_TOP closes activities above an existing MainTabActivity; the extra marks the
	        // launch as coming from the notification.
	        Intent i = new Intent(this, MainTabActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        i.putExtra("serviceOpenNotification", true);
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
	
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	        builder.setSmallIcon(R.drawable.notif_icon);
	        builder.setAutoCancel(true);
	        builder.setWhen(System.currentTimeMillis());
	        builder.setContentIntent(contentIntent);
	        String sContent = "";
	        builder.setContentTitle(getResources().getString(R.string.notif_title) + " (" + numMess + ")");
	        // Two or more new messages get the plural generic text with the count. Exactly one
	        // shows the pushed text, or the singular generic text when that text is null or empty.
	        if (numMess > 1)
	        {
	        	sContent = getResources().getString(R.string.notif_text_part1) + " " + numMess + " " + getResources().getString(R.string.notif_text_multi_part2);
		        builder.setContentText(sContent);
		        builder.setTicker(sContent);
	        }else
	        {
	        	if (sMessage == null || sMessage.equals(""))
	        	{
	        		sContent = getResources().getString(R.string.notif_text_part1) + " " + numMess + " " + getResources().getString(R.string.notif_text_solo_part2);
			        builder.setContentText(sContent);
			        builder.setTicker(sContent);
	        	}else
	        	{
			        builder.setContentText(sMessage);
			        builder.setTicker(sMessage);
	        	}
	        }
	        
	        if (soundNotif == true)
	        	builder.setSound(Uri.parse("android.resource://com.org.qustodian.activities/" + R.raw.notif_sound));
	        // Pattern: wait 500 ms, vibrate 500 ms, pause 500 ms, vibrate 500 ms.
	        if (vibrateNotif == true)
	        	builder.setVibrate(new long[] {500, 500, 500, 500});
	        
	        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}else
		{
			//send broadcast order to inbox

        	logger.log(Level.INFO, "GcmIntentService", "Notification", "Sending broadcast message to inbox");
        	// A null permission means any receiver registered for the VIEW action can receive it.
        	Intent i = new Intent("android.intent.action.VIEW");
            this.sendOrderedBroadcast(i, null);
		}
	}
}
