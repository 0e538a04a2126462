package com.beldario.appid1022.activities;

import android.content.ContentValues;

import com.beldario.appid1022.database.DbManager;
import com.beldario.appid1022.database.UserTable;

import java.util.Random;

public abstract class MarkerSaveActivity extends DownloadActivity {
    /**
     * Inserts one user point and returns the server_id that was stored. An empty or null id is
     * replaced by a random int, which may be negative and is not checked for duplicates. The name
     * falls back to the address, then to "". Null text fields are stored as "". The table is
     * created if needed and closed on every call.
     */
    public String saveUserPoint(String server_id, String name, String address, String latitude_str, String longitude_str) {
        DbManager db_favorites = new UserTable(this);
        db_favorites.createTableIfNotExists();
        ContentValues values_favorite = new ContentValues();
        if (server_id == null || server_id.equals("")) {
            server_id = String.valueOf(new Random().nextInt());
            values_favorite.put("server_id", server_id);
        } else {
            values_favorite.put("server_id", server_id);
        }
        if (name == null || name.equals("")) {
            if (address != null) {
                values_favorite.put("name", address);
            } else {
                values_favorite.put("name", "");
            }
        } else {
            values_favorite.put("name", name);
        }
        values_favorite.put("country", "");
        values_favorite.put("city", "");
        if (address != null) {
            values_favorite.put("address", address);
        } else {
            values_favorite.put("address", "");
        }
        values_favorite.put("icon_url", "");
        if (latitude_str != null) {
            values_favorite.put("latitude", latitude_str);
        } else {
            values_favorite.put("latitude", "");
        }
        if (longitude_str != null) {
            values_favorite.put("longitude", longitude_str);
        } else {
            values_favorite.put("longitude", "");
        }
        values_favorite.put("more_info_url", "");
        values_favorite.put("favorite", 0);
        values_favorite.put("user_point", 1);
        values_favorite.put("description", "");
        db_favorites.insert(values_favorite);
        db_favorites.closeDatabase();
        return server_id;
    }
}
