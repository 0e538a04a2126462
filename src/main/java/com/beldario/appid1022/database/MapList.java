/*
 * Binds DbManager to map_list in a named file opened through DbContext. Its create statement runs
 * through onCreate only for user_db.sqlite, otherwise through createTable.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class MapList extends DbManager{

	public MapList(Context ctx, String dbName) {
		super(new DbContext(ctx), dbName);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT)";
	}

	@Override
	public String getTableName() {
		return "map_list";
	}
}
