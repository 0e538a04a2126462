/*
 * Binds DbManager to easy_search_history in user_db.sqlite at version 5. It creates the table when
 * this helper first creates the file.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class EasySearchHistoryTable extends DbManager{
	
	/**
	 * Lists every column of the create statement, in order, for select calls that read whole rows.
	 */
	public final String [] ALL_COLUMNS = { "_id", "name", "address", "server_id", "latitude", "longitude", "map_id" };
	
	public EasySearchHistoryTable(Context context){
		super(context, "user_db.sqlite", 5);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE easy_search_history (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL)";
	}

	@Override
	public String getTableName() {
		return "easy_search_history";
	}
}
