/*
 * Holds the application's cloud-to-device message permission name as a string constant.
 */
package com.org.qustodian.activities;

/**
 * Wrapper class for Manifest.
 */
public final class Manifest {
   public static final class permission {
      public final static java.lang.String C2D_MESSAGE = "com.org.qustodian.activities.permission.C2D_MESSAGE";
   }
}
