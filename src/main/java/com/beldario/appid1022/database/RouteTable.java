/*
 * Binds DbManager to the route table in user_db.sqlite at version 5.
 */
package com.beldario.appid1022.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RouteTable extends DbManager {

	public RouteTable(Context ctx) {
		super(ctx, "user_db.sqlite", 5);
	}

	/**
	 * Replaces the base upgrade. Any version rise adds app_id to route with default 0, and the
	 * version-4 markers change is not run from this helper.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVer + ", new version = " + newVer);

		if (newVer > oldVer) {
			db.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
		}
	}

	@Override
	public String getCreateTable() {
		return 	"CREATE TABLE route (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , type TEXT NOT NULL, app_id INTEGER NOT NULL)";
	}

	@Override
	public String getTableName() {
		return "route";
	}
}
