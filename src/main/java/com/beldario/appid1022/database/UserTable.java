/*
 * Binds DbManager to markers in user_db.sqlite at version 5. It creates the table with app_id when
 * this helper first creates the file.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class UserTable extends DbManager {
	
	/**
	 * Lists the create statement's columns in order except app_id. The base onUpgrade adds app_id
	 * to markers when upgrading from version 4.
	 */
	public final static String [] allUserColumns = {"id", "icon_url", "name", "latitude", "longitude", "more_info_url", 
												    "description", "favorite", "map_name", "map_id", "recommended", 
												    "user_point", "server_id", "country", "city", "address", "gallery",
												    "gallery_author", "author", "updated", "tel_ext", "website", 
												    "email", "opening_hours", "descriptionUrl", "descriptionAuthor" };
	

	public UserTable(Context ctx) {
		super(ctx, "user_db.sqlite", 5);
	}
	
	@Override
	public String getCreateTable() {
		return 	"CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, app_id TEXT)";
	}

	@Override
	public String getTableName() {
		return "markers";
	}
}
