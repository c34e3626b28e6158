package com.melnovio.tracking.core;

import android.content.Context;

import com.melnovio.tracking.core.network.get.TMErrorTracker;
import com.melnovio.tracking.core.network.get.TMRequestProcessor;
import com.melnovio.tracking.core.util.TMLogger;
import com.melnovio.tracking.core.util.TMUtility;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Routes app start and custom events to the shared request processor. Custom events are held back
 * until an app start has been stored.
 */
public class TMUniversalTrackingInternal {
    /**
     * The myRequestProcessor handles all the communication to the event tracking platform.
     * It's static, so all tracking instances share a single processor.
     */
    private static TMRequestProcessor myRequestProcessor = null;
    private final TMUtility myUtility;
    private final TMErrorTracker myErrorTracker;
    /**
     * Timer used to delay the first app start event.
     */
    private Timer myTimer;
    /**
     * Custom events that need to be sent after an app start event was tracked, kept in their original order.
     * It is static and contains events across all tracking instances.
     */
    private static Vector<delayedCustomEvent> myDelayedCustomEvents;
    
    /**
     * @param aContext
     */
    public TMUniversalTrackingInternal(Context aContext) {
    	// Only the application context is passed on, so the static processor created below does
    	// not keep the caller's context.
    	final Context tContext = aContext.getApplicationContext();
        myUtility = new TMUtility(tContext);        
        // The first instance's utility and context build the shared processor, and later instances
        // reuse it.
        synchronized(this) {
        	if (null == myRequestProcessor) {            
        		myRequestProcessor = new TMRequestProcessor(myUtility, tContext);
        	}
        }
        myErrorTracker = new TMErrorTracker(myUtility);  
        
		// log permission info
        myUtility.permissionLogger();     
		myTimer = new Timer();    
        // The queue is static, so events held back by one instance are sent by whichever instance
        // tracks the app start.
        if (null == myDelayedCustomEvents) {
        	myDelayedCustomEvents = new Vector<delayedCustomEvent>();
        }        
    }
	
    public void trackAppload() {    	
    	// On the first run no app start is stored yet, so it is sent 5000 ms later on the timer
    	// thread instead of on the calling thread.
    	if (!myUtility.isStored("TMApploadActionCounter")) {
    		TMLogger.PublicInfo("Scheduling first app start 5 sec in the future.");
    		// no app start has been stored yet, so the first one is scheduled in the future
    		myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					TMLogger.PublicInfo("Scheduled first app start starting now.");
					trackApploadInternal();					
				}    			
			}, 5000);
    		return;
    	}
    	trackApploadInternal();
	}

    /**
     * The app start is queued first, then the held-back events in insertion order. The list is
     * cleared only after every event was queued, so an exception part way keeps the whole list.
     */
    private void trackApploadInternal() {
		try {
    		myRequestProcessor.startApploadRequest(); 
    		TMLogger.Debug("delayed events count: " + myDelayedCustomEvents.size());
    		if (myDelayedCustomEvents.isEmpty()) {
    			return;
    		}
    		for (delayedCustomEvent event : myDelayedCustomEvents) {
    			myRequestProcessor.startCustomRequest(event.myEvent, event.myValue, event.mySubId);
    		}    		
    		myDelayedCustomEvents.clear();
    	} catch (Exception e) {
    		myErrorTracker.addStandardData(e, "TMUniversalTracking.trackAppload", "no-params");
    		myErrorTracker.sendErrorData();
    	}
		
	}
	
    /**
     * Events held here live only in memory and are gone if the process ends before an app start is
     * tracked.
     */
    public void trackActionAlways(String aEvent, long aValue, String aSubId) {
    	if (!myUtility.isStored("TMApploadActionCounter")) {
    		TMLogger.PublicInfo("Storing custom Event to be send in the future because there has not been send any app start event yet.");
    		myDelayedCustomEvents.add(new delayedCustomEvent(aEvent, aValue, aSubId));
    		return;
    	}        
        try {            
        	myRequestProcessor.startCustomRequest(aEvent, aValue, aSubId);
        } catch (Exception e) {
        	myErrorTracker.addStandardData(e, "TMUniversalTracking.trackActionAlways", "aAction: " + aEvent + " aValue: " + aValue + " aSubId: " + aSubId);
    		myErrorTracker.sendErrorData();
        }
    }
    
    public void trackActionOnce(String aEvent, long aValue, String aSubId) {
        try {
        	// The marker is stored before sending, so the event counts as tracked even if it was
        	// only held back or its request failed.
        	if (!myUtility.isStored("TMCustomAction" + aEvent)) {
        		myUtility.store("TMCustomAction" + aEvent, aEvent);
        		this.trackActionAlways(aEvent, aValue, aSubId);
        	}
        	else {
        		// this is ok, this event had been tracked before
        		// and because this method only tracks once, we will not track this
        		
        		TMLogger.PublicInfo("Not tracking event " + aEvent + " more than once.");
        	}
        } catch (Exception e) {
        	myErrorTracker.addStandardData(e, "TMUniversalTracking.trackActionOnce", "aAction: " + aEvent + " aValue: " + aValue + " aSubId: " + aSubId);
    		myErrorTracker.sendErrorData();
        }
    }
    
    public void saveReferrerData(String aData) {
        try {
        	myRequestProcessor.saveReferrerRequest(aData);
        } catch (Exception e) {
        	myErrorTracker.addStandardData(e, "TMUniversalTracking.trackReferrerStart", aData);
    		myErrorTracker.sendErrorData();
        }
    }

    
    /**
     * Returns false once the SDK is marked inactive or while no authentication token is set.
     */
    public boolean canTrack() {
    	if (!myUtility.isSDKActive()) {
    		TMLogger.PublicError("SDKVersion 1.6.1 is outdated. Please update SDK to do tracking");
    		return false;
    	}
    	if (TMConfig.AUTHENTICATION_TOKEN == null) {
    		TMLogger.PublicError("Not tracking event, authentication token not set.");
    		return false;
    	}
    	return true;
    }

    /**
     * Holds the arguments of one custom event until it can be queued.
     */
    private class delayedCustomEvent {
    	public String myEvent;
    	public long myValue;
    	public String mySubId;
    	public delayedCustomEvent(String aEvent, long aValue, String aSubId) {
    		myEvent = aEvent;
    		myValue = aValue;
    		mySubId = aSubId;
    	}
    }  
}
