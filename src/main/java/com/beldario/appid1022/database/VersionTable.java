/*
 * Binds DbManager to the version table of a named file opened through DbContext. It has no create
 * statement.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class VersionTable extends DbManager {

	public VersionTable(Context ctx, String dbName) {
		super(new DbContext(ctx), dbName);
	}
	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "version";
	}
}
