/*
 * Locates expansion files by kind and numeric version in the OBB folder, checks the places
 * database's version, and unpacks the map archive into the mobotex folder. getAPKExpansionFiles is
 * the hub: the existence checks, the version check, copyMap and getObbDBPath all go through it.
 * getMapFile derives the extracted map path from the stored offline_map_name preference. Every
 * result is recomputed from the file system and preferences on each call, so the methods can be
 * called in any order.
 */
package com.beldario.appid1022.expansion;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1022.database.VersionTable;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.UnZipHelper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds the app's data in its APK expansion (OBB) folder and in the mobotex folder.
 * Expansion files are named "<kind>.<version>.<package>.obb": the "main" file is the offline map
 * archive (a zip laid out like the downloaded map zip, "<name>-gh/<name>.map" ...), and the
 * "patch" file is the places database (a SQLite file; CopyDatabaseService copies a downloaded
 * main.sqlite there). Subclasses show the progress text of copyMap in updateZipStatus, which may
 * be called from any thread.
 */
public abstract class ApkExpansionLoader {

    private static final String TAG = "ApkExpansionLoader";

    private final Context context;
    private final MyPreferencesManager preferences;

    /**
     * appId is accepted for the callers' sake; the expansion files are named by package, not by
     * app id.
     */
    public ApkExpansionLoader(Context context, String appId, MyPreferencesManager preferences) {
        this.context = context;
        // A null manager is replaced with one on the same context, so getMapFile can always read
        // the map name.
        this.preferences = preferences != null ? preferences : new MyPreferencesManager(context);
    }

    public abstract void updateZipStatus(String status);

    /**
     * True when the offline map is on the device: already extracted, or inside the main
     * expansion file.
     */
    public boolean checkIsMapExists() {
        File mapFile = getMapFile();
        // An extracted map counts first; otherwise any main file counts, even before copyMap has
        // run.
        return (mapFile != null && mapFile.isFile()) || isObbMapExist();
    }

    /**
     * True when the extracted map file "<mobotex><name>-gh/<name>.map" exists and is not empty.
     */
    public boolean checkIsMapFilesValid() {
        File mapFile = getMapFile();
        // The length check rejects an empty file that checkIsMapExists would still accept.
        return mapFile != null && mapFile.isFile() && mapFile.length() > 0;
    }

    /**
     * True when the places database exists and its "version" table holds a version of at least
     * minVersion. A missing, unreadable or unversioned database gives false.
     */
    public boolean isDbExistAndVersionAtLeast(int minVersion) {
        String dbPath = getAPKExpansionFiles("patch");
        // Without a patch file there is nothing to open, so no VersionTable is built.
        if (dbPath.isEmpty()) {
            return false;
        }
        VersionTable versionTable = null;
        try {
            versionTable = new VersionTable(context, dbPath);
            SparseArray<HashMap<String, String>> rows = versionTable.select(new String[]{"version"});
            // -1 survives when there are no rows or only null versions, so any minVersion of 0 or
            // more then gives false.
            double version = -1;
            for (int i = 0; i < rows.size(); i++) {
                String value = rows.valueAt(i).get("version");
                if (value != null) {
                    // Keeps the largest value over all rows, parsed as a double, so " 5.0" is
                    // accepted; rows 2 and 5 with minVersion 4 give true.
                    version = Math.max(version, Double.parseDouble(value.trim()));
                }
            }
            Log.d(TAG, "db version: " + version);
            return version >= minVersion;
        } catch (SQLiteException e) {
            Log.e(TAG, "Can't read the db version: " + e.getMessage());
            return false;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Bad db version: " + e.getMessage());
            return false;
        } finally {
            // The finally block closes the table on the normal return and after either catch.
            if (versionTable != null) {
                versionTable.closeDatabase();
            }
        }
    }

    public boolean isObbMapExist() {
        return !getAPKExpansionFiles("main").isEmpty();
    }

