package com.org.qustodian.model.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.org.qustodian.activities.R;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Option;
import com.org.qustodian.model.beans.Screen;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model_db.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Util class.
 */
public class Utils {

	
	/**
	 * Internal comparator for messages by displayTime, campaign id and message id
	 *
	 */
	public class DisplayTimeComparator implements Comparator {

		/**
		 * Sorts newest display time first, then ascending campaign id, then ascending message id;
		 * returns 0 only when all three match. Inner non-static class, so building one needs a
		 * Utils instance: new Utils().new DisplayTimeComparator().
		 */
		public int compare(Object mess1, Object mess2) {
			long displayTime1 = ((Message)mess1).getDisplayTime();
			long displayTime2 = ((Message)mess2).getDisplayTime();
			int campaignId1 = ((Message)mess1).getCampaignId();
			int campaignId2 = ((Message)mess2).getCampaignId();
			int messId1 = ((Message)mess1).getMessageId();
			int messId2 = ((Message)mess2).getMessageId();
			
			return displayTime1 > displayTime2 ? -1 : displayTime1 < displayTime2 ? 1 
					: campaignId1 < campaignId2 ? -1 : campaignId1 > campaignId2 ? 1 
							: messId1 < messId2 ? -1 : messId1 > messId2 ? 1 : 0;
		}
	}

	/**
	 * Internal comparator for messages by updateTime values
	 *
	 */
	public class UpdateTimeComparator implements Comparator {

		public int compare(Object mess1, Object mess2) {
			long updateTime1 = ((Message)mess1).getUpdateTime();
			long updateTime2 = ((Message)mess2).getUpdateTime();
			
			// Descending: the most recently updated message sorts first.
			return updateTime1 > updateTime2 ? -1 : updateTime1 < updateTime2 ? 1 : 0;
		}
	}
	
	/**
	 * Internal comparator for messages by flag read values
	 *
	 */
	public class ReadOrNotReadComparator implements Comparator {

		public int compare(Object mess1, Object mess2) {
			long flagRead1 = ((Message)mess1).getRead();
			long flagRead2 = ((Message)mess2).getRead();
			
			// Ascending by read flag: a lower flag value sorts before a higher one.
			return flagRead1 > flagRead2 ? 1 : flagRead1 < flagRead2 ? -1 : 0;
		}
	}	
	
	/**
	 * Internal comparator for options by ids
	 *
	 */
	public class OptionComparator implements Comparator {

		public int compare(Object op1, Object op2) {
			int optionId1 = ((Option)op1).getOptionId();
			int optionId2 = ((Option)op2).getOptionId();
			
			// Ascending by option id.
			return optionId1 > optionId2 ? 1 : optionId1 < optionId2 ? -1 : 0;
		}
	}	
	
	/*
	 * Parse date: yyyy-MM-dd to long
	 * 
	 */
	private static Date parseDateToLong(String dateTime) {

		// Expects "yyyy-MM-dd " with a space after the day; with no space, indexOf gives -1 and
		// substring throws. Only the date fields are set, and the time of day is left to the
		// caller.
		int firstIndex = dateTime.indexOf('-');
		int secondIndex = dateTime.indexOf('-', firstIndex + 1);
		int space = dateTime.indexOf(' ');
		String year = dateTime.substring(0, firstIndex);

		String month = dateTime.substring(firstIndex + 1, secondIndex);

		String day = dateTime.substring(secondIndex + 1, space);

		Calendar c = Calendar
				.getInstance(TimeZone.getTimeZone("GMT"));

		c.set(Calendar.YEAR, Integer.parseInt(year));
		c.set(Calendar.MONTH, Integer.parseInt(month) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));

		Date d = c.getTime();

