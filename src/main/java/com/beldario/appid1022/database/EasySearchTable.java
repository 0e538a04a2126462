/*
 * Binds DbManager to easy_search in user_db.sqlite at version 5. It creates the table when this
 * helper first creates the file.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class EasySearchTable extends DbManager{
	
	/**
	 * Has the same columns as easy_search_history plus is_history, in create-statement order.
	 */
	public final String [] ALL_COLUMNS = { "_id", "name", "address", "server_id", "latitude", "longitude", "map_id", "is_history" };
	
	public EasySearchTable(Context context){
		super(context, "user_db.sqlite", 5);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE easy_search (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL, is_history BOOL NOT NULL)";
	}

	@Override
	public String getTableName() {
		return "easy_search";
	}
}
