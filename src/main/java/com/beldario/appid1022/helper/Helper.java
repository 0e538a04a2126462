/*
 * Gathers lookups that several screens share: where the data folder is, whether a network is up,
 * which catalog language to use, whether the database fits, and whether a newer map or database
 * build exists. Each method reads the default preferences through one MyPreferencesManager built
 * from the context, so results follow the latest stored values. The two update checks share
 * getInstalledDate. It records the server's build date against an id of the installed copy the
 * first time that copy is seen, and later server dates are compared with that record.
 */
package com.beldario.appid1022.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.TypedValue;

import java.io.File;
import java.util.Locale;

/**
 * App-wide helpers: storage folder and space, network state, catalog language, update checks.
 */
public class Helper {

    /**
     * The folder name appended to the storage root; the download and unzip paths reach it only
     * through getMobotexFolder.
     */
    private static final String MOBOTEX_FOLDER = "mobotex";
    /**
     * Languages the catalog has lists for (map_name_<lang> columns); as in NewBindActivity.
     */
    private static final String[] CATALOG_LANGS = {"en", "de", "es", "fr", "it", "ja", "ko", "pt", "ru", "zh"};
    /**
     * Size in bytes of the database download, a String like offline_map_file_size_v3. Key suffix:
     * the app id.
     */
    private static final String DB_SIZE_PREFIX = "db_file_size_";

    private final Context context;
    private final MyPreferencesManager preferencesManager;

    public Helper(Context context) {
        this.context = context;
        this.preferencesManager = new MyPreferencesManager(context);
    }

    /**
     * The app's data folder, ending with "/": "<maps_storage>/mobotex/" when a storage root has
     * been chosen, otherwise "<external storage>/mobotex/". It may not exist yet.
     */
    public String getMobotexFolder() {
        String root = preferencesManager.loadStringPreferences("maps_storage");
        // An absent preference reads as "", so no null check is needed; an empty root falls back
        // to the primary external storage.
        if (root.isEmpty()) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // Adds the separator only when it is missing, so "/sdcard" and "/sdcard/" both give
        // "/sdcard/mobotex/".
        if (!root.endsWith("/")) {
            root += "/";
        }
        return root + MOBOTEX_FOLDER + "/";
    }

    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service counts as offline instead of throwing.
        if (cm == null) return false;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which also counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The catalog language: the user's choice ("user_lang_pref", "xx" or "xx_YY") or else the
     * device language, reduced to the language code; "en" when the catalog has no such language.
     */
    public String getPersistLang() {
        String lang = preferencesManager.loadStringPreferences("user_lang_pref");
        if (lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
        }
        // Keeps the part before the first "_" or "-" and lowercases it, e.g. "pt_BR" and "PT-br"
        // both give "pt".
        lang = lang.split("[_-]")[0].toLowerCase(Locale.US);
        // Linear match against the fixed list; e.g. "nl" matches nothing and falls through to
        // "en".
        for (String catalogLang : CATALOG_LANGS) {
            if (catalogLang.equals(lang)) return lang;
        }
        return "en";
    }

    public float dipToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * True when the storage the database is downloaded to has more room than the database needs.
     */
    public boolean isHaveFreeSpaceForDb(MyPreferencesManager preferences) {
        // The test is strictly greater, so equal space fails. With an unknown size (0), any
        // storage with at least one free byte passes.
        return getTotalSpaceOnStorage() > getDbSize(preferences);
    }

    /**
     * Bytes, as the center menu gives them; 0 when unknown.
     */
    public long getDbSize(MyPreferencesManager preferences) {
        // The key ends with the app id, so each app reads only its own size entry.
        String value = preferences.loadStringPreferences(DB_SIZE_PREFIX + new Settings().getAppId(context));
        try {
            // Parsed as a double so text with a fraction or exponent still works, e.g.
            // "12345678.0" gives 12345678; the cast truncates toward zero.
            return (long) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text, including an absent preference read as "", counts as an
            // unknown size.
            return 0;
        }
    }