		return d;
	}

	/*
	 * Parse date: date (yyyy-MM-dd HH:mm:ss)
	 * 
	 */
	public static Date parserDate(String dateString){

		// The hour runs from after the first space to the first ':', and the seconds run to the
		// end of the string, so "2:05:09" parses the same as "02:05:09".
		int space = dateString.indexOf(' ');
		int firstIndex = dateString.indexOf(':');
		int secondIndex = dateString.indexOf(':', firstIndex + 1);
		String hour = dateString.substring(space + 1, firstIndex);

		String minutes = dateString.substring(firstIndex + 1, secondIndex);

		String seconds = dateString.substring(secondIndex + 1, dateString
				.length());

		// GMT calendar: the string is read as a GMT instant, not a device-local time.
		Calendar c = Calendar
				.getInstance(TimeZone.getTimeZone("GMT"));

		// The date part must be applied before the time fields, or setTime would overwrite them.
		Date date = parseDateToLong(dateString);
		c.setTime(date);

		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		c.set(Calendar.MINUTE, Integer.parseInt(minutes));
		c.set(Calendar.SECOND, Integer.parseInt(seconds));
		c.set(Calendar.MILLISECOND, 0);

		return c.getTime();
	}	
	
	
	/*
	 * Parse date: date (yyyy-MM-dd HH:mm:ss), time set in the device's time zone
	 */
	public static Date parserDateInLocaleZone(String dateString){

		int space = dateString.indexOf(' ');
		int firstIndex = dateString.indexOf(':');
		int secondIndex = dateString.indexOf(':', firstIndex + 1);
		String hour = dateString.substring(space + 1, firstIndex);

		String minutes = dateString.substring(firstIndex + 1, secondIndex);

		String seconds = dateString.substring(secondIndex + 1, dateString
				.length());

		Calendar c = Calendar
				.getInstance();

		Date date = parseDateToLong(dateString);
		Calendar g = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		g.setTime(date);
		c.set(g.get(Calendar.YEAR), g.get(Calendar.MONTH), g.get(Calendar.DAY_OF_MONTH));

		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		c.set(Calendar.MINUTE, Integer.parseInt(minutes));
		c.set(Calendar.SECOND, Integer.parseInt(seconds));
		c.set(Calendar.MILLISECOND, 0);

		return c.getTime();
	}	
	
	
	/**
	 * Gets the main screen from message info
	 * 
	 * @param msg
	 * 		{@link Message} with all xml information.
	 * @return {@link Screen}	
	 *      Main message screen, or null if not found.
	 */
	public static Screen getMessageMainScreen(Message msg) {

		// The message must have a screen header. When several screens share the main id, the last
		// one wins; when none matches, the result is null.
		int idMain = msg.getScreenHeader().getMainScreen();

		Vector<Screen> screensV = msg.getScreens();
	    Screen main = null;

	        if (screensV != null && screensV.size() != 0) {
	            int size = screensV.size();
	            for (int i = 0; i < size; i++) {
	                Screen screen = screensV.elementAt(i);

	                if (idMain == screen.getScreenId()) {
	                	main = screen;
	                }
	            }
	        }

	    return main;
	  }

	/**
	 * Gets screen by id from message info
	 * 
	 * @param msg
	 * 		{@link Message} with all xml information.
	 * @param id
	 * 		Screen id.
	 * @return {@link Screen}	
	 *      Expected message screen.
	 */
	public static Screen getMessageScreenByID(Message msg, int id) {

	    Screen screenReturn = null;

		Vector<Screen> screensV = msg.getScreens();

	        if (screensV != null && screensV.size() != 0) {
	            int size = screensV.size();
	            for (int i = 0; i < size; i++) {
	                Screen screen = screensV.elementAt(i);

	                // No early exit, so a duplicate id returns the last matching screen.
	                if (id == screen.getScreenId()) {
	                	screenReturn = screen;
	                }
	            }
	        }


	    return screenReturn;
	  }	  
	
	
	/**
	 * Return rgb color in format 0xRRGGBB
	 * 
	 * @param sColor
	 * 		String with color information: #FFFFFF
	 * @return int
	 *      Return rgb color in format 0xRRGGBB
	 */
	public static int formatColor(String sColor){
	    // The first character is skipped without being checked, and blue is everything from index
	    // 5 on. Example: "#1A2B3C" gives 26<<16 | 43<<8 | 60 = 1715004 (0x1A2B3C).
	    String r = sColor.substring(1, 3); // red
	    String g = sColor.substring(3, 5); // green
	    String b = sColor.substring(5); // blue
	    int rInt = Integer.parseInt(r, 16);
	    int gInt = Integer.parseInt(g, 16);
	    int bInt = Integer.parseInt(b, 16);
	    return RGBToInt(rInt, gInt, bInt);
	}
	
	
	/**
	 * Return rgb color in format 0xRRGGBB
	 * 
	 * @param r
	 * 		RR component of color
	 * @param g
	 * 		GG component of color
	 * @param b
	 * 		BB component of color
	 * 
	 * @return int
	 *      Return rgb color in format 0xRRGGBB
	 */
	private static int RGBToInt(int r, int g, int b) {
	    int color = 0;
	    color |= b;        // blue = the 8 right-most bits.
	    color |= g << 8;   // green = the 8 middle bits.
	    color |= r << 16;  // red = the 8 left-most bits.
	    color |= 0 << 24;  // The alpha bits are set to 0, transparent.
	    return color;
	}		
	
	/**
	 * Gets difference between the date server and device
	 * 
	 * @param dateProxyStr
	 * 		Date response by proxy in format "yyyy-MM-dd HH:mm:ss"
	 * 
	 * @return long
	 *      Get difference, in mills.
	 */
	public static long getOffsetDeviceProxy(String dateProxyStr) {
		long difference = 0;
		LogManager logger = LogManager.getInstance();

		try {
			long device = System.currentTimeMillis();
			long proxy = parserDate(dateProxyStr).getTime();
			// Positive when the server clock is ahead of the device. Example: server 5000 ms ahead
			// gives 5000.
			difference = proxy -device;
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Utils", "getOffsetDeviceProxy", "Error Get Offset Device:" + ex.getMessage());
		}	
		
		logger.log(Level.INFO, "Utils", "getOffsetDeviceProxy", "diff: " + difference);
		return difference;
	}
	
	/*
	 * parser long date to string format: yyyy-MM-dd HH:mm:ss
	 * 
	 * @param dateLong
	 * 		Long value with date format.
	 * 
	 * @return String
	 * 		String with date.
	 */
	public  static String parseLongDate(long dateLong) {
		Date d = new Date(dateLong);
		// Uses the device time zone, while parserDate reads its input as GMT.
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		// Calendar months are 0-based.
		month++;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int mins = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);
		
		
		String updateDate = String.valueOf(year) + "-" + twoNumbers(String.valueOf(month))
		+ "-" + twoNumbers(String.valueOf(day)) + " " + twoNumbers(String.valueOf(hour)) + ":" +
		twoNumbers(String.valueOf(mins)) + ":" + twoNumbers(String.valueOf(seconds));		
		
		return updateDate;
	}
	/*
	 * format number to 00
	 * 
	 * @param string
	 * 		String to format.
	 * 
	 * @return String
	 * 		String to format.
	 */
	private static String twoNumbers(String string) {
		// Only single-digit values get padded: "7" becomes "07", while "12" stays as it is.
		if (string.length() == 1) {
			return "0" + string;
		}
		return string;
	}

	
	/**
	 * Get message identifier from mr.
	 * 
	 * @param mrName
	 * 			mrName to extract id message.
	 * @return String
	 * 			Message identifier
	 */
	public static String getMessageIdFromMR(String mrName) {
		LogManager logger = LogManager.getInstance();
		String messId = "";
		
		try {
			// The id is the text between the first and second '_': "a_123_b" gives "123". A name
			// with no '_' throws in aux[1], and the catch returns "".
			String[] aux = mrName.split("_");
			if (aux.length > 0)
				messId = aux[1];
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Utils" , "getMessageIdFromMR","Error getting identifier mess.");
		}
		logger.log(Level.INFO, "Utils" , "getMessageIdFromMR","get mess id from mr " + mrName + " id " + messId);
		return messId;
	}
	
	/**
	 * Total size of the system partition
	 * @return int
	 * 			Total size in kb
	 */
	public static int totalMemory(){
		StatFs statFs = new StatFs(Environment
			     .getRootDirectory().getAbsolutePath());
		// The block count is widened to long before multiplying so the product cannot overflow
		// int. Example: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which is above the
		// int maximum; divided by 1024 that is 4,000,000 kb.
		int Total = (int) (((long) statFs.getBlockCount() * statFs.getBlockSize()) / 1024);
		return Total;
	}
	
	/**
	 * Free space of the system partition
	 * @return int
	 * 			Free size in kb
	 * 
	 */
	public static int freeMemory(){
		StatFs statFs = new StatFs(Environment
			     .getRootDirectory().getAbsolutePath());
		// Available blocks are the ones usable by apps, which can be fewer than the free blocks.
		int Free = (int) (((long) statFs.getAvailableBlocks() * statFs.getBlockSize()) / 1024);
		return Free;
	}
	
	/**
	 * Used space of the system partition
	 * @return int
	 * 			Used size in kb
	 */
	public static int busyMemory(){
		StatFs statFs = new StatFs(Environment
			     .getRootDirectory().getAbsolutePath());
		
		int Total = (int) (((long) statFs.getBlockCount() * statFs.getBlockSize()) / 1024);
		int Free = (int) (((long) statFs.getAvailableBlocks() * statFs.getBlockSize()) / 1024);
			
		// Used space is total minus available, so blocks that apps cannot use are counted as used.
		int Busy = Total - Free;
		return Busy;
	}	
	
	
	/**
	 *Change alpha of a view.
	 */
	public static void changeAlpha(View v, float alpha) {
		// The start and end values are equal, so the view just jumps to this alpha. setFillAfter
		// keeps it there after the animation ends.
		AlphaAnimation anim = new AlphaAnimation(alpha, alpha);

		anim.setFillAfter(true); 
		
        v.startAnimation(anim);
	}	
	
	/**
	 * Get Current Language 
	 * @param c
	 * 		Context to get the current locale.
	 * 
	 * @return String
	 * 		Language: ES or EN.
	 */
	public static String getCurrentLanguage(Context c) {
		// Decided by the locale's country code, not its language. The four listed countries give
		// "ES" and everything else gives "EN".
		if (c.getResources().getConfiguration().locale.getCountry().equals("ES")||
		    c.getResources().getConfiguration().locale.getCountry().equals("CA")||
		    c.getResources().getConfiguration().locale.getCountry().equals("EU")||
		    c.getResources().getConfiguration().locale.getCountry().equals("GL"))
			return "ES";
		return "EN";
	}
	
	/** 
	 * Check if sPhone is valid depending on the country.
	 * Test phone valids are:
	 * 0: United Kingdom
	 * 7xx
	 * 07xx
	 * +4407xx
	 * 004407xx
	 * 
	 * 1: Spain
	 * 6xx
	 * 7xx
	 * +346
	 * 00346
	 * +347
	 * 00347
	 * 
	 * @param sPhone
	 * 		Phone to check
	 * 		
	 * @param country
	 * 		0: United Kingdom
	 * 		1: Spain
	 * 
	 * @return boolean
	 * 		sPhone is valid.
	 */
	public static boolean isPhoneValid(String sPhone, int country) {

		// Only the prefix and the length are checked. Digits are not checked, so letters after a
		// valid prefix still pass.
		if ((sPhone == null) || (sPhone.length() == 0))
			return false;
		else {
			if(country == 0) {	// United Kingdom phone management
				if ((sPhone.length() < 10) || (sPhone.length() > 14))
					return false;
				// "07..." does not start with "7", so the order of these checks does not change
				// the result.
				if (sPhone.startsWith("7")) {
					if (sPhone.length() == 10)
						return true;
					else // Not match length
						return false;
				}
	
				if (sPhone.startsWith("07")) {
					if (sPhone.length() == 11)
						return true;
					else // Not match length
						return false;
				}
	
				if (sPhone.startsWith("+44")) {
					if (sPhone.length() == 13)
						return true;
					else // Not match length
						return false;
	
				}
	
				if (sPhone.startsWith("0044")) {
					if (sPhone.length() == 14)
						return true;
					else // Not match length
						return false;
	
				} else
					// Not a known prefix
					return false;
			}
			else if(country == 1) {	// Spain phone management
				// Spanish local numbers are 9 characters starting with 6 or 7. The prefixed forms
				// "+34" and "0034" add 3 and 4 characters.
				if ((sPhone.length() < 9) || (sPhone.length() > 13))
					return false;
				
				if (sPhone.startsWith("6") || sPhone.startsWith("7")) {
					if (sPhone.length() == 9)
						return true;
					else // Not match length
						return false;
				}
	
				if (sPhone.startsWith("+34")) {
					if (sPhone.length() == 12)
						return true;
					else // Not match length
						return false;
				}
	
				if (sPhone.startsWith("0034")) {
					if (sPhone.length() == 13)
						return true;
					else // Not match length
						return false;
				}
				else
					// Not a known prefix
					return false;
			}
		}
		// Reached only for a country other than 0 or 1.
		return false;		
	}
	
	/** 
	 * Check if sPhone is valid depending on the country.
	 * Test phone valids are:
	 * 0: United Kingdom
	 * 7xx
	 * 07xx
	 * +4407xx
	 * 004407xx
	 * 
	 * 1: Spain
	 * 6xx
	 * 7xx
	 * +346
	 * 00346
	 * +347
	 * 00347
	 * 
	 * @param sPhone
	 * 		Phone that must be formatted.
	 * 		
	 * @param country
	 * 		0: United Kingdom
	 * 		1: Spain
	 * 
	 * @return String
	 * 		sPhone with a correct format.
	 */
	public static String getPhoneValid(String sPhone, int country) {

		// Null means invalid: empty input, unknown country, unknown prefix or a wrong length all
		// return null.
		if (sPhone == null) {
			sPhone = null;
		} else if (sPhone.length() == 0) {
			sPhone = null;
		} else {
			// United Kingdom phone management
			if (country == 0) {	
				if ((sPhone.length() < 10) || (sPhone.length() > 14))
					sPhone = null;
				else if (sPhone.startsWith("7")) {
					if (sPhone.length() != 10) {
						sPhone = null;
					} else {
						// UK numbers are returned in 11-character "07..." form. Example:
						// "+447123456789" becomes "07123456789".
						sPhone = "0" + sPhone;
					}
				} else if (sPhone.startsWith("07")) {
					if (sPhone.length() != 11) {
						sPhone = null;
					}
				} else if (sPhone.startsWith("+44")) {
					if (sPhone.length() != 13) {
						sPhone = null;
					} else {
						sPhone = "0" + sPhone.substring(3);
					}
				} else if (sPhone.startsWith("0044")) {
					if (sPhone.length() != 14) {
						sPhone = null;
					} else {
						sPhone = "0" + sPhone.substring(4);
					}

				} else
					// Not a known prefix
					sPhone = null;
				

			}
			// Spain phone management
			else if (country == 1) {
				if ((sPhone.length() < 9) || (sPhone.length() > 13))
					sPhone = null;
				else if (sPhone.startsWith("6") || sPhone.startsWith("7")) {
					if (sPhone.length() != 9)
						sPhone = null;
				} else if (sPhone.startsWith("+34")) {
					if (sPhone.length() != 12)
						sPhone = null;
					else
						sPhone = sPhone.substring(3);
				} else if (sPhone.startsWith("0034")) {
					if (sPhone.length() != 13)
						sPhone = null;
					else
						sPhone = sPhone.substring(4);
				} else
					// Not a known prefix
					sPhone = null;

			} else {
				sPhone = null;
			}
		}
		return sPhone;
	}
	

	
	/*
	 * Check the password structure is valid.
	 * 
	 * 
	 * @param sPassword
	 * 		Password to check
	 * 		
	 * @return boolean
	 * 		true if is valid.
	 */
	public static boolean isPasswordValid(String sPassword) {
		// The only rule is a minimum length of 4 characters; the content is not checked.
		if ((sPassword == null) || (sPassword.length() == 0))
			return false;

		if (sPassword.length() < 4)
			return false;

		return true;
	}
	
	/**
	 * Get the device identifier as the MD5 hex string of the Android ID,
	 * or of an id built from the Build fields when the Android ID is
	 * missing or unusable.
	 * 
	 * @param context
	 * 		Context to get the content resolver.
	 * 
	 * @return String
	 * 		Device identifier in md5 hex format.
	 * 
	 * @see MessageDigest
	 */
	public static String getAndroidId(Context context) {
		String sAndroidID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// A null ID, this one listed value, or an ID shorter than 15 characters is replaced by a
		// built id.
		if ((sAndroidID == null) || (sAndroidID.equals("9774d56d682e549c"))
				|| (sAndroidID.length() < 15)) {
			// The built id is "35" followed by 13 digits, each one a Build field's length mod 10.
			// Example: a BRAND of length 12 adds the digit 2.
			sAndroidID = "35" + Build.BOARD.length() % 10 + 
					Build.BRAND.length() % 10 + 
					Build.CPU_ABI.length() % 10 + 
					Build.DEVICE.length() % 10  + 
					Build.DISPLAY.length() % 10 + 
					Build.HOST.length() % 10    +
					Build.ID.length() % 10      + 
					Build.MANUFACTURER.length() % 10 + 
					Build.MODEL.length() % 10 + 
					Build.PRODUCT.length() % 10      + 
					Build.TAGS.length() % 10    + 
					Build.TYPE.length() % 10    +
					Build.USER.length() % 10;
		}
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(sAndroidID.getBytes(), 0, sAndroidID.length());
		// get md5 bytes
		byte md5Data[] = m.digest();
		// create a hex string
		String sUniqueID = new String();
		// Each byte is masked to 0..255 and zero-padded, so the result is always 32 hex
		// characters.
		for (int i = 0; i < md5Data.length; i++) {
			int b = (int) (0xFF & md5Data[i]);
			// if it is a single digit, make sure it have 0 in front (proper
			// padding)
			if (b <= 0xF)
				sUniqueID += "0";
			// add number to string
			sUniqueID += Integer.toHexString(b);
		}
		return sUniqueID;
	}
	
	/**
	 * Get current currency depending user payment country.
	 * 
	 * @param user
	 * 			User with payments information. 
	 * @param context
	 * 			context to get string from resources
	 * @return String
	 * 			Currency.
	 * 
	 */
	public static String getCurrency(User user, Context context) {
		// Country 1 gets euros, and any other value falls back to pounds.
		String currency = "";
		// country 1: Spain
		if (user.getCountry() == 1)
			currency = context.getResources().getString(R.string.currency_euro);
		else
			currency = context.getResources().getString(R.string.currency_pound);
		return currency;
	}
	
	/**
	 * Generates a summary log when the app starts
	 * 
	 * @param act
	 * 			Activity that requires context to get information from device.
	 */
	public static void generateSummaryLogs(Activity act){
		LogManager logger = LogManager.getInstance();
		int i;
		
		logger.log(Level.INFO, "Utils", "startupLog", "qustodian start! version=2.2.6 debugVersion=2.2.6 (RC 3)");
		
		logger.log(Level.INFO, "Utils", "startupLog", "system: brand<" + Build.BRAND + 
				             "> model<" + Build.MODEL +
				             "> apiLevel=" + Build.VERSION.SDK_INT);
		
		logger.log(Level.INFO, "Utils", "startupLog", "locale=" + act.getResources().getConfiguration().locale.getDisplayName());
		
		Display d = act.getWindowManager().getDefaultDisplay();
		int scrType=act.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
         DisplayMetrics metrics = new DisplayMetrics();
	     act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		logger.log(Level.INFO, "Utils", "startupLog", "screen: res=" + d.getWidth() + "x" + d.getHeight() + " type=" + scrType + " density=" + metrics.densityDpi);
		
		DBHelper dbHelper = new DBHelper(act.getApplicationContext());
		
		// The indexes assume selectUser's column order. authHash and activateCode are written as
		// "***" when set and as "null" otherwise.
		List<Object[]> user = dbHelper.selectUser();
		if(user.size() > 0){
			Object[] userData = user.get(0);
			// secrets are not written to the log
			logger.log(Level.INFO, "Utils", "startupLog", "userData: userId<" + userData[0] + "> phoneNumber<" + userData[1] +
					 "> country<" + userData[3] + "> loginStatus<" + userData[4] + "> authHash<" + (userData[5] != null ? "***" : null) +
					 "> yoadAmount<" + userData[6] + "> birthdate<" + userData[7] + "> city<" + userData[8] +
					 "> address<" + userData[9] + "> postcode<" + userData[10] + "> countryCode<" + userData[11] +
					 "> gender<" + userData[12] + "> lastname<" + userData[13] + "> firstname<" + userData[14] +
					 "> activateCode<" + (userData[15] != null ? "***" : null) + "> activateLink<" + userData[16] + "> inviteMessage<" + userData[17] +
					 "> inviteUrl<" + userData[18] + "> inviteEmailMessage<" + userData[19] + "> inviteEmailUrl<" + userData[20] +
					 "> inviteTwMessage<" + userData[21] + "> inviteTwUrl<" + userData[22] + ">");
		}else
			logger.log(Level.INFO, "Utils", "startupLog", "no userData");
		
		List<Object[]> msgs = dbHelper.selectAllMessages();
		for(i = 0; i < msgs.size(); i++){
			Object[] currentMsg = msgs.get(i);
			logger.log(Level.INFO, "Utils", "startupLog", "message(" + i + "): idMessage<" + currentMsg[0] + 
					                   "> campaignId<" + currentMsg[1] + "> productCategory<" + currentMsg[2] + 
					                   "> advertiserId<" + currentMsg[3] + "> expirationDate<" + currentMsg[4] + "> displayTime<" + currentMsg[5] + "> updateDate<" + currentMsg[6] + 
					                   "> new<" + currentMsg[7] + "> hidden<" + currentMsg[8] + "> read<" + currentMsg[9] + "> deleted<" + currentMsg[10] + ">");
			logger.log(Level.INFO, "Utils", "startupLog", "message(" + i + "): mainScreen<" + currentMsg[11] + 
	                   "> messageDesc<" + currentMsg[12] + ">");
		}
		
		List<Object[]> transactions = dbHelper.selectTransactions();
		for(i = 0; i < transactions.size(); i++){
			Object[] currentTrans = transactions.get(i);
			logger.log(Level.INFO, "Utils", "startupLog", "transaction(" + i + "): idTransaction<" + currentTrans[0] + 
                    "> type<" + currentTrans[1] + "> date<" + currentTrans[2] + 
                    "> screenId<" + currentTrans[3] + "> messageId<" + currentTrans[4] + "> msisdn<" + currentTrans[5] + "> status<" + currentTrans[6] + 
                    "> videoRep<" + currentTrans[7] + "> messIdParam<" + currentTrans[8] + ">");
		}
		
		List<MultimediaResource> mrs = dbHelper.selectMultimediaResources();
		for(i = 0; i < mrs.size(); i++){
			MultimediaResource mr = mrs.get(i);
			logger.log(Level.INFO, "Utils", "startupLog", "mr(" + i + "): name<" + mr.getName() +
					"> url<" + mr.getUrl() +
					"> type<" + mr.getType() +
					"> typeImage<" + mr.getTypeImage() +
					 "> filename<" + mr.getFilename() + ">");
		}
		
		// Closed only after all three tables are read. Nothing in this method uses dbHelper after
		// this point.
		dbHelper.closeDB();
		
		logger.log(Level.INFO, "Utils", "startupLog", "totalMem<" + totalMemory() + "kb> freeMem<" + 
						   freeMemory() + "kb> usedMem<" + busyMemory() + "kb>");
		
		File[] files = FileUtils.getInstance(act.getApplicationContext()).fileList();
		int total = 0;
		for(i = 0; i < files.length; i++){
			try{
				// The size logged is available() on a freshly opened stream. A file that fails to
				// open is logged and left out of the total.
				InputStream f = new FileInputStream(files[i]);
				logger.log(Level.INFO, "Utils", "startupLog", "file(" + i + "): name<" + files[i] + "> size<"+ f.available() + ">");
				total += f.available();
				f.close();
			}catch(Exception e){
				logger.log(Level.SEVERE, "Utils", "startupLog", "exception opening file: " + files[i] + ": " + e.getMessage());
			}
		}
		// Integer division, so anything below 1 kb is truncated.
		logger.log(Level.INFO, "Utils", "startupLog", "total size <" + (total / 1024) + "kb>");
	}
	
	public static Bitmap drawableToBitmap (Drawable drawable) {
		Bitmap bitmap;

		// A BitmapDrawable gives back the bitmap it holds; no new one is drawn.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		} else {
			// Needs a positive intrinsic width and height. Drawables that report -1 make
			// createBitmap throw.
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The bounds must be set before draw, because the drawable only paints inside them.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

}
