/*
 * Saves a user-created point as one row in the user table, filling the columns it doesn't use with
 * empty values, and returns the server id it stored.
 */
package com.beldario.appid1022.activities;

import android.content.ContentValues;

import com.beldario.appid1022.database.DbManager;
import com.beldario.appid1022.database.UserTable;

import java.util.Random;

public abstract class MarkerSaveActivity extends DownloadActivity {
    /**
     * Creates the table if needed, inserts one row and closes the database. A null or empty
     * serverId is replaced by a random int as text, which can be negative. A missing name falls
     * back to the address, then to an empty string; a null address, latitude or longitude is
     * stored as empty. The row gets user_point 1 and favorite 0.
     */
    public String saveUserPoint(String serverId, String name, String address, String latitude, String longitude) {
        DbManager userTable = new UserTable(this);
        userTable.createTableIfNotExists();
        ContentValues values = new ContentValues();
        if (serverId == null || serverId.equals("")) {
            serverId = String.valueOf(new Random().nextInt());
            values.put("server_id", serverId);
        } else {
            values.put("server_id", serverId);
        }
        if (name == null || name.equals("")) {
            if (address != null) {
                values.put("name", address);
            } else {
                values.put("name", "");
            }
        } else {
            values.put("name", name);
        }
        values.put("country", "");
        values.put("city", "");
        if (address != null) {
            values.put("address", address);
        } else {
            values.put("address", "");
        }
        values.put("icon_url", "");
        if (latitude != null) {
            values.put("latitude", latitude);
        } else {
            values.put("latitude", "");
        }
        if (longitude != null) {
            values.put("longitude", longitude);
        } else {
            values.put("longitude", "");
        }
        values.put("more_info_url", "");
        values.put("favorite", 0);
        values.put("user_point", 1);
        values.put("description", "");
        userTable.insert(values);
        userTable.closeDatabase();
        return serverId;
    }
}
