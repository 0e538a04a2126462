/*
 * Binds DbManager to the author table of a named file opened through DbContext. The create
 * statement types only the id key and leaves the other four columns untyped.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class MarkersLicense extends DbManager {

	public MarkersLicense(Context ctx, String dbName) {
		super(new DbContext(ctx), dbName);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE author (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ," +
				" authorId," +
				" author," +
				" authorUrl," +
				" license)";
	}

	@Override
	public String getTableName() {
		return "author";
	}
}
