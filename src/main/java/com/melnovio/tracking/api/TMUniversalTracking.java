package com.melnovio.tracking.api;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.melnovio.tracking.api.exceptions.InvalidAuthenticationToken;
import com.melnovio.tracking.api.exceptions.InvalidContext;
import com.melnovio.tracking.api.exceptions.TrackerNotInitialisedException;
import com.melnovio.tracking.core.TMConfig;
import com.melnovio.tracking.core.TMUniversalTrackingInternal;
import com.melnovio.tracking.core.util.TMCryptography;
import com.melnovio.tracking.core.util.TMLogger;
import com.melnovio.tracking.environment.TMTrackingFeatures;

import java.util.ArrayList;

//----------------------------------------------------------------
//|  TT  |  MELNOVIO  |   UNIVERSAL TRACKERAPI 
//----------------------------------------------------------------

/** 
 * The facade class to provide the functionality of the Melnovio Tracking SDK.<br/>
 * It manages the whole process of Melnovio Tracking SDK internally.<br/><br/>
 * 
 * A MelnovioTracker instance has to be retrieved by calling the static getTracker() method of TMUniversalTracking.<br/> 
 * Then call the instance's initialise method and pass a context into it.<br/>
 * After this you can directly call trackAppLoad() to fire an new install/appload event.
 * trackActionOnce() or trackActionAlways() fire custom action events.
 * <br/><br/>
 * To change the behavior of the Melnovio Tracking SDK, several static properties exist. Just look at the
 * {@link com.melnovio.tracking.core.TMConfig} class for that.<br/><br/>
 * 
 * To react to processed/submitted events register an listener by calling addTMUniversalTrackingListener(...).
 */
public class TMUniversalTracking implements Thread.UncaughtExceptionHandler {
	
	//----------------------------------------------------------------
	//|  ATTRIBUTES  
	//----------------------------------------------------------------
	
	/** Android - exception */
	private Thread.UncaughtExceptionHandler exHandler;	
	
	/** singleton instance */
	private static TMUniversalTracking instance;
	
	/** the list of TMUniversalTracking-Listeners. */
	private ArrayList<TMUniversalTrackingListener> listeners;
	
	/**
	 * Application context kept from initialise, so the tracker does not hold the caller's
	 * Activity.
	 */
	private Context context;
	
	/**
	 * Created in initialise and null before it; the posted tasks still check it before tracking.
	 */
	protected TMUniversalTrackingInternal tracker;
	
	/**
	 * Set only after the tracker, handler and listener list exist. The track methods refuse to
	 * post work while it is false.
	 */
	private boolean initialised;
	
	/**
	 * Posts work to the background HandlerThread. setupHandler replaces it when that thread dies
	 * of an uncaught exception.
	 */
	private Handler handler;
	
	/** counts the amount of exceptions occurred */
	private int exCounter;
	
	/** Feature list. 
	 * Use the disableFeature() method to disable one or more features.
	 * Use integer numbers from 0 to 3 to disable the corresponding feature,
	 * according to this table:
	 * <pre> <B>0</B> <I>DEVICE_IDS</I>
	 * <B>1</B> <I>CARRIER_INFO</I>
	 * <B>2</B> <I>WIFI_STATE</I>
	 * <B>3</B> <I>ANDROID_ID</I></pre>
	 * <i>Example: disableFeature(FEATURE_DEVICE_IDS); // this would disable the getting of device identifiers features </i>
	 */
	public static final int FEATURE_DEVICE_IDS = 0;
	
	/** Carrier info and SIM state */
	public static final int FEATURE_CARRIER_INFO = 1;
	
	/** Wifi state and SSID */
	public static final int FEATURE_WIFI_STATE = 2;
	
	/** Android ID */
	public static final int FEATURE_ANDROID_ID = 3;	
	
	//----------------------------------------------------------------
	//|  CONSTRUCTOR + GETTER  
	//----------------------------------------------------------------
	
	/**
	 * gets a singleton instance of TMUniversalTracking.   
	 * 
	 * @return the singleton TMUniversalTracking instance.
	 */
	public static synchronized TMUniversalTracking getTracker(){
		
		// Lazy creation under the class lock, so concurrent first calls share one instance. The
		// instance is not initialised here.
		if(instance == null){
			instance = new TMUniversalTracking();
		}
		
		return instance;
	}	
		
	
	
	//----------------------------------------------------------------
	//|  PUBLIC  
	//----------------------------------------------------------------
	
