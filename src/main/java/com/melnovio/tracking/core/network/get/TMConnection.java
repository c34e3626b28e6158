package com.melnovio.tracking.core.network.get;

import com.melnovio.tracking.core.TMConfig;
import com.melnovio.tracking.core.util.TMLogger;
import com.melnovio.tracking.core.util.TMUtility;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * A TMConnection sends a tracking event to the Melnovio system, trying each known domain in turn.
 * It's intended to be run on a separate thread so the main thread is not blocked while talking to the system.
 */
public class TMConnection implements Runnable {
    private static final String VALIDATION_PAYLOAD = "siteLoadedSuccessfully";
    private static final String VALIDATION_PAYLOAD_VALUE = "value=\"1\"";
    private String myURL;
    private TMConnectionDelegate myDelegate;
    private TMUtility myUtility;
    
    public TMConnection(String aURL, TMConnectionDelegate aDelegate, TMUtility aUtility) {
        this.myURL = aURL;
        this.myDelegate = aDelegate;
        this.myUtility = aUtility;
    }
    
    private String prepareEventForSending(String aDomain, String aEvent) throws Exception {
        StringBuilder result = new StringBuilder(aDomain).append("trackAppEvent/1.0/").append(aEvent);
        // add time
        result.append("&").append("sendTime").append("=").append(myUtility.getNanotime());
        return result.toString();
    }
    
    /**
     * Validate the data we received from the tracking system.
     * The response must contain the success marker together with value="1".
     *  
     * @param aData to validate.
     * @return EVENT_SEND_SUCCESSFULLY if the data confirms the event, EVENT_SEND_FAILED if not.
     */
    private int validateReceivedData(String aData) {
    	if (null == aData) {
    		return TMConnectionDelegate.EVENT_SEND_FAILED;
    	}
    	// Both markers may appear anywhere in the body. They are not checked to belong to the same
    	// element.
    	if (aData.contains(VALIDATION_PAYLOAD) && aData.contains(VALIDATION_PAYLOAD_VALUE)) {
    		return TMConnectionDelegate.EVENT_SEND_SUCCESSFULLY;
    	}
		return TMConnectionDelegate.EVENT_SEND_FAILED;
    }

	/**
	 * Tries the domains in order and stops at the first validated response. A Throwable escaping
	 * the loop ends the run without calling the delegate.
	 */
	public void run() {
    	try {  
    		myUtility.logInfoForEventType(myURL, "Sending appstart event to Melnovio System.",
    				"Sending custom event to Melnovio System.");
        	// The result stays HOST_NOT_REACHABLE only if no domain returned 200 with a body. A
        	// failed validation sets EVENT_SEND_FAILED, and it stays even if later domains are
        	// unreachable.
        	int curCode = TMConnectionDelegate.HOST_NOT_REACHABLE;
			for(String curDomain : TMConfig.KNOWN_DOMAINS) {	             
	        	HttpsURLConnection myUrlConnection = null;
	        	BufferedInputStream in = null;
	        	try {
					String eventString = prepareEventForSending(curDomain, myURL);
					TMLogger.Debug(new StringBuilder("Trying URL: ").append(eventString).toString());
					URL url = new URL(eventString);
					// The cast needs https URLs. A plain http domain throws ClassCastException,
					// which is caught below, and the next domain is tried.
					myUrlConnection = (HttpsURLConnection)url.openConnection();
					// Each domain gets up to 5 s to connect and 5 s per read. With N domains, a
					// run can take about N x 10 s before the callback.
					myUrlConnection.setConnectTimeout(5000);    		
					myUrlConnection.setReadTimeout(5000);
					myUrlConnection.setRequestMethod("GET");
					myUrlConnection.setDoInput(true);
					myUrlConnection.connect();	        	
					int response = myUrlConnection.getResponseCode();
					// 200 OK
					if(response == HttpURLConnection.HTTP_OK) {
						in = new BufferedInputStream(myUrlConnection.getInputStream(), 2048);
					}
					// any other status: try the next domain
					else
					{
						TMLogger.Debug(String.format("got error code %d", response));
						if(myUrlConnection != null) {
							myUrlConnection.disconnect();
						}
						continue;
					}
					
					// available() counts only bytes readable without blocking, so a body that has
					// not arrived yet is treated as empty.
					if(in != null && in.available() != 0){ 
						StringBuilder sb = new StringBuilder();
						while(in.available() > 0) {
							byte[] data = new byte[in.available()];
							if(in.read(data)>0){          
								sb.append(new String(data,"UTF-8"));
							}
						}
						String myData = sb.toString();
						TMLogger.Debug("TMConnection received data: "+myData);
						int validationResult = validateReceivedData(myData);
						if(validationResult==TMConnectionDelegate.EVENT_SEND_SUCCESSFULLY){
							TMLogger.Debug("Event sending validated.");
							curCode = TMConnectionDelegate.EVENT_SEND_SUCCESSFULLY;
							break;
						} 
						else if(validationResult==1000){
							TMLogger.Error("Stopping SDK permanently. Version not supported anymore.");
							curCode = TMConnectionDelegate.SHUT_DOWN_PERMANENTLY;
							break;
						}
						else{
							curCode = TMConnectionDelegate.EVENT_SEND_FAILED;							
							TMLogger.Debug("Event sending not validated.");
							continue;
						}
					}
					else
					{
						TMLogger.Debug("No data available on Stream.");
						continue;
					}
	        	}
	        	catch(Exception myError)
	        	{
	        		// whenever the connection fails for this domain, we try the next domain in the list
	        		if(myError != null && myError.getMessage() != null){
	        			TMLogger.Debug("Requesting Event threw Exception: "+myError.getMessage());
	        		}else{
	        			TMLogger.Debug("Requesting Event threw Exception");
	        		}
	        		continue;
	        	}
	        	finally 
	        	{
	        		// finally also runs on continue and break, so every domain's connection is
	        		// disconnected before the next one is tried.
	        		if(myUrlConnection != null)
	        		{
	        			myUrlConnection.disconnect();
	        		}
				    
				    if(in != null) 
				    {
				    	try{in.close();}catch(Exception e){}
				    }
	        	}                   
				
	        }
            // this method runs async, we only tell our delegate what happened
			this.myDelegate.TMConnectionFinished(this, this.myURL, curCode);	
    	}
    	catch(Throwable t)
    	{
    		// do nothing
    	}
    }
}
