package com.beldario.appid1022.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Context for databases that must already exist: openOrCreateDatabase hands name straight to
 * openDatabase as a path and ignores mode, factory and error handler.
 */
public class DbContext extends ContextWrapper{
	
	  /** Tag for logging */
    private static final String TAG = "DbContext";

    /** 
     * Constructor takes and keeps a reference
     * of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DbContext(Context context) {
        super(context);
        Log.d(TAG,"Constructor called");
    }
    
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {

		 return openOrCreateDatabase(name,mode, factory);
	}	

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		Log.d(TAG, "openOrCreateDatabase");
        // Without CREATE_IF_NECESSARY a missing file throws instead of being created;
        // NO_LOCALIZED_COLLATORS skips locale collator setup.
        return SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS, null);
	}
	
	

}
