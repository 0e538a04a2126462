/*
 * Binds DbManager to route_points in user_db.sqlite at version 5. Each row is a place tied to a
 * route, with its order and distance.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class RoutePointsTable extends DbManager {
	/**
	 * Names all 31 columns of the create statement in the same order, for select calls that read
	 * whole rows.
	 */
	public final static String [] allUserColumns = {"id", "icon_url", "name", "latitude", "longitude", "more_info_url",
													"description", "favorite", "map_name", "map_id", "recommended",
													"user_point", "server_id", "country", "city", "address", "gallery",
													"gallery_author", "author", "updated", "tel_ext", "website",
													"email", "opening_hours", "descriptionUrl", "descriptionAuthor",
													"ratingPlus", "ratingMinus", "route_id", "my_order", "distance" };

	public RoutePointsTable(Context ctx) {
		super(ctx, "user_db.sqlite", 5);
	}

	@Override
	public String getCreateTable() {
		// Has the place columns of UserTable's markers except app_id, plus the rating counts,
		// route_id, my_order and distance. onCreate runs this only when this helper is the first
		// to create the file.
		return 	"CREATE TABLE route_points (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ," +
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
				" updated BOOL," +
				" tel_ext TEXT," +
				" website," +
				" email," +
				" opening_hours," +
				" descriptionUrl TEXT," +
				" descriptionAuthor INTEGER," +
				" ratingPlus INTEGER," +
				"ratingMinus INTEGER," +
				" route_id INTEGER," +
				" my_order INTEGER," +
				" distance TEXT)";
	}

	@Override
	public String getTableName() {
		return "route_points";
	}
}
