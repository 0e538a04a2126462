/*
 * Saves the server's center menu per app id as a JSON file in the app's files folder and copies
 * chosen fields into the preferences. applyMenu saves and then applies a fresh menu; loadJson
 * reads the saved one back, which a caller may pass to applyJson. The fixed string keys, two keys
 * ending in the app id, every key starting with the map-date prefix and the int keys are each
 * written with their reader's type.
 */
package com.beldario.appid1022.start;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1022.helper.LangHelper;
import com.beldario.appid1022.helper.MyPreferencesManager;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the center menu of one app id (the server's getMainMenuV2 answer) and applies it to the
 * preferences. The menu is a JSON object whose field names are the preference keys the app reads,
 * for example {"offline_map_name": "city.zip", "offline_map_url": "http://.../city.zip",
 * "offline_map_file_size_v3": "52428800", "map_border_left": "37.3", "is_show_ads": "1",
 * "style_level": 2}. Fields the app does not read are ignored.
 */
public class CenterMenuManager {

    private static final String TAG = "CenterMenuManager";

    /** Keys read as strings (loadStringPreferences / Prefs getters). */
    private static final String[] STRING_KEYS = {
            "offline_map_name",
            "offline_map_url",
            "offline_map_file_size_v3",
            "map_border_left",
            "map_border_right",
            "map_border_top",
            "map_border_bottom",
            "is_show_ads",
            "admob_number",
            "admob_number_native_offline",
            "admob_number_banner",
            "is_offline_map_paid",
            LangHelper.DEFAULT_LANG_KEY
    };

    /** Keys read as ints (Prefs.getMapStyleFromWeb). */
    private static final String[] INT_KEYS = {
            "style_level"
    };

    /** Per-map key prefix read as a string (Prefs.getMapDateFromServer). */
    private static final String MAP_DATE_SERVER_PREFIX = "map_build_date_v3_server_";

    private final Context context;
    private final MyPreferencesManager preferences;
    private final String appId;

    public CenterMenuManager(Context context, MyPreferencesManager preferences, String appId) {
        this.context = context;
        this.preferences = preferences;
        this.appId = appId;
    }

    /**
     * Stores a freshly loaded menu for this app id, then applies it.
     */
    public void applyMenu(JSONObject menu) {
        try {
            // A failed write is only logged: the preferences are still updated, but loadJson keeps
            // returning the older file or null.
            FileUtils.writeStringToFile(getMenuFile(), menu.toJSONString(), "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Can't save the menu: " + e.getMessage());
        }
        applyJson(menu);
    }

    /**
     * Returns the stored menu of this app id as a JSONObject, or null when none is stored or it
     * cannot be read.
     */
    public Object loadJson() {
        File file = getMenuFile();
        if (!file.isFile()) {
            return null;
        }
        try {
            Object json = new JSONParser().parse(FileUtils.readFileToString(file, "UTF-8"));
            // Valid JSON that is not an object, such as an array, counts as no menu.
            return json instanceof JSONObject ? json : null;
        } catch (IOException e) {
            Log.e(TAG, "Can't read the menu: " + e.getMessage());
        } catch (ParseException e) {
            Log.e(TAG, "Can't parse the menu: " + e.getMessage());
        }
        return null;
    }

    /**
     * Writes the menu's fields to the preferences, each with the type its reader uses. Absent or
     * null fields leave the stored value as it is; an int field that is not a number is skipped.
     */
    public void applyJson(JSONObject menu) {
        for (String key : STRING_KEYS) {
            saveString(menu, key);
        }
        // These keys end in the app id: appId 1022 reads "db_build_date_server_1022" and
        // "db_file_size_1022".
        saveString(menu, "db_build_date_server_" + appId);
        saveString(menu, "db_file_size_" + appId);
        // Map dates come one key per map, so every key with the prefix is copied under its own
        // name, such as "map_build_date_v3_server_city".
        for (Object key : menu.keySet()) {
            if (key instanceof String && ((String) key).startsWith(MAP_DATE_SERVER_PREFIX)) {
                saveString(menu, (String) key);
            }
        }
        for (String key : INT_KEYS) {
            Object value = menu.get(key);
            // json-simple parses JSON numbers as Long or Double; intValue truncates, so 2.7 is
            // saved as 2.
            if (value instanceof Number) {
                preferences.saveIntPreferences(key, ((Number) value).intValue());
            } else if (value != null) {
                try {
                    // A string such as " 2 " is trimmed and saved as 2; "two" is logged and
                    // skipped, keeping the old value.
                    preferences.saveIntPreferences(key, Integer.parseInt(value.toString().trim()));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Not a number: " + key + " = " + value);
                }
            }
        }
    }

    private void saveString(JSONObject menu, String key) {
        Object value = menu.get(key);
        if (value != null) {
            // Numbers and booleans are stored as their text, so 52428800 becomes "52428800".
            preferences.saveStringPreferences(key, value.toString());
        }
    }

    private File getMenuFile() {
        // One file per app id, such as center_menu_1022.json.
        return new File(context.getFilesDir(), "center_menu_" + appId + ".json");
    }
}
