/*
 * Binds DbManager to the addr_search table of a named database file opened through DbContext. It
 * has no create statement.
 */
package com.beldario.appid1022.database;

import android.content.Context;

public class AddressTable extends DbManager{
	
	public AddressTable(Context context, String dbName){
		super(new DbContext(context), dbName);
	}
	
	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "addr_search";
	}


}
