package com.melnovio.tracking.core.network.get;

import com.melnovio.tracking.core.TMConfig;
import com.melnovio.tracking.core.util.TMUtility;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Builds an error report from fixed device and app fields plus per-error fields, then posts it on
 * its own thread.
 */
public class TMErrorTracker {
	private StringBuilder myStandardData;

	private StringBuilder myVariableData;

	private TMUtility myUtility;

	public TMErrorTracker(TMUtility aTMUtility) {
		this.myStandardData = new StringBuilder();
		this.myVariableData = new StringBuilder();		
		this.myUtility = aTMUtility;
		// If a getter throws, the base data stops before that field and the exception is only
		// printed.
		try {
	        myStandardData.append("trackSDKError/1.0/");
	        // The one-argument URLEncoder.encode uses the platform default charset.
	        myStandardData.append("?").append("SDKVersion").append("=").append(URLEncoder.encode(myUtility.getSDKVersion()));
			myStandardData.append("&").append("OS").append("=").append(URLEncoder.encode("android"));
			myStandardData.append("&").append("OSVersion").append("=").append(URLEncoder.encode(myUtility.getOSVersion()));
			myStandardData.append("&").append("deviceModel").append("=").append(URLEncoder.encode(myUtility.getDeviceModel()));
			myStandardData.append("&").append("appName").append("=").append(URLEncoder.encode(myUtility.getAppName()));
			myStandardData.append("&").append("appVersion").append("=").append(URLEncoder.encode(myUtility.getAppVersion()));
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts a new thread. Reports are not queued or retried.
	 */
	public void sendErrorData() {
		new Thread(new Runnable() {
			public void run() {
				trackError();				
			}
		}).start();
		
	}
	
	/**
	 * add data to this error report.
	 * @param aException
	 * @param aMethod where the exception was thrown
	 * @param aMethodParameterList
	 */
    public void addStandardData(Exception aException, String aMethod, String aMethodParameterList) {
        // Fields are appended to any not yet sent, so several calls before one send end up in a
        // single report.
        aException.printStackTrace();
        if (aException != null) {
        	if(aException.getMessage() != null) {
        		myVariableData.append("&").append("ErrorString").append("=").append(URLEncoder.encode(aException.getMessage()));
        	}
        	if(aException.getStackTrace() != null) {
        		String stackTrace = stackTraceToString(aException.getStackTrace());
        		myVariableData.append("&").append("StackTrace").append("=").append(URLEncoder.encode(stackTrace));
        	}
        	
		}
        this.myVariableData.append("&").append("MethodName").append("=").append(URLEncoder.encode(aMethod));
        this.myVariableData.append("&").append("MethodParameters").append("=").append(URLEncoder.encode(aMethodParameterList));
        
    }
   
    /**
     * convert a StackTraceElement array to a string
     * @param aStackTraceElement
     * @return the stack trace as a string with one line per element.
     */
    private String stackTraceToString(StackTraceElement[] aStackTraceElement) {
        StringBuilder result = new StringBuilder();
        for (StackTraceElement element : aStackTraceElement) {
            result.append(element.getClassName()).append(":").append(element.getLineNumber()).append(":").append(
                element.getMethodName()).append("\n");
        }
        return result.toString();
    }
    
    /**
     * this tracker is fire and forget, so we start here in a new thread and it does not matter how or if it fails
     * and we don't report anything about this request
     */
    private void trackError()
    {
    	try{
	    	HttpClient myClient = new DefaultHttpClient();
	    	String request = myStandardData.toString().concat(myVariableData.toString());
	    	HttpPost post = new HttpPost(TMConfig.KNOWN_DOMAINS[0]+request);		    	
	    	// Variable data is cleared before the POST runs, so a failed POST drops that report
	    	// while the base fields stay for later ones.
	    	myVariableData.delete(0, myVariableData.length());
	    	myClient.execute(post);
    	} catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
