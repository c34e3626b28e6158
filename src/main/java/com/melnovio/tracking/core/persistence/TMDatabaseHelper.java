/*
 * Owns the database file and its schema through one lazily created helper. onCreate and onUpgrade
 * both drop and recreate the tracking and lookup tables, so any version change discards all stored
 * events and the record of once-only actions. Each table is rebuilt inside its own transaction.
 */
package com.melnovio.tracking.core.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TMDatabaseHelper extends SQLiteOpenHelper {
        
    // *************************************
    // * Database & Table Configuration
    // *************************************
    private static final String DATABASE_NAME = "com.melnovio.db";      
    /**
     * Changing this number triggers onUpgrade, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 24;
    
    // *************************************
    // * Creation 
    // *************************************
    private static TMDatabaseHelper dh;     
    
    /**
     * Synchronized so that concurrent first calls create only one helper; QueryHandler also locks
     * on the instance returned here.
     */
    public static synchronized TMDatabaseHelper singleton (Context context) {        
        if (dh == null) {           
            dh = new TMDatabaseHelper(context.getApplicationContext());         
        }       
        return dh;      
    } 
    
    private TMDatabaseHelper(Context context) {
        super (context, DATABASE_NAME, null, DATABASE_VERSION);     
    }  
    
    // TABLE FOR RETRIEVAL
    @Override 
    public void onCreate (SQLiteDatabase database) {
        createTrackingEventsTable (database);
        createTrackingEventsLookupTable (database);
    }       
    
    /**
     * Runs the same drop-and-create steps as onCreate instead of migrating, so existing rows are
     * lost.
     */
    @Override
    public void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion) {
        // DROP & CREATE at each update
        createTrackingEventsTable (database);
        createTrackingEventsLookupTable (database);
    }   
    
    private void createTrackingEventsTable (SQLiteDatabase database) {
        database.beginTransaction();
        try {       
            // Dropping first lets the same method serve both a new database file and an upgrade.
            database.execSQL(new StringBuilder(String.valueOf("DROP TABLE IF EXISTS ".concat(TMTrackingEventsTableConfig.TABLE_NAME))).append(";").toString());     
            // Builds tracking(_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp NUMERIC, event
            // NUMERIC, action TEXT, value NUMERIC, subid TEXT).
            String sql = "CREATE TABLE ".concat(TMTrackingEventsTableConfig.TABLE_NAME).concat(" ").concat("(").concat(TMTrackingEventsTableConfig._ID)
                         .concat(" INTEGER PRIMARY KEY AUTOINCREMENT, ").concat(TMTrackingEventsTableConfig.TRACKING_TIMESTAMP).concat(" NUMERIC, ")
                         .concat(TMTrackingEventsTableConfig.TRACKING_EVENT).concat(" NUMERIC, ").concat(TMTrackingEventsTableConfig.TRACKING_ACTION).concat(" TEXT, ")
                         .concat(TMTrackingEventsTableConfig.TRACKING_VALUE).concat(" NUMERIC, ").concat(TMTrackingEventsTableConfig.TRACKING_SUBID).concat(" TEXT);");
                                                                                                                   
            database.execSQL(sql);      
            database.setTransactionSuccessful();       
        } finally {
            database.endTransaction();
        }
    }
    
    private void createTrackingEventsLookupTable (SQLiteDatabase database) {
        database.beginTransaction();
        try {       
            database.execSQL(new StringBuilder(String.valueOf("DROP TABLE IF EXISTS ".concat(TMTrackingEventsLookupTableConfig.TABLE_NAME))).append(";").toString());     
            // Builds lookup(action TEXT UNIQUE); the UNIQUE constraint also rejects a duplicate
            // action at the database level.
            String sql = "CREATE TABLE ".concat(TMTrackingEventsLookupTableConfig.TABLE_NAME).concat(" ").concat("(").concat(TMTrackingEventsLookupTableConfig.TRACKING_ACTION).concat(" TEXT UNIQUE);");
                                                                                                                   
            database.execSQL(sql);      
            database.setTransactionSuccessful();       
        } finally {
            database.endTransaction();
        }
    }
}
