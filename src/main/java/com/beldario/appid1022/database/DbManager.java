/*
 * Wraps SQLiteOpenHelper around one database file and one table, which each subclass names through
 * getTableName and getCreateTable. Every constructor opens a writable handle at once, so onCreate
 * and onUpgrade run during construction. The insert, update, delete, select and transaction
 * helpers then act on getTableName() through the shared db handle. onCreate and onUpgrade only act
 * when the file is user_db.sqlite. Several subclasses share that file at version 5, and SQLite
 * stores one version per file, so only the first helper to open a new or older file runs its
 * creation or upgrade; the others must create their table through createTable or
 * createTableIfNotExists.
 */
package com.beldario.appid1022.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.Settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper{
	
	/**
	 * Shared handle for every query method. It is null after closeDatabase until initDatabase
	 * reopens it. delete, update, select, selectCursor, createTableIfNotExists and getVersion use
	 * it without a null check.
	 */
	SQLiteDatabase db = null;
	String dbName = "";
	String LOG_TAG = "DbManager";
	/**
	 * Version used by the DbContext constructors; the user_db.sqlite subclasses pass 5 instead.
	 */
	static final int MY_DB_VER = 1;
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock readLock = rwl.readLock();
	private final Lock writeLock = rwl.writeLock();
    /**
     * Kept for copyDatabaseFromAsset, which needs the database directory and the app assets.
     */
    private Context context;
	
	public DbManager(Context context, String dbName, int version) {
		super(context, dbName, null, version);
		this.dbName = dbName;
		Log.d(LOG_TAG, "constructor called");
		this.context=context;
		// Opening here means this subclass's onCreate or onUpgrade runs before the constructor
		// returns.
		db = getWritableDatabase();
	}
	
	public DbManager(DbContext context, String dbName, int version) {
		super(context, dbName, null, version);
		this.dbName = dbName;
		Log.d(LOG_TAG, "constructor called");
		this.context=context;
		db = getWritableDatabase();
	}
	
	/**
	 * Every subclass using this constructor opens its named file at version 1.
	 */
	public DbManager(final DbContext context, String dbName) {
		this(context, dbName, MY_DB_VER);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only user_db.sqlite gets a table here; for any other file name onCreate creates nothing.
		if(dbName.equals("user_db.sqlite")){
			db.execSQL(getCreateTable());
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVer + ", new version = " + newVer);
		if(dbName.equals("user_db.sqlite")){
			// Only an upgrade starting at version 4 adds app_id to markers. For example, a file at
			// 4 opened with version 5 gets the column, but one at 3 does not. Subclasses that
			// override onUpgrade skip this step.
			if(oldVer == 4){
				Log.d(LOG_TAG, "Alter table call");
				db.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
			}
		}
	}

	
	public abstract String getCreateTable();
	public abstract String getTableName();
	/**
	 * Only builds the statement; the caller must run it.
	 */
	public String getDropTable(){
		return "DROP TABLE IF EXISTS " + getTableName();
	}


	
	/**
	 * Reopens the file after closeDatabase and does nothing while a handle is held.
	 */
	public void initDatabase(){
		if(db==null)
			db = getWritableDatabase();
	}
	
	public void closeDatabase(){
		if(db!=null){
				Log.d(LOG_TAG, "Закрыли DB");
				db.close();
				// Clearing db lets initDatabase reopen the file. It also makes createTable and the
				// table checks return false and the transaction helpers do nothing.
				db=null;
		}
	}
	
	/**
	 * Returns the new row id. It returns -1 when SQLite rejects the row or when an exception is
	 * caught and logged. The finally block releases the lock on every path, including the early
	 * return.
	 */
	public long insert(ContentValues values, String nullColumnHack ){
		readLock.lock();
		try {
			return db.insert(getTableName(), nullColumnHack, values);
		}catch(SQLiteException e1){
			Log.d(LOG_TAG, "SQLiteException= "+e1);
		} catch (Exception e) {
			Log.d(LOG_TAG, "1 Exception= "+e);
		}
		finally {
			readLock.unlock();
		}
		return -1;
	}
	
	public long insert(ContentValues values){
		return insert(values, null);
	}
	
	public boolean createTable(){
		if(db==null){
			Log.d(LOG_TAG, "DB IS NULL!!!!");
			return false;
		}
		db.execSQL(getCreateTable());
		return true;
	}
	
	/**
	 * Returns true only if sqlite_master already lists the table. If the table is missing,
	 * onCreate is called, which creates it only for user_db.sqlite, and false is returned even
	 * then.
	 */
	public boolean isTableExists(){
		if(db ==null)
			return false;
		Cursor tables = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+ getTableName() + "'", null);
		if (tables!=null){
			if(tables.getCount()>0){
				tables.close();
				return true;
			}
			tables.close();
		}
		onCreate(db);
		return false;
	}
	
	private boolean isTableExistsWithoutCreating(SQLiteDatabase varDb){
		if(varDb ==null)
			return false;
		Cursor tables = varDb.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+ getTableName() + "'", null);
		if (tables!=null){
			if(tables.getCount()>0){
				tables.close();
				return true;
			}
			tables.close();
		}
		return false;
	}
	
	/**
	 * Runs the same check as isTableExists but never creates anything.
	 */
	public boolean isTableExistsWithoutCreating(){
		return isTableExistsWithoutCreating(db);
	}
	
	public void createTableIfNotExists(){
		// Unlike isTableExists, this needs db open. A missing table is created only through
		// onCreate, so for files other than user_db.sqlite it stays missing.
		Cursor tables = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+ getTableName() + "'", null);
		if (tables!=null){
			if(tables.getCount()>0){
				tables.close();
				return;
			}
			tables.close();
		}
		onCreate(db);
	}
	
	/**
	 * With a null where clause every row is removed; the result is the number of rows deleted.
	 */
	public int delete(){
		return delete(null, null);
	}
	
	public int delete( String whereClause, String[] whereArgs ){
		return db.delete(getTableName(), whereClause, whereArgs);
	}
	
	/**
	 * Any exception is logged and not rethrown, and the count of changed rows is not returned.
	 */
	public void update(ContentValues args, String whereClause, String[] whereArgs){
		try {
			db.update(getTableName(), args, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d(LOG_TAG, "2 Exception= "+e);
		}
	}
	
	/**
	 * Returns one map per row, keyed 0, 1, 2 and so on in cursor order, each mapping the requested
	 * column names to string values. For example, two rows read with {name, latitude} give keys 0
	 * and 1, each holding both names. columns must not be null because its length is read. On
	 * SQLiteException or IllegalArgumentException the error is logged and reported through
	 * FlurryUtil, and the rows gathered so far are returned. No matching rows gives an empty
	 * array.
	 */
	public SparseArray<HashMap<String,String>> select(String[] columns, String selection,
	          String[] selectionArgs, String groupBy, String having,
	          String orderBy, String limit){
		SparseArray<HashMap<String,String>> result = new SparseArray<HashMap<String,String>>();
		try {
			Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit);
			
			if(cursor!=null){
				if(cursor.moveToFirst()) {
					int index = 0;
					do {
						HashMap<String, String> item = new HashMap<String, String>();
						
						int item_index = 0;
						while( item_index<columns.length ) {
						    // getString gives null for SQL NULL, so a map value can be null.
						    item.put(columns[item_index], cursor.getString( cursor.getColumnIndex(columns[item_index])));
						    item_index++;
						}
						result.put(index, item);
						index++;
					} while( cursor.moveToNext());
				}
				cursor.close();
			}
		}catch (SQLiteException e) {
			Log.e(LOG_TAG, e.getMessage());
			FlurryUtil.onError(LOG_TAG, "select ("+dbName+", "+getTableName()+", "+selection, e);
		}catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "IllegalArgumentException select");
			FlurryUtil.onError(LOG_TAG, "select ("+dbName+", "+getTableName()+", "+selection, e);
		}
		return result;
		
	}
	
	public Cursor selectCursor(String[] columns){
		return selectCursor(columns, null);
	}
	
	/**
	 * Returns the open cursor itself, which the caller must close.
	 */
	public Cursor selectCursor(String[] columns, String orderBy){
		return db.query(getTableName(), columns, null, null, null, null, orderBy, null);
	}
	
	public SparseArray<HashMap<String,String>> select(String[] columns, String whereClause,
	          String[] whereArgs){
		return select(columns, whereClause, whereArgs, null, null, null, null);		
	}
	
	public SparseArray<HashMap<String,String>> select(String[] columns, String whereClause,
	          String[] whereArgs, String orderBy){
		return select(columns, whereClause, whereArgs, null, null, orderBy, null);		
	}
	
	public SparseArray<HashMap<String,String>> select(String[] columns){
		return select(columns, null, null, null, null, null, null);
	}
	
	public SparseArray<HashMap<String,String>> select(String[] columns, String orderBy){
		return select(columns, null, null, null, null, orderBy, null);
	}
	
	/**
	 * Reads the file's SQLite user_version, the number SQLiteOpenHelper compares with the
	 * constructor version on open.
	 */
	public int getVersion(){
		return db.getVersion();
	}
	
	public void setVersion(int newVersion){
		db.setVersion(newVersion);
	}
	
	/**
	 * Copies the main.sqlite asset into the database directory (the parent of user_db.sqlite's
	 * path) under the file name Settings returns. The copy replaces any file of that name and is
	 * made in 1024-byte chunks. An IOException, such as a missing directory, is only logged.
	 */
	public void copyDatabaseFromAsset(){
		try {
			final String databasePath = context.getDatabasePath("user_db.sqlite").getParent();
			String outFileName="";
			Settings set = new Settings();
			final String currentDbFileName = set.getDbFileNameIfDbNotExisting(context);
			InputStream myInput = context.getAssets().open("main.sqlite");
			
			outFileName = databasePath +'/'+ currentDbFileName;
			
			Log.d(LOG_TAG, "outputFileName= "+outFileName);
	        OutputStream myOutput = new FileOutputStream(outFileName);
	 
	        try {
	        	//transfer bytes from the inputfile to the outputfile
	        	byte[] buffer = new byte[1024];
	        	int length;
	        	// read returns -1 at end of stream, which ends the loop.
	        	while ((length = myInput.read(buffer))>0){
	        		myOutput.write(buffer, 0, length);
	        	}
	        	myOutput.flush();
	        } finally {
	        	//Close the streams, also after a read or write error
	        	myOutput.close();
	        	myInput.close();
	        }
	 
		} catch (IOException e) {
			Log.d(LOG_TAG, "IOException");
		} 
	}
	
	public boolean inTransaction(){
		if (db == null) {
			return false;
		}
		
		return db.inTransaction();
	}
	
	public void endTransaction(){
		if (db != null) {
			db.endTransaction();
		} 
	}
	
	/**
	 * Each transaction wrapper does nothing, or returns false, while db is closed. Work between
	 * beginTransaction and endTransaction is kept only if setTransactionSuccessful is called
	 * before endTransaction.
	 */
	public void beginTransaction(){
		if (db != null) {
			db.beginTransaction();
		}
	}
	
	public void setTransactionSuccessful(){
		if (db != null) {
			db.setTransactionSuccessful();
		}
	}
	    
}
