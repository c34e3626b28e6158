/*
 * Chooses where the app's media files are read from and saved to: the app's internal files
 * directory or a hidden folder under external storage. One shared instance is built on the first
 * getInstance call. That call records whether the app is installed on external storage, fixes both
 * base paths and creates the external folder when storage is writable. Reading and listing prefer
 * the external folder whenever the card is readable or the app lives on it, and fall back to
 * internal storage. Saving prefers external storage when it is writable and has enough free space.
 */
package com.org.qustodian.model.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.MultimediaResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

//singleton
public class FileUtils {
	/**
	 * Created lazily by getInstance. Only the Context passed on the first call sets the paths;
	 * later Contexts are ignored.
	 */
	private static FileUtils instance = null;

	/**
	 * init overwrites both paths before getInstance returns the instance, so callers of
	 * getInstance never see these initial values.
	 */
	private String externalMediaPath = "(ext)";
	private String internalMediaPath = "(int)";
	private boolean installedInSDCard;

	/**
	 * An instance made with this constructor directly skips init and keeps the initial path
	 * values.
	 */
	FileUtils(){}

	public static FileUtils getInstance(Context c){
		if(instance == null){
			instance = new FileUtils();
			instance.init(c);
		}
		return instance;
	}

	private void init(Context c){
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "FileUtils", "init", "start");

		// Read once at init, so a later move of the app between storages is not reflected here.
		installedInSDCard = isInstalledOnSDCard(c);

		internalMediaPath = c.getFilesDir().getAbsolutePath();
		// Gives, for example, "<external root>/Android/data/<package name>/.qustodianFiles".
		externalMediaPath = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/Android/data/").append(c.getPackageName()).append("/.qustodianFiles").toString();
		logger.log(Level.INFO, "FileUtils", "init", "internalMediaPath="+internalMediaPath);
		logger.log(Level.INFO, "FileUtils", "init", "externalMediaPath="+externalMediaPath);

