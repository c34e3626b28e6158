/*
 * Reads the referrer extra from an incoming broadcast, logs it, splits it into utm_source,
 * utm_medium and utm_campaign values and stores them as one database row. When the action is the
 * Play Store install referrer, the same intent is then passed to the tracking SDK's receiver,
 * whatever happened in the save step.
 */
package com.org.qustodian.tracking.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model_db.DBHelper;
import com.melnovio.tracking.environment.TMInstallBroadcastReceiver;

import java.util.logging.Level;

public class AnalyticsReceiver extends BroadcastReceiver {
	String referrer = "";
	@Override
	public void onReceive(Context context, Intent intent) {
		LogManager logger = LogManager.getInstance();
		try {              
			referrer = intent.getStringExtra("referrer");
			logger.log(Level.INFO, "AnalyticsReceiver", "onReceive", "referrer "+referrer);
			saveToDB(referrer,context);            
		} catch (Exception e) {
			logger.log(Level.SEVERE, "AnalyticsReceiver", "onReceive", "Error receiver referrer: "+e.getMessage());
		}
		if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")){
			// Forward the install referrer to the Melnovio tracking receiver
			TMInstallBroadcastReceiver melnovioRec = new TMInstallBroadcastReceiver();
			melnovioRec.onReceive(context, intent);
		}
	}

	/**
	 * Returns the inserted row id, or 0 when parsing or insertion throws; a null referrer or a
	 * pair without "=" lands in the catch, so nothing is stored.
	 */
	public long saveToDB(String referrer, Context ctx){
		String parentId = "";
		String pixelLink = "";
		String campaignName = "";
		long idRowReturn = 0;
		LogManager logger = LogManager.getInstance();
		try{
			//Parse the referrer
			String [] campaignFields = referrer.split("&");
			// Example: "utm_source=a&utm_medium=b" gives parentId "a", pixelLink "b", campaignName
			// ""; a repeated key keeps its last value.
			for (int i = 0; i < campaignFields.length; i++) {
				String [] aux = campaignFields[i].split("=");
				if(aux[0].equals("utm_source")){
					parentId = aux[1];
				}else if(aux[0].equals("utm_medium")){
					pixelLink = aux[1];
				}else if(aux[0].equals("utm_campaign")){
					campaignName = aux[1];
				}
			}
			//Save to DB
			DBHelper helper = new DBHelper(ctx);
			idRowReturn = helper.insertInstallReferrer(parentId, pixelLink, campaignName);
			helper.closeDB();
		}catch (Exception e) {
			logger.log(Level.SEVERE, "AnalyticsReceiver", "onReceive", "Error parse and save in DB referrer: "+e.getMessage());
			FlurryAgent.logEvent("InstallReferrerError");
		}
		return idRowReturn;
	}
}
