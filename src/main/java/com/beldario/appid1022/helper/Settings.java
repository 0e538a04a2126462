/*
 * Holds app-wide constants: server bases, tracking ids, purchase SKUs, API paths and feature
 * flags. It also builds URLs and database file names from the fixed app id. getDbFileName hands
 * off to ApkExpansionLoader for the "patch" expansion file, while getDbFileNameIfDbNotExisting
 * gives a fixed fallback name.
 */
package com.beldario.appid1022.helper;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1022.expansion.ApkExpansionLoader;

import java.util.Locale;
import java.util.regex.Pattern;

public class Settings {

	/**
	 * Returned by getAppId and appended to MAP_SKU.
	 */
	private static final String ID="1022";

	public static final String MAIN_URL="http://mt.offlinemaps.example";
	public static final String MAIN_URL2="http://api.mt.offlinemaps.example";
	public static final String ANALYTICS_FOR_GUIDE = "UA-00000000-3";
	public static final String ANALYTICS_FOR_SEPARATE_GUIDE = "UA-00000000-11";
	public static final String ANALYTICS_FOR_EASYMAP = "UA-00000000-2";
	public static final String ANALYTICS_FOR_SERVICES = "UA-00000000-4";
	public static final String ANALYTICS_FOR_REMINDERS = "UA-00000000-5";
	public static final String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "UA-00000000-10";
	public static final String ANALYTICS_FOR_SHOW_COMPANY_INFO = "UA-00000000-6";
	public static final String ANALYTICS_FOR_TOURISTS = "UA-00000000-7";
	public static final String ANALYTICS_FOR_RESIDENTS = "UA-00000000-8";

	public static final String ANALYTICS_FOR_TOURISTS_WITH_DATE = "UA-00000000-9";

    public static final boolean isEasyMap = true;
	public static final boolean isLoadImagesFromWeb = true;

	public static final boolean SHOW_OFFLINE_MAP = true;
    public static final String MAP_SKU    = "offline_map_access"+Settings.ID;
    public static final String MAP_SKU_SALE  = "offline_map_access_sale";

	public static final String FLURRY_OFFLINE_MAPS = "FLURRY_API_KEY_OFFLINE_MAPS";

	public static final String FLURRY_OFFLINE_MAPS_ALONE = "FLURRY_API_KEY_OFFLINE_MAPS_ALONE";
	public static final String FLURRY_GUIDE_SEPARATE = "FLURRY_API_KEY_GUIDE_SEPARATE";
	public static final String FLURRY_GUIDE = "FLURRY_API_KEY_GUIDE";
	public static final String ADMOB_FOR_MAP = "ca-app-pub-0000000000000000/0000000000";

	public static final String APP_RELATIONS     = "/appsRelations/api/getList/module/35561/v/1/";
	public static final String APP_RELATIONS2 = "/api.php?action=getRelation&relationVersion=3";

	public static final int USER_DB_VERSION = 5;

	public static final boolean isUserCanChangeId = false;

	private static final String CENTER_MENU = "/api.php?action=getMainMenuV2&lang=";

	/**
	 * Joins MAIN_URL, the app id and the fixed file name main.sqlite into one path.
	 */
	public String getSqliteUrl(Context context){

		return MAIN_URL+"/files/sqliteForAll/"+getAppId(context)+"/main.sqlite";

	}

	public String getDbFileName(Context context, String caller){

		// updateZipStatus is overridden as a no-op, so status text from the loader is dropped.
		ApkExpansionLoader apkExpansionLoader = new ApkExpansionLoader(context, getAppId(context), new MyPreferencesManager(context)) {
			@Override
			public void updateZipStatus(String text) {
			}
		};

		return apkExpansionLoader.getAPKExpansionFiles("patch");

	}

	public static boolean isDbPath(String path) {
		// The pattern is anchored at the start, so "main1022.sqlite" gives false while
		// "data.sqlite" or "x/main1022.sqlite" gives true.
		return !Pattern.compile("^main[0-9]+.sqlite").matcher(path).find();
	}

	public static String getCenterMenuUrl(String appId){
		// The language code is followed by "&appId=" and the id, e.g. "en" and 1022 end the URL
		// with lang=en&appId=1022.
		String lan = Locale.getDefault().getLanguage()+"&appId=";

		return Settings.MAIN_URL2+CENTER_MENU+lan+appId;
	}

	public String getDbFileNameIfDbNotExisting(Context context){

		// Gives e.g. "main1022.sqlite", a name for which isDbPath returns false.
		return "main"+getAppId(context)+".sqlite";

	}

    public String getAppId(Context context){
        Log.d(TAG, "ID: "+Settings.ID);
        return Settings.ID;

    }

	private static final String TAG = "Settings";
}