	/** Default constructor is private. Use getTracker() instead. */
	private TMUniversalTracking(){
		// to avoid instantiation
	}
	
	/** 
	 * Must be used in old versions. Now you should use getTracker() and initialise() instead.
	 * 
	 * @param aContext to use internally.
	 */
	@Deprecated
	public TMUniversalTracking(Context aContext){
		
		//set up the MelnovioTracker and pass a context into it.
		initialise(aContext);
	}
		
	/** 
	 *  Initialize the Melnovio Tracking SDK<br/> 
	 * 
	 * @param aContext, the pointer to the context. It is needed by the SDK and usually is the 'this' keyword of an Activity.<br/>
	 * @return true if call was successful otherwise false 
	 * @exception InvalidContext (RuntimeException) exception thrown if context was null.
	 */
	public boolean initialise(Context aContext) {
		
		// Every public initialisation passes this fixed 32 character token. It must satisfy the
		// length and checksum rules in setAuthenticationToken, or this call throws
		// InvalidAuthenticationToken.
		return initialise(aContext, "123456789012345678901234567890FF");
	}
		
	/**
	 * Initialize the Melnovio Tracking SDK.<br/>
	 * 
	 * @param aContext, the pointer to, the context. It is needed by the SDK and usually is the 'this' keyword of an Activity.<br/>
	 * @param aAuthenticationToken, the authentication token.<br/>
	 * @return true if call was successful otherwise false 
	 * @exception InvalidContext (RuntimeException) exception thrown if context was null.
	 * @exception InvalidAuthenticationToken (RuntimeException) thrown when the Authentication-Token is invalid.
	 */
	private boolean initialise(Context aContext, String aAuthenticationToken) {
		
		// Repeat calls return true without touching the context, tracker or listeners, so
		// listeners registered earlier survive.
		if (initialised) {
			
			TMLogger.PublicInfo("Tracker fully initialised, ignoring further calls.");
			
			return initialised;
		}
		
		//NULL-Check
		if(aContext == null){
			throw new InvalidContext("Context is null");
		}		
		
		//NULL-Check
		if(TextUtils.isEmpty(aAuthenticationToken)){
			throw new InvalidAuthenticationToken("Authentication token is empty therefore invalid");
		}
		
		// Keeps the application context rather than the passed one, which may be a short-lived
		// Activity.
		context = aContext.getApplicationContext();		
		
		// Created before the token check. If that check throws, initialised stays false and no
		// handler thread has been started yet.
		this.tracker = new TMUniversalTrackingInternal(context); 		
		
		//initialize authentication token if valid
		setAuthenticationToken(aAuthenticationToken);
		
		//start a thread for asynchronous calls to backend
		setupHandler();
		
		listeners = new ArrayList<TMUniversalTrackingListener>();
		
		// Set last, after every field above is ready.
		initialised = true;
		
		return initialised;
	}
	
	/**
	 * Starts a background-priority HandlerThread. Its looper runs all posted tracking work one
	 * task at a time, in posting order.
	 */
	private void setupHandler(){
		
		//Create the thread and the Handler for further asynchronous use
        final HandlerThread handlerThread = new HandlerThread("TMUniversalTracking", Process.THREAD_PRIORITY_BACKGROUND);
		// Crashes of this thread go to uncaughtException, which may start a replacement thread.
		handlerThread.setUncaughtExceptionHandler(this);
        handlerThread.start();
        // getLooper waits until the started thread has prepared its looper, so start must come
        // first.
        handler = new Handler(handlerThread.getLooper());				
	}
	
	/**
	 * Returns if the tracker is initialised and ready to use
	 * 
	 * @return true if already initialised
	 */
	public boolean isInitialised() {
		
		return this.initialised;
	}
	
