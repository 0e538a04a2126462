/*
 * Binds DbManager to the markers table of a named file opened through DbContext at version 1, with
 * a create statement for the place columns.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class MarkersTable extends DbManager {

	/**
	 * Column set for select calls. ratingPlus and lang are not in this create statement, so these
	 * calls need a markers table that already has both columns.
	 */
	public static final String [] MAIN_COLUMNS = {"latitude", "longitude", "name", "server_id", "map_id", "ratingPlus", "lang", "icon_url"};

	public MarkersTable(Context ctx, String dbName) {
		super(new DbContext(ctx), dbName);
	}

	@Override
	public String getCreateTable() {
		return 	"CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ," +
				" icon_url ," +
				" name NOT NULL ," +
				" latitude FLOAT NOT NULL," +
				" longitude FLOAT NOT NULL," +
				" more_info_url," +
				" description," +
				"favorite BOOL," +
				" map_name TEXT," +
				" map_id INTEGER," +
				" recommended BOOL," +
				" user_point BOOL," +
				" server_id INTEGER," +
				" country ," +
				" city ," +
				" address," +
				" gallery," +
				" gallery_author TEXT," +
				" author TEXT," +
				" updated BOOL)";
	}

	@Override
	public String getTableName() {
		return "markers";
	}
}