    /**
     * Bytes available on the external storage, where the database is downloaded (Downloads).
     */
    public long getTotalSpaceOnStorage() {
        // Reads the root itself; getUsableSpace climbs to a parent if the path does not exist.
        return getUsableSpace(Environment.getExternalStorageDirectory());
    }

    /**
     * True when the server's build date of this app's offline map (map_build_date_v3_server_<appId>,
     * stored from the center menu) differs from the build of the installed map. No installed map
     * or no server date means no update.
     */
    public boolean isMapHaveUpdate() {
        String appId = new Settings().getAppId(context);
        String serverDate = Prefs.getMapDateFromServer(appId);
        // The stored name is the zip's name. Removing ".zip" gives the base name of the unpacked
        // folder and file, e.g. "city.zip" leads to "<mobotex>city-gh/city.map".
        String mapName = preferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
        File mapFile = new File(getMobotexFolder() + mapName + "-gh/" + mapName + ".map");
        // When nothing is installed the check stops here, before getInstalledDate runs, so no date
        // is recorded for a missing map.
        if (serverDate.isEmpty() || mapName.isEmpty() || !mapFile.exists()) return false;

        // The map file's modification time names the installed copy. A fresh unzip writes a new
        // file with a new time, which makes getInstalledDate take the current server date as that
        // copy's build.
        String installedDate = getInstalledDate("map_build_date_v3_installed_" + appId, serverDate, String.valueOf(mapFile.lastModified()));
        // Any difference counts, not only a later date, so a server date that moves back also
        // reports an update.
        return !installedDate.equals(serverDate);
    }

    /**
     * The server build date of the installed database, for comparison with the server's current
     * one (db_build_date_server_<appId>, stored from the center menu). "" while no database has
     * been downloaded (no sqlite_hash_<appId>) or its date is not known.
     */
    public String getInstalledDbDate() {
        String appId = new Settings().getAppId(context);
        String dbHash = preferencesManager.loadStringPreferences("sqlite_hash_" + appId);
        // An empty hash means nothing was downloaded, so no date is recorded or returned.
        if (dbHash.isEmpty()) return "";

        String serverDate = preferencesManager.loadStringPreferences("db_build_date_server_" + appId);
        // The hash serves as the copy id, so a new download with a different hash takes the server
        // date known at that moment.
        return getInstalledDate("db_build_date_installed_" + appId, serverDate, dbHash);
    }

    /**
     * The installed copy's build date, kept under dateKey with installId, which names that copy
     * (the database hash, the map file's time). A copy not seen before was fetched since the last
     * check, so it is the server's current build: serverDate is recorded for it.
     */
    private String getInstalledDate(String dateKey, String serverDate, String installId) {
        // The id is stored beside the date under the same key plus "_id", e.g.
        // "map_build_date_v3_installed_<appId>_id".
        String installIdKey = dateKey + "_id";
        // Records only when a server date is known and the id differs from the stored one. An
        // empty server date keeps the old record, and a repeated id keeps its first date. Example:
        // map time 1000 is first seen with server date "A", so "A" is stored. Later the server
        // says "B" while the time stays 1000, so "A" is returned and an update is reported.
        if (!serverDate.isEmpty() && !installId.equals(preferencesManager.loadStringPreferences(installIdKey))) {
            preferencesManager.saveStringPreferences(dateKey, serverDate);
            preferencesManager.saveStringPreferences(installIdKey, installId);
        }
        // "" when nothing has ever been recorded under dateKey.
        return preferencesManager.loadStringPreferences(dateKey);
    }

    /**
     * Free bytes for the app on the storage holding dir; dir need not exist yet.
     */
    static long getUsableSpace(File dir) {
        // Walks up to the nearest existing ancestor, e.g. a missing "/sdcard/mobotex/" gives
        // "/sdcard", so the space of the right volume is read.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        // Climbing past the root gives null, which reports no space.
        return dir == null ? 0 : dir.getUsableSpace();
    }
}
