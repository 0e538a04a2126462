/*
 * Binds DbManager to the map_list_first table of a named file opened through DbContext. Its create
 * statement is empty.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class MapListFirst extends DbManager {

	public MapListFirst(Context ctx, String dbName) {
		super(new DbContext(ctx), dbName);
	}

	@Override
	public String getCreateTable() {
		return "";
	}

	@Override
	public String getTableName() {
		return "map_list_first";
	}

}