		// The folder is created only when storage is writable. A failed mkdirs is ignored, so
		// later reads and listings may find it missing and fall back to internal storage.
		if(hasWritableSDCard()){
			logger.log(Level.INFO, "FileUtils", "init", "has writable SDCard");
			File f = new File(externalMediaPath);
			if(!f.exists()){
				f.mkdirs();
			}
		}
		logger.log(Level.INFO, "FileUtils", "init", "end");
	}

	/**
	 * "mounted" and "mounted_ro" are the values of Environment.MEDIA_MOUNTED and
	 * MEDIA_MOUNTED_READ_ONLY. Storage counts as readable in both states.
	 */
	public boolean hasReadableSDCard(){
		boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if ("mounted".equals(state))
        {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if ("mounted_ro".equals(state))
        {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else
        {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable;
	}

	/**
	 * Storage counts as writable only in the "mounted" state. Read-only and every other state give
	 * false.
	 */
	public boolean hasWritableSDCard(){
		boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if ("mounted".equals(state))
        {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if ("mounted_ro".equals(state))
        {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else
        {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return mExternalStorageWriteable;
	}

	/**
	 * Tests the FLAG_EXTERNAL_STORAGE bit of the app's own ApplicationInfo. A failed package
	 * lookup is swallowed and reports false.
	 */
	public boolean isInstalledOnSDCard(Context c) {

	    PackageManager pm = c.getPackageManager();
	    boolean installedOnSdCard = false;
	    try {
	        PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
	        ApplicationInfo ai = pi.applicationInfo;
	        if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
	            installedOnSdCard = true;
	        } else {
	            installedOnSdCard = false;
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return installedOnSdCard;
	}

	public String getMediaPathForReading(MultimediaResource mr) {
		String path = null;
		LogManager logger = LogManager.getInstance();

		if(mr==null){
			logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", "null MultimediaResource");
			return null;
		}

		String name = mr.getName();
		// A null or empty name or filename is replaced with fixed text, so the built path never
		// ends in "null" or in a bare slash.
		if(name==null || name.equals("")){
			name = "(empty)";
		}

		String localPath = mr.getFilename();
		if(localPath==null || localPath.equals("")){
			localPath = "(empty)";
		}

		// The internal-only search happens only when the card is unreadable and the app is not
		// installed on it. The stored filename is tried before the resource name.
		if(!this.hasReadableSDCard() && !this.installedInSDCard){
			path = new StringBuilder().append(internalMediaPath).append("/").append(localPath).toString();
			File f = new File(path);
			if(f.exists()){
				logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("name=").append(mr.getName()).toString());
				logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("path=").append(path).toString());
				return path;
			}else{
				path = new StringBuilder().append(internalMediaPath).append("/").append(name).toString();
				f = new File(path);
				if(f.exists()){
					logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("name=").append(mr.getName()).toString());
					logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("path=").append(path).toString());
					return path;
				}else{
					return null;
				}
			}
		}else{

			// Otherwise four candidates are tried in order: external/filename, external/name,
			// internal/filename, internal/name. The first that exists is returned, and null if
			// none exist. For example, filename "a.jpg" missing externally but present internally
			// returns internalMediaPath + "/a.jpg".
			path = new StringBuilder().append(externalMediaPath).append("/").append(localPath).toString();
			File f = new File(path);
			if(f.exists()){
				logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("name=").append(mr.getName()).toString());
				logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("path=").append(path).toString());
			}else{
				path = new StringBuilder().append(externalMediaPath).append("/").append(name).toString();
				f = new File(path);
				if(f.exists()){
					logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("name=").append(mr.getName()).toString());
					logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("path=").append(path).toString());
				}else{
					path = new StringBuilder().append(internalMediaPath).append("/").append(localPath).toString();
					f = new File(path);
					if(f.exists()){
						logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("name=").append(mr.getName()).toString());
						logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("path=").append(path).toString());
					}else{
						path = new StringBuilder().append(internalMediaPath).append("/").append(name).toString();
						f = new File(path);
						if(f.exists()){
							logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("name=").append(mr.getName()).toString());
							logger.log(Level.INFO, "FileUtils", "getMediaPathForReading", new StringBuilder().append("path=").append(path).toString());
						}else{
							return null;
						}
					}
				}
			}
			return path;
		}
	}

	/**
	 * Follows the same location rule as reading. When the external folder is missing, the internal
	 * one is listed, and when neither exists the result is an empty array. listFiles itself can
	 * still return null when the path is not a directory or an I/O error occurs.
	 */
	public File[] fileList(){
		File[] files = null;
		if(!this.hasReadableSDCard() && !this.installedInSDCard){
			File f = new File(internalMediaPath);
			if(f.exists()){
				files = f.listFiles();
			}else{
				files = new File[0];
			}
		}else{
			File f = new File(externalMediaPath);
			if(f.exists()){
				files = f.listFiles();
			}else{
				f = new File(internalMediaPath);
				if(f.exists()){
					files = f.listFiles();
				}else{
					files = new File[0];
				}
			}
		}
		return files;
	}

	/**
	 * External storage is used when it is writable and has free space above
	 * Constants.MIN_FREE_INTERNAL_STORAGE. Otherwise internal storage is used if it is above the
	 * same threshold. Otherwise the result is null, meaning there is nowhere to save.
	 */
	public String getMediaPathForSaving(int type, int typeRes, String name) {
		String s = null;
	          if(hasWritableSDCard()){
	             if(ActionExecute.getFreeExternalStorage()>Constants.MIN_FREE_INTERNAL_STORAGE){
	            	 s =  new StringBuilder().append(externalMediaPath).append("/").append(name).toString();
	             }else{
	            	 if(ActionExecute.getFreeInternalStorage()>Constants.MIN_FREE_INTERNAL_STORAGE){
	            		 s = new StringBuilder().append(internalMediaPath).append("/").append(name).toString();
	            	 }
	             }
	         }else{
	        	 if(ActionExecute.getFreeInternalStorage()>Constants.MIN_FREE_INTERNAL_STORAGE){
						s = new StringBuilder().append(internalMediaPath).append("/").append(name).toString();
	        	 }
	         }

	      return s;
	}

	/**
	 * Joins the stream's lines without their line breaks, so "a\nb" gives "ab", decoding with the
	 * platform default charset. On a read error it logs and returns whatever text was read so far.
	 */
	public static String streamToString(InputStream stream){
		LogManager logger = LogManager.getInstance();
		StringBuilder total = new StringBuilder();

		try{
			BufferedReader r = new BufferedReader(new InputStreamReader(stream));
			 String line = null;
			 while ((line = r.readLine()) != null) {
			     total.append(line);
			 }
		 }catch(Exception ex){
				logger.log(Level.SEVERE,"FileUtils", "streamToString", new StringBuilder().append("exception: ").append(ex.getMessage()).toString());
			}

		return total.toString();
	}

}
