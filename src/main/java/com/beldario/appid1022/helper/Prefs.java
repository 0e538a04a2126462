/*
 * Stores app settings as static getters and setters, each reading or writing one fixed key through
 * PrefsIoUtil. A missing key gives the default passed at each call: an empty string for most text,
 * false or 0 for flags and numbers, "0" for the paid flag and true for the power-device flag. Map
 * build dates get one key per map by appending the map id to a prefix.
 */
package com.beldario.appid1022.helper;

/**
 * Very simple in-app preferences manager.
 */
public class Prefs {

    /**
     * Joining a map id to this prefix gives one entry per map, so map "7" and map "8" never
     * overwrite each other's date.
     */
    private static final String MAP_DATE_SERVER_PREFIX  = "map_build_date_v3_server_";

    public static void setMapDateFromServer(String mapId, String date){
        PrefsIoUtil.setString(MAP_DATE_SERVER_PREFIX+mapId, date);
    }

    public static String getMapDateFromServer(String mapId){
        // Returns an empty string when no date has been stored for this map.
        return PrefsIoUtil.getString(MAP_DATE_SERVER_PREFIX+mapId, "");
    }

    /**
     * If two of these fields held the same string, they would read and write the same stored
     * entry.
     */
    private static final String IS_PREMIUM_PREF = "offline_map_access";
    private static final String GDPR_SEND_ANALYTICS_PREF = "gdpr_can_send_analytics";
    private static final String GDPR_ANALYTICS_PREF = "gdpr_analytics_pref";
    private static final String UUID_PREF = "uuid_pref";
    private final static  String PRICE_PREF= "price_pref";
    private final static  String ADMOB_BANNER_PREF= "admob_number_banner";
    private final static String LEFT_BORDER="map_border_left";
    private final static String RIGHT_BORDER="map_border_right";
    private final static String TOP_BORDER="map_border_top";
    private final static String BOTTOM_BORDER="map_border_bottom";
    private static final String IS_APP_PAID = "is_offline_map_paid";
    private static final String IS_MILES = "is_miles";
    private static String IS_POWER_DEVICE_PREF = "is_power_device";
    private static final String OFFLINE_MAP_NAME_PREF="offline_map_name";
    private static final String ROUTE_TYPE_PREF="route_type";
    private static final String IS_TURN_ENABLED="is_turn_enabled";
    private static final String TAILOR_ADS_PREF="tailor_ads_pref";
    private static final String TAILOR_ADS_STATUS_PREF="tailor_ads_status_pref";
    private final static String STYLE_FROM_WEB_REF = "style_level";
    private final static String STYLE_SAVED_LEVEL_REF = "saved_map_style_level";

    /**
     * This class only reads this key; it returns an empty string when the key is absent.
     */
    public static String getOfflineMapName(){
        return PrefsIoUtil.getString(OFFLINE_MAP_NAME_PREF, "");
    }

    public static void setDevicePower(boolean isPowerDevice){
        PrefsIoUtil.setBoolean(IS_POWER_DEVICE_PREF, isPowerDevice);
    }

    public static boolean isDevicePower(){
        // Defaults to true, unlike the other flags here, so a device counts as powerful until
        // false is stored.
        return PrefsIoUtil.getBoolean(IS_POWER_DEVICE_PREF, true);
    }

    /**
     * Reads a different key from setMapStyle, so saving a style leaves this value unchanged.
     */
    public static int getMapStyleFromWeb(){
        return PrefsIoUtil.getInt(STYLE_FROM_WEB_REF, 0);
    }

    public static void setMapStyle(int style){
        PrefsIoUtil.setInt(STYLE_SAVED_LEVEL_REF, style);
    }

    public static int getSavedMapStyle(){
        return PrefsIoUtil.getInt(STYLE_SAVED_LEVEL_REF, 0);
    }

    public static String isAppPaidString(){
        return PrefsIoUtil.getString(IS_APP_PAID, "0");
    }



    /**
     * Any stored value other than exactly "0" counts as paid, e.g. "1" gives true, while a missing
     * key falls back to "0" and gives false.
     */
    public static boolean isAppPaid(){
        return !PrefsIoUtil.getString(IS_APP_PAID, "0").equals("0");
    }

