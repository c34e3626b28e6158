/*
 * Downloads one image over HTTP and returns it as a Drawable, or null on any failure. download
 * first calls addMediaServerParameters to append device, connection and screen-width query
 * parameters to the resource URL. It then opens a GET connection, follows one redirect for 301,
 * 302 or 307, and decodes the response body. On an exception it logs the resource, URL, free
 * storage and stack trace, then works out a failure code in finalResult. That code is local to
 * download, so callers see only the Drawable or null.
 */
package com.org.qustodian.downloadmanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.MultimediaResource;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;

public class DownloadImage {
	
	/**
	 * Result codes held in finalResult; FAILED_MEMORY replaces FAILED when free internal storage
	 * is below the minimum.
	 */
	public static int DOWNLOAD_NO_ERROR 	= 0;
	public static int DOWNLOAD_FAILED 		= 1;
	public static int DOWNLOAD_FAILED_MEMORY= 2;
	
	private MultimediaResource _multResource;
	private Context context;
	/**
	 * A positive value is sent as screen_width; zero or less makes addMediaServerParameters use
	 * the default display width.
	 */
	private int width;

	public DownloadImage(Context context, MultimediaResource multResource, int width) {
		this.context = context;
		this._multResource = multResource;
		this.width = width;
	}

	public Drawable download(){
		
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "DownloadImage", "download", "begin");
	
		String urlMediaServer = "";
		Drawable d = null;
		int finalResult= DOWNLOAD_NO_ERROR;
		try {

						
			urlMediaServer = addMediaServerParameters(_multResource);
		
			logger.log(Level.INFO, "DownloadImage", "download", 
					"url "+urlMediaServer);

			URL url = new URL(urlMediaServer);			
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET"); 
			urlConnection.setDoOutput(false);			
			urlConnection.connect();
			
			int responseStatusCode = urlConnection.getResponseCode();
			
			// Only one redirect hop is followed. If the Location header is missing, getHeaderField
			// returns null and trim throws, so the catch below handles it as a failed download.
			if(responseStatusCode==HttpURLConnection.HTTP_MOVED_TEMP
					|| responseStatusCode==HttpURLConnection.HTTP_MOVED_PERM
					|| responseStatusCode==307){
				
				String urlToConn = urlConnection.getHeaderField("location").trim();
				URL url2 = new URL(urlToConn);
				urlConnection = (HttpURLConnection) url2.openConnection();
				urlConnection.setRequestMethod("GET"); 
				urlConnection.setDoOutput(false);
				logger.log(Level.INFO, "DownloadImage", "download", 
						"it's redirection to: "+urlToConn);
			} 
			
			// For a redirect, the second connection is opened implicitly by getInputStream, since
			// connect is not called on it.
			d = Drawable.createFromStream(urlConnection.getInputStream(), "src");
			
			logger.log(Level.INFO, "DownloadImage", "download", "finalResult "+finalResult);
			urlConnection.disconnect();
			
						

		} catch (Exception e) {
			
			logger.log(Level.SEVERE, "DownloadImage", "download", "Exception: "+e.getMessage());
			logger.log(Level.SEVERE, "DownloadImage", "download", "name: "+_multResource.getName());
			logger.log(Level.SEVERE, "DownloadImage", "download", "url: "+urlMediaServer);
			logger.log(Level.SEVERE, "DownloadImage", "download", "Free storage = "+ActionExecute.getFreeInternalStorage());
			logger.log(Level.SEVERE, "DownloadImage", "download", Log.getStackTraceString(e));
			
			finalResult= DOWNLOAD_FAILED;

		}finally{
			// Only a failed download checks storage; the memory code replaces the generic one when
			// free space is under Constants.MIN_FREE_INTERNAL_STORAGE.
			if (finalResult==DOWNLOAD_FAILED){
				if(ActionExecute.getFreeInternalStorage()<Constants.MIN_FREE_INTERNAL_STORAGE){
					logger.log(Level.SEVERE, "DownloadImage", "download", "memory full! free <"
							+ActionExecute.getFreeInternalStorage()+"> minFree <"+Constants.MIN_FREE_INTERNAL_STORAGE+">");
					finalResult= DOWNLOAD_FAILED_MEMORY;
				}
			}
			
		}
		return d;

	}
	
	
	/**
	 * Appends query parameters to the resource URL in a fixed order: dev_platform, brand, model,
	 * os_version, acc_mode, screen_width. It returns the result as a string.
	 */
	private String addMediaServerParameters(MultimediaResource mr){
		
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "DownloadImage", "addMediaServerParameters", "begin");
		
		String url = mr.getUrl();
		StringBuffer sb = new StringBuffer(url);
		String accMode;
				
		WifiManager wifi = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		
		try {
			
			// A non-null BSSID means the device is associated with a Wi-Fi access point, reported
			// as acc_mode 1; otherwise it is 0.
			if( wifi.getConnectionInfo().getBSSID()!=null ){
				accMode="1";
			}else {
				accMode="0";
			}
			
			// Picks the joining character. A URL with no query gets "?dev_platform=300...", and
			// one that already has "?x=1" gets "&dev_platform=300...".
			if(url.indexOf('?')==-1){
			sb.append("?");
			}else{
				sb.append("&");
			}
			sb.append("dev_platform=");
			sb.append("300");
			sb.append("&brand=");
			// Brand and model are URL-encoded as UTF-8 because they can contain spaces or symbols.
			// os_version is an int and is appended as is.
			sb.append(URLEncoder.encode(Build.BRAND, "utf-8"));
			sb.append("&model=");
			sb.append(URLEncoder.encode(Build.MODEL, "utf-8"));
			sb.append("&os_version=");
			sb.append(Build.VERSION.SDK_INT);
			sb.append("&acc_mode=");
			sb.append(accMode);
			
			if(width > 0) {
				sb.append("&screen_width=" + width);
			} else {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				sb.append("&screen_width=" + display.getWidth());
			}
		
		} catch (UnsupportedEncodingException ex) {
			
			// On this exception the partly built string is still returned. For example, it can end
			// at "&brand=" with none of the later parameters.
			logger.log(Level.SEVERE, "DownloadImage", "addMediaServerParameters",
					"UnsupportedEncodingException: "+ex.getMessage());
		
		}
		return sb.toString();
	}
	

}