	/**
	 * This call triggers a install/appload event.<br/><br/>
	 * 
	 * After processing completed the corresponding listener method is called.<br/>
	 * 
	 * @exception TrackerNotInitialisedException if tracker wasn't initialised
	 */
	public void trackAppload(){	
		
		// Checked on the caller's thread, so use before initialise throws at once rather than
		// inside the handler thread.
		if (!initialised) {
			throw new TrackerNotInitialisedException(TMConfig.SDK_TO_USER_ERROR_MSG_NOT_INITIALIZED);
		}
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				// Evaluated on the handler thread when the task runs. When canTrack is false, the
				// event is dropped with an error log and no listener is called.
				if(tracker != null && tracker.canTrack()) {
					
					tracker.trackAppload();					
					// Listeners are called on the handler thread, not the caller's thread, and
					// only after tracker.trackAppload returns.
					fireAppLoadProcessed();
				}
				else {
					
					TMLogger.PublicError("Not tracking appstart event due to missing publisher identifier.");
				}			
			}
		};
		
		// Asynchronous; this method returns before the event is tracked.
		handler.post(runnable);
	}
	
	
	/**
	 * Same behavior as {@link #trackAppload()} but also sends a deep-link URL that redirects to your app.<br/><br/>
	 * 
	 * After processing completed the corresponding listener method is called.<br/>
	 * 
	 * @param deepLinkUrl to a specific part of your app
	 * @see #trackAppload()
	 */
	public void trackAppload(String deepLinkUrl){
		
		// Static and kept for later apploads until changed; null clears it. It is set before
		// posting, so the queued appload sees this value unless another call changes it first.
		TMConfig.DEEP_LINK_URL = deepLinkUrl;
		trackAppload();
	}


	/**
	 * Submits a tracking event that represents a custom action, tracked once per action.<br/><br/>
	 *
	 * After processing completed the corresponding listener method is called.
	 *
	 * @param aAction, this is the actionKey to correlate the tracking data in the backend.
	 *                (example of actionKey could be: registration, appOpened, appClosed, ...)
	 * @param aValue, some custom number that may be used in reporting.
	 * @param aSubId, an identifier string to allow deeper analytics data on attribution.
	 * @see com.melnovio.tracking.api.TMUniversalTracking#trackActionAlways(String, long, String)
	 * @exception TrackerNotInitialisedException if tracker wasn't initialised
	 */
	public void trackActionOnce(final String aAction, final long aValue, final String aSubId){
		
		// Same precondition as trackAppload.
		if (!initialised) {
			throw new TrackerNotInitialisedException(TMConfig.SDK_TO_USER_ERROR_MSG_NOT_INITIALIZED);
		}
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				if(tracker != null && tracker.canTrack()){
					
					// Any once-per-action rule lives in tracker.trackActionOnce. Listeners are
					// notified after every call that reaches this point.
					tracker.trackActionOnce(aAction, aValue, aSubId);
					
					fireTrackingEventProcessed(aAction, aValue, aSubId);
				}
				else{
					
					TMLogger.PublicError("Not tracking custom action due to missing publisher identifier.");
				}
				
			}
		};
		
		handler.post(runnable);
	}	
	
	/**
	 * Submits a tracking event that represents a custom action.<br/><br/>
	 * 
	 * Please note that each call will trigger a new tracking event.<br/><br/>
	 *
	 * @param aAction, this is the actionKey to correlate the tracking data in the backend. (example could be: registration, appOpened, appClosed, ...)
	 * @param aValue, some custom number that may be used in reporting.
	 * @param aSubId, an identifier string to allow deeper analytics data on attribution.
	 * @see com.melnovio.tracking.api.TMUniversalTracking#trackActionOnce(String, long, String)
	 * @exception TrackerNotInitialisedException if tracker wasn't initialised
	 */
	public void trackActionAlways(final String aAction, final long aValue, final String aSubId){
		
		// Same precondition as trackAppload.
		if (!initialised) {
			throw new TrackerNotInitialisedException(TMConfig.SDK_TO_USER_ERROR_MSG_NOT_INITIALIZED);
		}
		
		Runnable runnable = new Runnable() {	
			
			@Override
			public void run() {
				
				if(tracker != null && tracker.canTrack()){
					
					tracker.trackActionAlways(aAction, aValue, aSubId);
					fireTrackingEventProcessed(aAction, aValue, aSubId);
				}
				else{
					
					TMLogger.PublicError("Not tracking custom action due to missing publisher identifier.");
				}				
			}
		};
		
		handler.post(runnable);
	}	
	
	/**
	 * Activates the Melnovio Tracking SDKs debug mode to output debug messages.
	 */
	public void debugMode(){
		
		// The flag is static, so it affects every tracker, and nothing in this class turns it off
		// again.
		if(!TMConfig.USER_DEBUG_MODE){
			
			TMConfig.USER_DEBUG_MODE = true;			
			TMLogger.PublicInfo("Debug mode activated. Current Melnovio SDK Version: " + TMConfig.SDK_VERSION);
		}
		else {
			
			TMLogger.PublicInfo("Debug mode already activated, omitting further calls.");
		}		
	}
	
	/**
	 * Disable a feature.
	 * 
	 * @param aFeature to disable, one of the FEATURE_ constants.
	 * @see #FEATURE_DEVICE_IDS
	 * @see #FEATURE_CARRIER_INFO
	 * @see #FEATURE_WIFI_STATE
	 * @see #FEATURE_ANDROID_ID
	 */
	public void disableFeature(int aFeature) {
		
		// Takes one of the FEATURE_ constants, 0 to 3. It uses no instance state, so it also works
		// before initialise.
		TMTrackingFeatures.disableTrackingFeature(aFeature);
	}
	
	//----------------------------------------------------------------
	//|  PRIVATE 
	//----------------------------------------------------------------	
	
	/**
	 * Sets the authentication token.
	 * The first 30 digits are used to calculate a MD5 hash. The first two characters of this hash have to be equal the last 
	 * two digits of the authentication token.
	 * 
	 * @param aToken as string
	 * @exception InvalidAuthenticationToken thrown when the Authentication-Token is invalid.
	 */
	private void setAuthenticationToken(String aToken) {
		
		//Check if Authentication-Token is NULL
		if(TextUtils.isEmpty(aToken)){
			throw new InvalidAuthenticationToken("Authentication token is empty therefore invalid");
		}
		
		//Check length of Authentication-Token
		if(aToken.length() != 32){
			// Example: 30 base characters plus 2 checksum characters make 32.
			throw new InvalidAuthenticationToken("Authentication token has to have a length of 32 digits");
		}
		
		//Check if AuthenticationToken was already set.
		if(TMConfig.AUTHENTICATION_TOKEN != null){
			// The accepted token is static, so the first valid token stays for the process. Later
			// tokens are only length-checked and then ignored.
			TMLogger.PublicInfo("Authentication token already set, ignoring further calls.");
			return;
		}
		
		//Get the first 30 digits of the Authentication-Token
		String baseString = aToken.substring(0, 30);
		//Calculate a MD5-Hash from this first 30 digits
		String checkSum = TMCryptography.encrypt(baseString, "MD5");
		
		//Check if the MD5-hash is valid
		if (TextUtils.isEmpty(checkSum) || checkSum.equalsIgnoreCase(TMConfig.ZERO) || checkSum.length() < 2) {
			// Rejects an empty hash, the ZERO string or any hash under two characters, so the two
			// character substring below cannot fail.
			throw new InvalidAuthenticationToken("Authentication token not valid");
		}
		
		//Get the first two characters of the MD5-Hash
		checkSum = checkSum.substring(0, 2);
		
		//Check if the first two characters of the MD5-Hash are equal to the last two digits of the Authentication-Token
		if (!aToken.equals(baseString.concat(checkSum))) {
			// The comparison is case-sensitive. Token characters 31 and 32 must equal the first
			// two hash characters exactly as encrypt returns them, so "ab" fails against a hash
			// starting "AB".
			throw new InvalidAuthenticationToken("Authentication token not valid");
		}
		
		//The Authentication-Token is valid, take over the token.
		TMConfig.AUTHENTICATION_TOKEN = aToken;			
	}
	
	/**
	 * 
	 * @param aListener the listener to register.
	 */
	public synchronized void addTMUniversalTrackingListener(TMUniversalTrackingListener aListener){		
		
		// Requires initialise first, since the list is created there; before that this throws
		// NullPointerException. Duplicates are kept and each entry is notified.
		this.listeners.add(aListener);
	}
	
	/**
	 * 
	 * @param aListener the listener to unregister
	 */
	public synchronized void removeTMUniversalTrackingListener(TMUniversalTrackingListener aListener){
		
		// ArrayList.remove drops only the first match, so a listener added twice remains
		// registered once.
		if(listeners.contains(aListener)){
			
			listeners.remove(aListener);
		}
	}	
	
	/**
	 * Inform listeners about the processed appload.
	 */
	private void fireAppLoadProcessed(){		
		
		// Runs on the tracking handler thread, so UI work in listener callbacks has to be posted
		// to the main thread.
		ArrayList<TMUniversalTrackingListener> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<TMUniversalTrackingListener>(listeners);
		}
		int n = snapshot.size();
		
		for(int i=0; i<n; i++){
			
			TMUniversalTrackingListener l = snapshot.get(i);
			l.appLoadProcessed();
		}		
	}
	
	/**
	 * Informs listeners about the submitted appload.
	 * 
	 * @param aResponse the backend-response for further validation.
	 */
	@SuppressWarnings("unused")
	private void fireAppLoadSubmitted(String aResponse){
		
		int n = listeners.size();
		
		for(int i=0; i<n; i++){
			
			TMUniversalTrackingListener l = listeners.get(i);
			l.appLoadSubmitted(aResponse);
		}	
	}	
	
	/**
	 * Informs listeners about the processed tracking event of a custom action.
	 * 
	 * @param aAction, this is the actionKey to correlate the tracking data in the backend. (example could be: registration, appOpened, appClosed, ...)
	 * @param aValue, some custom number that may be used in reporting.
	 * @param aSubId, an identifier string to allow deeper analytics data on attribution.
	 */
	private void fireTrackingEventProcessed(String aAction, long aValue, String aSubId){		
			
		ArrayList<TMUniversalTrackingListener> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<TMUniversalTrackingListener>(listeners);
		}
		int n = snapshot.size();
		
		for(int i=0; i<n; i++){
			
			TMUniversalTrackingListener l = snapshot.get(i);
			l.trackingEventProcessed(aAction, aValue, aSubId);
		}
	}
	
	/**
	 * Informs listeners about the submitted tracking event of a custom action.
	 * 
	 * @param aAction, this is the actionKey to correlate the tracking data in the backend. (example could be: registration, appOpened, appClosed, ...)
	 * @param aValue, some custom number that may be used in reporting.
	 * @param aSubId, an identifier string to allow deeper analytics data on attribution.
	 * @param aResponse the backend-response for further validation.
	 */
	@SuppressWarnings("unused")
	private void fireTrackingEventSubmitted(String aAction, long aValue, String aSubId, String aResponse){				
		
		int n = listeners.size();
		
		for(int i=0; i<n; i++){
			
			TMUniversalTrackingListener l = listeners.get(i);
			l.trackingEventSubmitted(aAction, aValue, aSubId, aResponse);
		}
	}

	
	//----------------------------------------------------------------
	//|  Exception handling 
	//----------------------------------------------------------------
	
	public void uncaughtException(Thread t, Throwable e) {
		
		// Counts every uncaught exception of the handler thread over the life of this instance and
		// is never reset.
		exCounter++;
		
		// restart the handler thread a limited number of times
		if(exCounter < TMConfig.MAX_EXCEPTIONS){
			
			// With MAX_EXCEPTIONS at 5, exceptions 1 to 4 get a new thread and handler. From the
			// fifth on, no new thread is started.
			setupHandler();
		}
		
        // Called for every exception, including those past the restart limit.
        trackException(e);
    }


	
    /**
     * Hook for tracking an occurred exception; does nothing at present.
     *
     * @param e, the occurred exception.
     */
    private void trackException(Throwable e){
	}

	
	//----------------------------------------------------------------
	//|  EVENT LISTENER DEFINITIONS
	//----------------------------------------------------------------	
	
	/**
	 * Listener for several Melnovio-Tracking events.
	 */
	public interface TMUniversalTrackingListener {		
		
		/**
		 * called when appload was processed successfully.
		 */
		void appLoadProcessed();
		
		/**
		 * called when appload was sent successfully to tracking backend.
		 * 
		 * @deprecated use appLoadProcessed
		 * 
		 * @param aResponse the backend-response for further validation.
		 */
		@Deprecated
		void appLoadSubmitted(String aResponse);		
		
		/**
		 * called when tracking event for custom action was processed successfully.
		 * 
		 * @param action, this is the actionKey to correlate the tracking data in the backend. (example could be: registration, appOpened, appClosed, ...)
		 * @param value, some custom number that may be used in reporting.
		 * @param subId, an identifier string to allow deeper analytics data on attribution.
		 */
		void trackingEventProcessed(String action, long value, String subId);
		
		/**
		 * called when event for custom action was sent successfully to tracking backend.
		 * 
		 * @deprecated use trackingEventProcessed
		 * 
		 * @param action, this is the actionKey to correlate the tracking data in the backend. (example could be: registration, appOpened, appClosed, ...)
		 * @param value, some custom number that may be used in reporting.
		 * @param subId, an identifier string to allow deeper analytics data on attribution.
		 * @param aResponse the backend-response for further validation.
		 */
		@Deprecated
		void trackingEventSubmitted(String action, long value, String subId, String aResponse);
	}

}
