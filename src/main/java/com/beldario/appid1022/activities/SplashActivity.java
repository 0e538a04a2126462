/*
 * Decides where the app goes at launch. onCreate initializes Mobile Ads and probes a menu URL on a
 * background thread with 7-second timeouts. A successful reply leads to a consent request, and any
 * failure goes straight to initApp; the consent path also ends in initApp whether it succeeds or
 * fails. initApp sets up preferences, the region binder and the device power flag, and starts a
 * config service when no hash is stored. routeAfterSplash then reads an optional VIEW intent,
 * whose parsers fill the shared latitude, longitude, zoom and label fields. The app then opens the
 * app store, the search screen or the start screen, and the splash finishes.
 */
package com.beldario.appid1022.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid1022.listeners.AnalyticsListener;
import com.beldario.appid1022.helper.AllInOne;
import com.beldario.appid1022.helper.DimenUtil;
import com.beldario.appid1022.helper.FirebaseUtil;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.GDPR;
import com.beldario.appid1022.helper.LogUtils;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.notifications.AlarmHelper;
import com.beldario.appid1022.notifications.NewMapOrDbService;
import com.beldario.appid1022.objects.MyGeoPoint;
import com.beldario.appid1022.services.ConfigService;
import com.beldario.appid1022.start.StartActivity;
import com.beldario.appid1022.binder_module.RegionBindHelper;
import com.beldario.appid1022.config.ApiKeyProvider;
import com.beldario.appid1022.expansion.ApkExpansionLoader;
import com.beldario.appid1022.listeners.PairListener;
import com.facebook.device.yearclass.DeviceInfo;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.oscim.core.GeoPoint;

public class SplashActivity extends AppCompatActivity implements PairListener, AnalyticsListener {

