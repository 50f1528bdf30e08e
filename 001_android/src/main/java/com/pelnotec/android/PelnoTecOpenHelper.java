package com.pelnotec.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite schema holding cached request responses and the list of objects waiting to be saved
 * later.
 */
class PelnoTecOpenHelper extends SQLiteOpenHelper {
    static final String TABLE_REQUESTS = "requests";
    static final String COLUMN_PARAMS = "url_params";
    static final String COLUMN_RESPONSE = "response";
    static final String DATABASE_NAME = "requests.db";
    static final int DATABASE_VERSION = 1;
    /**
     * The request parameter text is the primary key, so each distinct parameter string keeps one
     * cached response.
     */
    static final String DATABASE_CREATE = "create table requests(" +
            COLUMN_PARAMS + " text primary key not null, " +
            COLUMN_RESPONSE + " text not null);";

    static final String TABLE_SAVE_LATER = "pending_saves";
    static final String COLUMN_ID = "id";
    static final String COLUMN_TABLE_NAME = "table_name";
    static final String COLUMN_OBJECT_ID = "object_id";
    /**
     * ON CONFLICT IGNORE on object_id makes queueing the same object twice a silent no-op, leaving
     * one pending row per object.
     */
    static final String CREATE_SAVE_LATER_TABLE = "CREATE TABLE " + TABLE_SAVE_LATER +
            "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_TABLE_NAME + " TEXT, " +
            COLUMN_OBJECT_ID + " TEXT UNIQUE ON CONFLICT IGNORE);";

    public PelnoTecOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(CREATE_SAVE_LATER_TABLE);
    }

    /**
     * Empty: raising DATABASE_VERSION would apply no schema changes to existing databases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