    /**
     * Extracts the main expansion file into the mobotex folder, so that
     * "<mobotex><name>-gh/<name>.map" exists afterwards. Runs on the calling thread; progress and
     * errors go to updateZipStatus. On an error the map file is removed, so a half-written map is
     * never taken as present.
     */
    public void copyMap() {
        String obbPath = getAPKExpansionFiles("main");
        if (obbPath.isEmpty()) {
            updateZipStatus("Unzip error. No map archive.");
            return;
        }
        // The mkdirs result is ignored since it is also false when the folder already exists.
        File destination = new File(new Helper(context).getMobotexFolder());
        //noinspection ResultOfMethodCallIgnored
        destination.mkdirs();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(obbPath);
            // The loop only runs when there is at least one entry, so total is never zero in the
            // division.
            int total = zipFile.size();
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                UnZipHelper.unzipEntry(zipFile, entries.nextElement(), destination.getPath());
                done++;
                // Integer percent after each entry: 3 of 8 gives 300 / 8 = 37%; Locale.US keeps
                // the digits ASCII.
                updateZipStatus(String.format(Locale.US, "Unzip: %d%%", done * 100 / total));
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException: UnZipHelper could not create a folder.
            Log.e(TAG, "copyMap: " + e.getMessage());
            // Only the final map file is removed; other extracted entries stay, and
            // checkIsMapFilesValid reports false until a full copy succeeds.
            File mapFile = getMapFile();
            if (mapFile != null) {
                //noinspection ResultOfMethodCallIgnored
                mapFile.delete();
            }
            updateZipStatus("Unzip error. " + e.getMessage());
        } finally {
            if (zipFile != null) {
                try {
                    // A close failure is dropped; the result has already been reported through
                    // updateZipStatus.
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Absolute path of the expansion file of the given kind ("main" or "patch"), the highest
     * version when there are several; "" when there is none. Never null.
     */
    public String getAPKExpansionFiles(String kind) {
        // listFiles returns null for a missing or unreadable folder, which counts as no file.
        File[] files = getObbFolder().listFiles();
        if (files == null) {
            return "";
        }
        String prefix = kind + ".";
        String suffix = "." + context.getPackageName() + ".obb";
        File found = null;
        long foundVersion = -1;
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.startsWith(prefix) && name.endsWith(suffix)
                    && name.length() > prefix.length() + suffix.length()) {
                try {
                    // For "patch.7.<package>.obb" the middle "7" is parsed; a non-numeric middle
                    // lands in the catch and the file is skipped.
                    long version = Long.parseLong(name.substring(prefix.length(), name.length() - suffix.length()));
                    // Strictly greater, so of two files with the same version the first one listed
                    // is kept.
                    if (version > foundVersion) {
                        foundVersion = version;
                        found = file;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return found == null ? "" : found.getAbsolutePath();
    }

    /**
     * Where the places database belongs: the existing patch file, else
     * "patch.<versionCode>.<package>.obb" in the OBB folder. Never null. Once a file is there,
     * getAPKExpansionFiles("patch") returns this same path.
     */
    public String getObbDBPath() {
        String existing = getAPKExpansionFiles("patch");
        if (!existing.isEmpty()) {
            return existing;
        }
        // With a failed package lookup the version code is 0, giving "patch.0.<package>.obb".
        String fileName = "patch." + getVersionCode() + "." + context.getPackageName() + ".obb";
        return new File(getObbFolder(), fileName).getAbsolutePath();
    }

    /**
     * The extracted map file, or null while no map name is stored. The name is read as
     * BaseControlActivity.getOfflineMapName reads it, so both give the same path.
     */
    private File getMapFile() {
        // replace strips every ".zip", so a stored "city.zip" gives "<mobotex>city-gh/city.map";
        // an empty name means no map yet.
        String mapName = preferences.loadStringPreferences("offline_map_name").replace(".zip", "");
        if (mapName.isEmpty()) {
            return null;
        }
        // Joined without a separator, so the path relies on getMobotexFolder ending in a slash.
        return new File(new Helper(context).getMobotexFolder() + mapName + "-gh/" + mapName + ".map");
    }

    private File getObbFolder() {
        File obbDir = context.getObbDir();
        // getObbDir may return null when shared storage is unavailable; the fallback builds
        // Android/obb/<package> on external storage.
        if (obbDir == null) {
            obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        }
        return obbDir;
    }

    @SuppressWarnings("deprecation")
    private int getVersionCode() {
        try {
            // The deprecated int versionCode is read, hence the suppression; it only names a new
            // patch file.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
