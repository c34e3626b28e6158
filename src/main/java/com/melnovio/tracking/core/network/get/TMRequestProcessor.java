package com.melnovio.tracking.core.network.get;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.melnovio.tracking.core.util.TMLogger;
import com.melnovio.tracking.core.util.TMUtility;

/**
 * This Class processes requests and holds all together, 
 * the request strings themselves are built by TMRequestStringBuilder.
 */
public class TMRequestProcessor implements TMConnectionDelegate {
	private TMUtility myUtilities;
	private Context myContext;
	private TMRequestContainer myEvents;
	private int myFailedRequestCounter;	
	private boolean myEventInProcess;
	private HandlerThread myHandlerThread;
    private Handler myHandler;
	
	public TMRequestProcessor(TMUtility aUtility, Context aContext) {
		myUtilities = aUtility; 
		myContext = aContext;		
		myEvents = new TMRequestContainer(aUtility, myContext);		
		// constructor of TMRequestContainer fills it with the old data
		// the stored failure counter is only restored while the queue is full
		if(myEvents.isFull())
		{
			try
			{
				// The counter only grows while the queue is full, so it is restored only in that
				// case. Otherwise it is reset to 0 and stored.
				String storedNumberOfFails = myUtilities.restore("TMFailedUrlsInARow");
				if (storedNumberOfFails != null) {
					myFailedRequestCounter = Integer.valueOf(storedNumberOfFails);
				} else {
					setNumberOfFailedRequests(0);
				}				
			} catch (NumberFormatException e) {
				setNumberOfFailedRequests(0);
			}
		}
		else
		{
			setNumberOfFailedRequests(0);
		}
		myEventInProcess = false;
		// start dispatcher thread for a serial queue
		myHandlerThread = new HandlerThread("TMTandlerThread");
		// Daemon, so the dispatcher thread does not keep the VM from exiting.
		myHandlerThread.setDaemon(true);
		myHandlerThread.start();
		myHandler = new Handler(myHandlerThread.getLooper());
		
		// if there are events, send them
		processRequest();
	}
	
	public void startApploadRequest() {
		myEvents.createApploadEvent();
		this.processRequest();
	}
	
	public void saveReferrerRequest(String aReferrer) {
		this.myEvents.saveReferrerData(aReferrer);
	}
	
	public void startCustomRequest(String aEvent, long aValue, String aSubId) {
		this.myEvents.createCustomEvent(aEvent, aValue, aSubId);
		this.processRequest();
	}
		
	/**
	 * Sends go out one at a time on the handler thread. The flag prevents posting a second
	 * connection while one is in flight, and the head of the queue is always sent first.
	 */
	private void processRequest() {
		if(!this.myEventInProcess && this.myEvents.size()>0)
		{
			this.myEventInProcess = true;	
			myHandler.post(new TMConnection(this.myEvents.getRequestAt(0), this, myUtilities));	
		}
	}

	private void setNumberOfFailedRequests(int aNumber) {
		this.myFailedRequestCounter = aNumber;
		myUtilities.store("TMFailedUrlsInARow", String.valueOf(this.myFailedRequestCounter));
	}
	

	@Override
	public void TMConnectionFinished(TMConnection aConnection, String aLastEvent, int aReturnValue) {
		myEventInProcess = false;
		switch (aReturnValue) {
			case EVENT_SEND_SUCCESSFULLY:
				TMLogger.PublicInfo("Done Sending");
				myUtilities.logInfoForEventType(aLastEvent, "Appstart event tracked successfully.", "Custom event tracked successfully.");
				myEvents.removeEvent(aLastEvent);
				processRequest();
				break;
			case EVENT_SEND_FAILED:
				myUtilities.logInfoForEventType(aLastEvent, "Appstart event not tracked will retry in 5 minutes.", "Custom event not tracked will retry in 5 minutes.");						
				// The same connection is posted again after 300000 ms (5 min), so it retries the
				// same event string rather than the current queue head.
				myHandler.postDelayed(aConnection, 300000L);
				break;
			case HOST_NOT_REACHABLE:
				TMLogger.PublicError("No host reachable at the moment. Maybe device offline? Will retry in 5 minutes.");
				myHandler.postDelayed(aConnection, 300000L);
				break;
			case SHUT_DOWN_PERMANENTLY:
				// if this version is not supported anymore we can safely delete all Events
				synchronized(this) {
					// Marks the SDK inactive, empties the queue and stops the dispatcher thread,
					// so no further sends run.
					myUtilities.setSDKInactive();
					myEvents.clear();
					myFailedRequestCounter = 0;
					myHandler = null;
					myHandlerThread.getLooper().quit();
				}
				break;
			default:
				myHandler.postDelayed(aConnection, 300000L);
				break;
		}
		// if we do not send successfully
		if (aReturnValue!=EVENT_SEND_SUCCESSFULLY && myEvents.isFull()) {
			// we increase the failed requests counter		    
			this.setNumberOfFailedRequests(this.myFailedRequestCounter + 1);
			// after 50 failures in a row, we throw everything out and start fresh
			if(myFailedRequestCounter==50) {
				this.myEvents.clear();
				this.setNumberOfFailedRequests(0);
				// This also cancels the 5-minute retry posted above, so nothing is sent until a
				// new event is created.
				myHandler.removeCallbacksAndMessages(null);
				TMLogger.PublicError("Due to permanently failing attempts to send events flushing all events, giving up on them.");
			}
		}
	}
}