    public static void setRouteType(boolean isFoot){
        // True is stored for foot routes; false, which is also the default, means the other route
        // type.
        PrefsIoUtil.setBoolean(ROUTE_TYPE_PREF, isFoot);

    }
    public static boolean isRouteTypeFoot(){
        return PrefsIoUtil.getBoolean(ROUTE_TYPE_PREF, false);

    }

    public static boolean isMiles(){
        return PrefsIoUtil.getBoolean(IS_MILES,false);
    }
    public static void setIsMiles(boolean isMiles){
        PrefsIoUtil.setBoolean(IS_MILES, isMiles);
    }

    public static void savePrice(String price){
        PrefsIoUtil.setString(PRICE_PREF, price);
    }
    public static  String getPrice(){
        return PrefsIoUtil.getString(PRICE_PREF, "");
    }
    public static  String getUUID(){
        return PrefsIoUtil.getString(UUID_PREF, "");
    }
    public static void setUUID(String uuid){
        PrefsIoUtil.setString(UUID_PREF, uuid);
    }

    public static  String getAdmobBanner(){
        return PrefsIoUtil.getString(ADMOB_BANNER_PREF, "");
    }

    /**
     * The primitive result is boxed, so this never returns null.
     */
    public static Boolean isTurnEnabled(){
        return PrefsIoUtil.getBoolean(IS_TURN_ENABLED, false);
    }

    public static void setIsTurnEnabled(boolean isTurnEnabled){
        PrefsIoUtil.setBoolean(IS_TURN_ENABLED, isTurnEnabled);

    }

    /**
     * The four border getters only read their keys and return an empty string when a key is
     * absent.
     */
    public static String getLeftBorder(){
        return PrefsIoUtil.getString(LEFT_BORDER, "");

    }

    public static String getBottomBorder(){
        return PrefsIoUtil.getString(BOTTOM_BORDER, "");

    }

    public static String getRightBorder(){
        return PrefsIoUtil.getString(RIGHT_BORDER, "");
    }

    public static String getTopBorder(){
        return PrefsIoUtil.getString(TOP_BORDER, "");

    }

    public static void setPremium(int isPremium)
    {
        PrefsIoUtil.setInt(IS_PREMIUM_PREF, isPremium);
    }

    public static boolean isPremium(){
        // Only the exact value 1 counts, so a stored 2 or the default 0 gives false.
        return PrefsIoUtil.getInt(IS_PREMIUM_PREF, 0)==1;
    }
    public static boolean isCanSendAnalytics(){
        return PrefsIoUtil.getBoolean(GDPR_SEND_ANALYTICS_PREF, false);
    }

    public static void setCanUserSendAnalytics(boolean canSendAnalytics){
       PrefsIoUtil.setBoolean(GDPR_SEND_ANALYTICS_PREF, canSendAnalytics);
    }

    /**
     * Stored as an int with default 0; this class does not interpret the value.
     */
    public static int getAnalyticsConsentStatus(){
        return PrefsIoUtil.getInt(GDPR_ANALYTICS_PREF, 0);
    }
    public static void setAnalyticsConsentStatus(int analyticsConsentStatus){
         PrefsIoUtil.setInt(GDPR_ANALYTICS_PREF, analyticsConsentStatus);
    }

    /**
     * Uses a separate key from the boolean tailor-ads flag, so setting one leaves the other
     * unchanged.
     */
    public static void setTailorAdsStatus(int tailorAdsStatus){
         PrefsIoUtil.setInt(TAILOR_ADS_STATUS_PREF, tailorAdsStatus);
    }
    public static int getTailorAdsStatus(){
        return PrefsIoUtil.getInt(TAILOR_ADS_STATUS_PREF, 0);
    }


    public static boolean isTailorAds(){
        return PrefsIoUtil.getBoolean(TAILOR_ADS_PREF, false);
    }

    public static void setTailorAds(boolean isTailorAds){
         PrefsIoUtil.setBoolean(TAILOR_ADS_PREF, isTailorAds);
    }
}
