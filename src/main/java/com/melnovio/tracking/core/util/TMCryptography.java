package com.melnovio.tracking.core.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Utility class which can be used to hash strings with different algorithms
 * (MD5 and SHA1).
 */
public class TMCryptography {

  // static strings which can be used as algorithm for encrypt
  public static final String MD5_ALGORITHM = "MD5";
  public static final String SHA1_ALGORITHM = "SHA1";


  /**
   * Method that hashes the given string with the given algorithm
   *
   * @param aString The string that is to be hashed
   * @param aAlgorithm The to be used hash algorithm
   * @return The upper case hex hash, or "0" for empty input, "0" input or on errors
   */
  public static String encrypt(String aString, String aAlgorithm) {

    // "0" is the result for every case that yields no hash, so callers can pass the "0" default of
    // the device readers straight through.
    String encryptedString = "0";

    if (!TextUtils.isEmpty(aString)) {
      // Input that is already "0" is returned as is rather than hashed.
      if (!aString.equalsIgnoreCase("0")) {

        try {
          MessageDigest digest = MessageDigest.getInstance(aAlgorithm);

          if (digest != null) {

            // getBytes() uses the platform default charset, so non-ASCII input hashes its default
            // encoding.
            digest.update(aString.getBytes());
            byte messageDigest[] = digest.digest();

            int tempCount = messageDigest.length;
            StringBuffer tempBuffer = new StringBuffer();

            for (int i = 0; i < tempCount; i++) {
              byte element = messageDigest[i];
              int tempInt = element;
              String tempHexString = toTwoHexString(tempInt);
              tempBuffer.append(tempHexString);
            }
            // A fixed locale keeps the case mapping independent of the device locale.
            encryptedString = tempBuffer.toString().toUpperCase(new Locale("de"));
          }
        } catch (Exception e) {
          // do nothing, return "0"
        }
      }
    }
    return encryptedString;
  }


  /**
   * This method converts the given int parameter to a hex String with at
   * least two digits.
   *
   * @param aInteger The int value that is to convert
   * @return A String containing the hex value of the int
   */
  private static String toTwoHexString(int aInteger) {

    return String.format("%02x", aInteger);
  }
}
