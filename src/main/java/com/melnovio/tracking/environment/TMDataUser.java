/*
 * Returns the default locale's string form, such as "de_DE".
 */
package com.melnovio.tracking.environment;

import java.util.Locale;

public class TMDataUser {

  public static String getLocale() {
    return Locale.getDefault().toString();
  }
}