    /**
     * Written by applyPoint and the template parsers from a deep link. They stay 0 and empty when
     * no point is parsed, and they are passed on as extras to the search screen and to
     * onRegionFound.
     */
    private double latitude = 0, longitude = 0;
    private int zoom = 0;
    private String label = "";
    /**
     * Set in initApp from Settings. isMapReady hands it to the expansion loader, so initApp must
     * run before launchNextScreen.
     */
    private String appId = "";
    /**
     * Created in initApp. onRegionFound skips its call while this is still null.
     */
    private RegionBindHelper mapBinder;
    MyPreferencesManager preferencesManager;
    private FirebaseUtil firebaseUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this);
        // The ads SDK is initialized first. The reachability probe then decides whether consent is
        // requested before startup continues.
        checkServerReachable();
    }

    private void checkServerReachable(){
        // Runs the request off the main thread. The URL arrives as params[0], from the
        // executeOnExecutor argument.
        new AsyncTask<String, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(String... params) {
                // Connect, read and write each time out after 7 seconds, so a slow or missing
                // server fails within bounded time instead of keeping the splash open.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(7, TimeUnit.SECONDS)
                        .readTimeout(7, TimeUnit.SECONDS)
                        .writeTimeout(7, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(params[0])
                        .build();

                Response response;
                try {
                    response = client.newCall(request).execute();
                    // Closing releases the connection. The status code is still readable
                    // afterwards, because isSuccessful only checks whether the code is in the 2xx
                    // range.
                    response.close();
                    return response.isSuccessful();
                } catch (IOException e) {
                    // Any network failure counts as unreachable and skips the consent request.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("SplashActivity", "onPostExecute");
                // Reachable server: consent is requested first, and its callbacks call initApp.
                // Otherwise initApp runs without updating the consent-based preferences.
                if (result) {
                    requestConsent();
                } else {
                    initApp();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Settings.getCenterMenuUrl("7"));
    }

    /**
     * Shared end point of both startup paths. It builds the preferences manager, binder and
     * FirebaseUtil that routing, isMapReady and the event methods rely on, then closes the splash.
     */
    private void initApp(){
        preferencesManager = new MyPreferencesManager(this);
        Settings settings = new Settings();
        appId = settings.getAppId(this);
        firebaseUtil = new FirebaseUtil();

        // The hash key is made per app id. An empty stored value is treated as a first launch,
        // both here and in isMapReady.
        final String sqliteHashKey = "sqlite_hash_" + appId;
        String sqliteHash = preferencesManager.loadStringPreferences(sqliteHashKey);

        mapBinder = new RegionBindHelper(preferencesManager);

        // Crashlytics starts here only when the stored analytics flag allows it.
        if (Prefs.isCanSendAnalytics()) {
            Fabric.with(this, new Crashlytics());
        }

        // No stored hash: ConfigService starts and the next-day alarm is scheduled before routing.
        // isMapReady still returns false for this launch because it checks the same empty hash.
        if (sqliteHash.equals("")) {
            Intent intent = new Intent(this, ConfigService.class);
            startService(intent);
            new AlarmHelper(this).scheduleNextDay();
        }
        // Runs before routing, so the device power flag is set before the next screen opens.
        configureDevicePower();

        routeAfterSplash(sqliteHash);
        // Called after the next activity or store page has been launched, which removes the splash
        // from the back stack.
        finish();
    }

    /**
     * Asks the consent SDK for the current status and stores whether ads may be tailored, plus the
     * analytics status. It starts the analytics SDKs when allowed. Both callbacks call initApp, so
     * startup continues even when the update fails.
     */
    private void requestConsent(){
        final ConsentInformation consentInfo = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("SplashActivity", "consentStatus: "+consentStatus);
                // When consentInfo.isRequestLocationInEeaOrUnknown() is true, only an explicit PERSONALIZED status enables
                // tailored ads. Otherwise every status except NON_PERSONALIZED does, UNKNOWN
                // included.
                boolean tailorAds = false;
                // User's consent status successfully updated.
                if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                    Log.d("SplashActivity", "User from EU");
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        tailorAds = true;
                    }
                } else {
                    Log.d("SplashActivity", "User NOT from EU");
                    if (consentStatus != ConsentStatus.NON_PERSONALIZED) {
                        tailorAds = true;
                    }
                }
                // The tailoring choice is saved first, then the analytics status. Only then is the
                // analytics flag read to decide whether Flurry, Firebase Analytics and Crashlytics
                // are started.
                Prefs.setTailorAds(tailorAds);
                GDPR.saveIsUseAnalyticsStatus();
                if (Prefs.isCanSendAnalytics()) {
                    // Flurry is built with this activity and the key from ApiKeyProvider, with
                    // verbose logging, uncaught-exception capture and a 10 ms session
                    // continuation.
                    new FlurryAgent.Builder()
                            .withLogEnabled(true)
                            .withCaptureUncaughtExceptions(true)
                            .withContinueSessionMillis(10)
                            .withLogLevel(Log.VERBOSE)
                            .build(SplashActivity.this, new ApiKeyProvider().getApiKey());

                    FirebaseAnalytics.getInstance(SplashActivity.this).setAnalyticsCollectionEnabled(true);
                    Fabric.with(SplashActivity.this, new Crashlytics());
                }
                initApp();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e("SplashActivity", "errorDescription: "+errorDescription);
                // User's consent status failed to update.
                initApp();
            }
        });
    }

    /**
     * Three outcomes. A parsed point inside the bound region goes to launchNextScreen. A parsed
     * point outside it opens the app store instead. No point at all (no VIEW intent, or no
     * template matched) also goes to launchNextScreen, with latitude and longitude still 0.
     */
    private void routeAfterSplash(String sqliteHash){
        // Must run before the border checks, because it is what fills latitude and longitude.
        boolean isHaveScheme = handleIntentScheme();

        Log.d("SplashActivity", "isHaveScheme: "+isHaveScheme);
        if (isHaveScheme && mapBinder.isInsideBorders(latitude, longitude)){
            Log.d("SplashActivity", "isHaveScheme && isPointOnMap");
            launchNextScreen(sqliteHash);
        } else if (isHaveScheme && !mapBinder.isInsideBorders(latitude, longitude)) {
            openInAppStore();
        } else {
            launchNextScreen(sqliteHash);
        }
    }

    /**
     * The device counts as powerful only with no display side over 1900 px, at least 4 cores, and
     * more than 2621440 reported by DeviceInfo.getTotalMemory. For example, 8 cores on a 1080x1920
     * screen gives false, because 1920 > 1900.
     */
    private void configureDevicePower() {
        int cores = DeviceInfo.getNumberOfCPUCores();
        long ram = DeviceInfo.getTotalMemory(this);

        String message = "density: "+getResources().getDisplayMetrics().density;
        LogUtils.debug("SplashActivity", message);

        Prefs.setDevicePower(!isLargeDisplay() && cores >= 4 && ram > 2621440);
    }

    /**
     * Either side over 1900 px counts, so orientation does not matter: 1920x1080 and 1080x1920 are
     * both large, and 1080x1800 is not.
     */
    private boolean isLargeDisplay() {
        int heightPx = DimenUtil.getDisplayHeightPx();
        int widthPx = DimenUtil.getDisplayWidthPx();
        return heightPx > 1900 || widthPx > 1900;
    }

    private void openInAppStore() {
        AllInOne.openInAppStore("splash");
    }

    /**
     * When the map is ready, the old database is removed, the new-map service starts with
     * notifications off, and the search screen receives the parsed point. Otherwise the start
     * screen opens and the point is not passed on.
     */
    private void launchNextScreen(String sqliteHash){
        if (isMapReady(sqliteHash)) {
            Log.d("SplashActivity", "All resources inside");
            removeOldDatabase();
            Intent intent = new Intent(this, NewMapOrDbService.class);
            intent.putExtra("show_notifications", false);
            startService(intent);

            Intent searchIntent = new Intent(this, SearchGlActivity.class);
            searchIntent.putExtra("is_need_start_activity", true);
            searchIntent.putExtra("map_trigger", "offline_map");
            // Zoom, label and coordinates are 0 or empty here when no deep link was parsed.
            searchIntent.putExtra("zoom", zoom);
            searchIntent.putExtra("label", label);
            searchIntent.putExtra("latitude", latitude);
            searchIntent.putExtra("longitude", longitude);
            startActivity(searchIntent);
        } else {
            Intent introIntent = new Intent(this, StartActivity.class);
            introIntent.putExtra("is_need_easymap_activity", true);
            startActivity(introIntent);
        }
    }

    /**
     * Only ACTION_VIEW intents are read. The scheme-specific part is stripped of two known host
     * prefixes and of all whitespace, then tried against eight templates in order. The first
     * non-null result is stored and true is returned. If none match, the cleaned part is reported
     * as an error and false is returned.
     */
    private boolean handleIntentScheme() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            Log.d("SplashActivity", "uri.getSchemeSpecificPart(): "+uri.getSchemeSpecificPart());
            String schemePart = uri.getSchemeSpecificPart();
            if (schemePart != null) {
                sendFirebaseEvent("scheme_1");
                if (schemePart.contains("mapvendor.example")){
                    schemePart = schemePart.replace("//www.mapvendor.example?", "");
                    schemePart = schemePart.replace("//mapvendor.example?", "");
                }

                if (schemePart.contains("maps.google.com")){
                    schemePart = schemePart.replace("//www.maps.google.com/", "");
                    schemePart = schemePart.replace("//maps.google.com/", "");
                }

                //убираем все пробелы
                schemePart = schemePart.replaceAll("[\\s|\\u00A0]+", "");
                GeoPoint point;

                // Templates run in fixed order and the first match wins. Each parser sets zoom and
                // label only when it also returns a point, so a failed template leaves them
                // untouched.
                Log.d("SplashActivity", "Template 0");
                point = parseSimplePoint(schemePart);
                if (point != null){
                    applyPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 1");
                point = parseQueryPoint(schemePart);
                if (point != null){
                    applyPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 2");
                point = parsePointZoom(schemePart);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 3");
                point = parseQueryPointZero(schemePart);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 4");
                point = parseZoomQuery(schemePart);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 5");
                point = parseQueryCombined(schemePart);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 6");
                point = parseZoomFirst(schemePart);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 7");
                point = parseLegacyQuery(schemePart);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                // No template matched. The cleaned string is sent as a Flurry "scheme"/"error"
                // event and as a scheme_error Firebase event, and routing then falls back to
                // launchNextScreen.
                sendEvent("scheme", "error", schemePart);
                Log.d("SplashActivity", "Template error: " + schemePart);
                Bundle bundle = new Bundle();
                bundle.putString("value", schemePart);
                logFirebaseEvent("scheme_error", bundle);

            }
        }
        return false;
    }

    /**
     * Deletes the file named by getDbFileNameIfDbNotExisting from the directory that holds
     * user_db.sqlite. A failed delete is only logged, and any exception goes to FlurryUtil, so
     * launch continues either way.
     */
    private void removeOldDatabase() {
        try {
            File existedDatabase = getDatabasePath("user_db.sqlite");
            String path = existedDatabase.getParent();
            String dbName = new Settings().getDbFileNameIfDbNotExisting(this);
            File oldDb = new File(path + "/" + dbName);
            if (oldDb.exists()) {
                boolean deleted = oldDb.delete();
                if (deleted){
                    Log.d("SplashActivity", "Old db deleted");
                } else {
                    Log.d("SplashActivity", "Error while deleting old db");
                }
            }
        } catch (Exception e) {
            FlurryUtil.onError("SplashActivity", "removeOldDatabase", e);
        }
    }

    /**
     * Template 0 is a bare "lat,lon" with a decimal point in both numbers. "55.75,37.61" gives
     * (55.75, 37.61), while "55,37" fails because the dot is required. The pattern is anchored, so
     * the match is the whole string.
     */
    private GeoPoint parseSimplePoint(String subStr){
        String part = subStr;
        Pattern patternPart = Pattern.compile("^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+$");
        Matcher matcherPart = patternPart.matcher(part);
        while (matcherPart.find()){
            part = subStr.substring(matcherPart.start(), matcherPart.end());
            return toGeoPoint(part);
        }
        return null;
    }

    private GeoPoint parseQueryPoint(String schemePart){
        // lat,lon?q=lat,lon(label)&z=zoom

        String part;

        // [?q=] is a character class that matches the first '?'. The inner match then runs
        // greedily to the last '('. For "55.1,37.2?q=55.3,37.4(x)&z=5", +3 skips "?q=" and -1
        // drops '(', giving "55.3,37.4". The label is read as in parseQueryCombined.
        Pattern parts = Pattern.compile("^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$");
        Matcher matcher = parts.matcher(schemePart);
        while (matcher.find()) {
            Pattern patternPart = Pattern.compile("[?q=].+[.].+[,].+[.].+[(]");
            Matcher matcherPart = patternPart.matcher(schemePart);
            while (matcherPart.find()) {

                parseZoom(schemePart);
                extractLabel(schemePart);
                part = schemePart.substring(matcherPart.start()+3, matcherPart.end()-1);
                return toGeoPoint(part);
            }
        }
        return null;
    }

    /**
     * Template 2. The inner pattern ends greedily on the 'z' through [?z], so end()-2 drops "?z".
     * For example, "55.1,37.2?z=5" gives "55.1,37.2", and parseZoom sets zoom to 5.
     */
    private GeoPoint parsePointZoom(String subStr){
        // lat,lon?z=zoom
        String part;

        Pattern parts = Pattern.compile("^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\?z=[0-9]+$");
        Matcher matcher = parts.matcher(subStr);
        while (matcher.find()) {
            Pattern patternPart = Pattern.compile("^.+[.].+[,].+[.].+[?z]");
            Matcher matcherPart = patternPart.matcher(subStr);
            while (matcherPart.find()) {

                parseZoom(subStr);

                part = subStr.substring(matcherPart.start(), matcherPart.end()-2);

                return toGeoPoint(part);
            }
        }
        return null;
    }

    /**
     * Template 7. The inner match starts at '=' and runs greedily to the last '('. For
     * "0,0?q=55.1,37.2(Cafe)", +1 and -1 give "55.1,37.2", extractLabel sets label to "Cafe", and
     * zoom is left as it was.
     */
    private GeoPoint parseLegacyQuery(String schemePart){
        // 0,0?q=lat,lon(label)
        String part;

        Log.d("SplashActivity", "Part 1: "+schemePart);
        Pattern parts = Pattern.compile("^0,0\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\(.+\\)$");
        Matcher matcher = parts.matcher(schemePart);
        while (matcher.find()){

            part = schemePart.substring(matcher.start(), matcher.end());

            Log.d("SplashActivity", "Part 2: "+part);
            Pattern patternPart = Pattern.compile("[=].+[.].+[,].+[.].+[(]");
            Matcher matcherPart = patternPart.matcher(schemePart);
            while (matcherPart.find()){

                extractLabel(schemePart);

                part = schemePart.substring(matcherPart.start()+1, matcherPart.end()-1);

                return toGeoPoint(part);
            }
        }
        return null;
    }

    /**
     * Template 3. For "0,0?q=55.1,37.2" the point is (55.1, 37.2). extractLabel finds no
     * parentheses here, so label stays empty, and zoom is not read.
     */
    private GeoPoint parseQueryPointZero(String schemePart){

        // 0,0?q=lat,lon
        String part;

        Log.d("SplashActivity", "Part 1: "+schemePart);
        Pattern parts = Pattern.compile("^0,0\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+$");
        Matcher matcher = parts.matcher(schemePart);
        while (matcher.find()){

            part = schemePart.substring(matcher.start(), matcher.end());

            Log.d("SplashActivity", "Part 2: "+part);
            Pattern patternPart = Pattern.compile("[=].+[.].+[,].+[.].+");
            Matcher matcherPart = patternPart.matcher(schemePart);
            while (matcherPart.find()){

                extractLabel(schemePart);

                // the match runs to the end of the string, so nothing trails the longitude
                part = schemePart.substring(matcherPart.start()+1, matcherPart.end());

                return toGeoPoint(part);
            }
        }
        return null;
    }

    /**
     * Template 4. The inner match runs from '=' to the last '?', which is the one before "z". For
     * "?q=55.1,37.2?z=5", +1 and -1 give "55.1,37.2", and zoom becomes 5.
     */
    private GeoPoint parseZoomQuery(String schemePart){
        // ?q=lat,lon?z=zoom
        String part;

        Pattern parts = Pattern.compile("^\\?q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?z=[0-9]+$");
        Matcher matcher = parts.matcher(schemePart);
        while (matcher.find()){

            Pattern patternPart = Pattern.compile("[=].+[.].+[,].+[.].+[?]");
            Matcher matcherPart = patternPart.matcher(schemePart);
            while (matcherPart.find()){

                parseZoom(schemePart);
                part = schemePart.substring(matcherPart.start()+1, matcherPart.end()-1);

                return toGeoPoint(part);
            }
        }
        return null;
    }

    /**
     * Template 5 has the same shape as Template 1, but its inner match starts at '=' and skips one
     * character. Only the q point is used: "55.1,37.2?q=55.3,37.4(x)&z=5" gives (55.3, 37.4), zoom
     * 5 and label "x".
     */
    private GeoPoint parseQueryCombined(String schemePart) {
        // lat,lon?q=lat,lon(label)&z=zoom
        String part;

        Pattern parts = Pattern.compile("^-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$");
        Matcher matcher = parts.matcher(schemePart);
        while (matcher.find()){

            Pattern patternPart = Pattern.compile("[=].+[.].+[,].+[.].+[(]");
            Matcher matcherPart = patternPart.matcher(schemePart);
            while (matcherPart.find()){

                parseZoom(schemePart);
                extractLabel(schemePart);
                part = schemePart.substring(matcherPart.start()+1, matcherPart.end()-1);

                return toGeoPoint(part);
            }
        }
        return null;
    }

    /**
     * Template 6. The inner match ends at the only '?', so end()-1 keeps the leading pair and the
     * q point is ignored. "55.1,37.2?z=5&q=55.3,37.4" gives (55.1, 37.2), with zoom 5 because '&'
     * follows it.
     */
    private GeoPoint parseZoomFirst(String schemePart) {
        // lat,lon?z=zoom&q=lat,lon
        String part;

        Pattern parts = Pattern.compile("^-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?z=[0-9]+&q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+$");
        Matcher matcher = parts.matcher(schemePart);
        while (matcher.find()){

            Pattern patternPart = Pattern.compile("^.+\\..+,.+\\..+\\?");
            Matcher matcherPart = patternPart.matcher(schemePart);
            while (matcherPart.find()){

                parseZoom(schemePart);
                extractLabel(schemePart);
                part = schemePart.substring(matcherPart.start(), matcherPart.end()-1);

                return toGeoPoint(part);
            }
        }
        return null;
    }

    /**
     * Takes the text between the first '(' and the last ')', because .+ is greedy. "...(Cafe)&z=5"
     * gives "Cafe", and the literal "null" becomes empty. Without parentheses, label keeps its
     * previous value.
     */
    private void extractLabel(String schemePart) {
        String part;

        Pattern patternPart = Pattern.compile("[(].+[)]");
        Matcher matcherPart = patternPart.matcher(schemePart);
        while (matcherPart.find()){

            part = schemePart.substring(matcherPart.start()+1, matcherPart.end()-1);
            label = part;
            if (label.equals("null")){
                label = "";
            }
        }
    }

    /**
     * Stores the point in the shared fields that routing and the next screen read. It logs
     * scheme_2, which is sent only for parsed links, while scheme_1 is sent for every non-null
     * scheme part.
     */
    private void applyPoint(GeoPoint point) {
        latitude = point.getLatitude();
        longitude = point.getLongitude();
        sendFirebaseEvent("scheme_2");
    }

    /**
     * Zoom is read when "z=digits" ends the string or '&' follows it: "...&z=15" and
     * "?z=15&q=..." give 15. A value too large
     * for an int gives 0, and no match leaves zoom unchanged.
     */
    private void parseZoom(String schemePart) {
        Pattern patternPart = Pattern.compile("z=[0-9]+(?=&|$)");
        Matcher matcherPart = patternPart.matcher(schemePart);
        String detectedZoom = "";
        // With several matches the last one wins, because each find overwrites detectedZoom:
        // "z=3&z=7" gives 7.
        while (matcherPart.find()) {
            detectedZoom = schemePart.substring(matcherPart.start(), matcherPart.end());
            Log.d("SplashActivity", "zoomString = " + detectedZoom);
        }
        if (!detectedZoom.isEmpty()) {
            try {
                zoom = Integer.parseInt(detectedZoom.replace("z=", ""));
            } catch (NumberFormatException e){
                zoom = 0;
            }
            Log.d("SplashActivity", "zoom = " + zoom);
        }
    }

    /**
     * Splits on commas with optional surrounding spaces. Anything other than exactly two items
     * gives (0, 0), and each half that fails to parse becomes 0 on its own, so "abc,37.2" gives
     * (0, 37.2).
     */
    private GeoPoint toGeoPoint(String string){
        List<String> items = Arrays.asList(string.split("\\s*,\\s*"));
        double latitude = 0, longitude = 0;
        if (items.size() == 2) {
            try {
                latitude = Double.parseDouble(items.get(0));
            } catch (NumberFormatException e){
                // keeps 0
            }

            try {
                longitude = Double.parseDouble(items.get(1));
            } catch (NumberFormatException e){
                // keeps 0
            }
        }
        return new GeoPoint(latitude, longitude);
    }

    /**
     * True only when a sqlite hash is stored, the map exists, the database exists at version 9 or
     * later, and the map files check as valid. All three loader checks run even after one fails,
     * so each result is logged. The anonymous subclass ignores zip status updates.
     */
    private boolean isMapReady(String sqliteHash) {
        ApkExpansionLoader loader = new ApkExpansionLoader(this, this.appId, preferencesManager) {
            @Override
            public void updateZipStatus(String status) {

            }
        };
        boolean isExist = loader.checkIsMapExists();
        if (!isExist) {
            Log.d("SplashActivity", "No map inside");
        }
        boolean isNew = loader.isDbExistAndVersionAtLeast(9);
        if (!isNew) {
            Log.d("SplashActivity", "No db or db is old");
        }
        boolean mapValid = loader.checkIsMapFilesValid();
        if (mapValid) {
            Log.d("SplashActivity", "Map is valid");
        } else {
            Log.d("SplashActivity", "Map is NOT valid");
        }

        if (sqliteHash.isEmpty()) {
            Log.d("SplashActivity", "New launch");
        }

        return !sqliteHash.equals("") && isExist && isNew && mapValid;
    }

    /**
     * Needs initApp to have run first, since firebaseUtil is created there; routing calls it only
     * after that point.
     */
    public void logFirebaseEvent(String eventName, Bundle bundle) {
        firebaseUtil.logEvent(eventName, bundle);
    }

    @Override
    public void sendFirebaseEvent(String eventName) {
        firebaseUtil.logEvent(eventName, new Bundle());
    }

    /**
     * Passes the parsed point, zoom and label to the region binder with the Scheme click source.
     */
    @Override
    public void onRegionFound(String regionName, String regionId) {
        Log.d("SplashActivity", "onFound. Name: "+regionName+", appId: "+regionId);
        if (mapBinder != null) {
            MyGeoPoint myGeoPoint = new MyGeoPoint(latitude, longitude, zoom, label);
            mapBinder.openRegion(this, this, regionId, regionName, myGeoPoint, RegionBindHelper.ClickSource.Scheme);
        }
    }

    /**
     * A null or empty value is logged as "load". The map is filled before the Flurry call is
     * posted to the UI thread, so the runnable reads a complete map.
     */
    @Override
    public void sendEvent(final String eventCategory, final String currentParam, String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            strVal = "load";
        }
        final Map<String, String> m = new HashMap<>();
        m.put(currentParam, strVal);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventCategory, m);
            }
        });
    }
}
