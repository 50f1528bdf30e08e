package com.pelnotec.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite schema holding cached request responses and the list of objects waiting to be saved
 * later.
 *
 * This helper holds two tables: cached API responses keyed by their request parameters, and the
 * queue of object IDs waiting to be saved to the cloud. A second response for the same parameters
 * conflicts with the primary key.
 */
class PelnoTecOpenHelper extends SQLiteOpenHelper {
    // the table for API call data
    static final String TABLE_REQUESTS = "requests";

    // table columns
    static final String COLUMN_PARAMS = "url_params";
    static final String COLUMN_RESPONSE = "response";
    
    // the db info for PelnoTec
    static final String DATABASE_NAME = "requests.db";
    static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    /**
     * The request parameter text is the primary key, so each distinct parameter string keeps one
     * cached response.
     */
    static final String DATABASE_CREATE = "create table "
        + TABLE_REQUESTS + "(" + COLUMN_PARAMS
            + " text primary key not null, " + COLUMN_RESPONSE
            + " text not null);";
    
    
    // used for storing object IDs that haven't been saved to the cloud
    /*
     * columns: 
     * - table_name (string) the name of the table this belongs to
     * - object_id (string) the "id" field of the object 
     */
    
    // the table for storing objects that need to be saved to the cloud
    static final String TABLE_SAVE_LATER = "pending_saves";

    // table columns
    static final String COLUMN_TABLE_NAME = "table_name";
    static final String COLUMN_OBJECT_ID = "object_id";
    /**
     * object_id is UNIQUE ON CONFLICT IGNORE. Queuing the same object twice leaves a single row,
     * and the second insert is dropped without an error.
     */
    static final String COLUMN_ID = "id";

    // Database creation sql statement for the above table
    /**
     * ON CONFLICT IGNORE on object_id makes queueing the same object twice a silent no-op, leaving
     * one pending row per object.
     */
    static final String CREATE_SAVE_LATER_TABLE = "CREATE TABLE IF NOT EXISTS "
        + TABLE_SAVE_LATER + "("
        + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
        + COLUMN_TABLE_NAME + " TEXT, "
        + COLUMN_OBJECT_ID + " TEXT UNIQUE ON CONFLICT IGNORE);";
    
    public PelnoTecOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * onCreate runs only when the database file does not exist yet. The requests table statement
     * has no IF NOT EXISTS, so running it on an existing database fails.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // create the table for API request data
        database.execSQL(DATABASE_CREATE);
        
        // create the table for pending saves
        database.execSQL(CREATE_SAVE_LATER_TABLE);
    }

    /**
     * Creates the table to store our pending saves
     */
    public void createPendingTable(SQLiteDatabase database) {
        // create the table for pending saves
        database.execSQL(CREATE_SAVE_LATER_TABLE);
        
    }
    
    /**
     * Empty: raising DATABASE_VERSION would apply no schema changes to existing databases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
