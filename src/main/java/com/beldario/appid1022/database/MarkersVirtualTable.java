/*
 * Keeps an fts4 full-text copy of markers rows in the same file, opened through DbContext.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {

	public MarkersVirtualTable(Context ctx, String dbName) {
		super(new DbContext(ctx), dbName);
	}

	public void insertDataToVirtualTable(){
		// Appends the name, position and server_id of every markers row. Each call adds another
		// full copy.
		db.execSQL("INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers");
	}

	@Override
	public String getCreateTable() {
		// IF NOT EXISTS lets createTable run again without error.
		return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, tokenize=unicode61)";
	}

	@Override
	public String getTableName() {
		return "markers_virtual";
	}


}
