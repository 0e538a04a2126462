/*
 * Abstract base activity that builds the shared map screen: it inflates the drawer layout, gathers
 * its views into a MapViewHolder, and wires billing, language, region binding, analytics and a
 * MapSessionManager around a MapViewController. prefsManager is created in attachBaseContext so
 * every helper built in onCreate can take it. On first run it registers the install with the
 * session and stores a random UUID, which needs the app id loaded first. It also meters free
 * offline use for paid languages with a counter kept in preferences, reads a target position from
 * the launching intent and derives the offline map path from a stored map name.
 */
package com.beldario.appid1022.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1022.R;
import com.beldario.appid1022.billing.BillingHelper;
import com.beldario.appid1022.billing.OfflineMapPromoChecker;
import com.beldario.appid1022.binder_module.RegionBindHelper;
import com.beldario.appid1022.helper.FirebaseUtil;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.LangHelper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.holder.MapViewHolder;
import com.beldario.appid1022.listeners.ActionListener;
import com.beldario.appid1022.objects.Marker;
import com.beldario.appid1022.expansion.ApkExpansionLoader;
import com.beldario.appid1022.session.MapSessionManager;
import com.beldario.appid1022.theme.BackgroundColorProvider;
import com.beldario.appid1022.views.BigCircleView;
import com.beldario.appid1022.views.MapViewController;
import com.beldario.appid1022.views.SmallCircleView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class BaseControlActivity extends AppCompatActivity implements ActionListener {
    /**
     * Target position and zoom taken from the launching intent; both coordinates at 0.0 means no
     * target, as hasTarget checks.
     */
    protected double latitude = 0.0;
    protected double longitude = 0.0;
    protected int zoom = 0;
    protected String label = "";
    protected String appId = "";
    protected String statusText = "";
    /**
     * Latest known device position; while it is null, createMarkerAtLocation returns null.
     */
    protected Location lastLocation = null;
    protected LangHelper langHelper;
    protected BillingHelper downloadController;
    protected TextView infoText;
    protected Helper appHelper;
    /**
     * Pixel sizes set in onCreate from 4, 16, 50, 72, 84 and 100 dp; they stay zero until then.
     */
    protected int smallMargin;
    protected int mediumMargin;
    protected int buttonSize;
    protected int circleSize;
    protected int wideCircleSize;
    protected int largeCircleSize;
    /**
     * Created in onCreate with a status callback that writes into infoText.
     */
    protected ApkExpansionLoader offlineMapManager;
    protected RegionBindHelper moduleBinder;
    private OfflineMapPromoChecker purchaseChecker;
    protected MapViewController mapView;
    protected int primaryColor;
    /**
     * Static, so the tries dialog is shown at most once while the class stays loaded, shared by
     * every instance of every subclass.
     */
    private static boolean premiumDialogShown;
    public static boolean mapsEnabled = false;
    protected MapViewHolder viewHolder;
    protected FragmentManager fragmentManager;
    protected FirebaseUtil analytics;
    protected MyPreferencesManager prefsManager;
    protected MapSessionManager mapSession;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        this.prefsManager = new MyPreferencesManager(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_n_activity);
        this.analytics = new FirebaseUtil();
        this.fragmentManager = getSupportFragmentManager();
        this.purchaseChecker = new OfflineMapPromoChecker();
        this.downloadController = new BillingHelper(this, false);
        this.downloadController.checkPurchasesLater();
        this.appHelper = new Helper(this);
        this.langHelper = new LangHelper(this.prefsManager);
        this.moduleBinder = new RegionBindHelper(this.prefsManager);
        FrameLayout containerMap = findViewById(R.id.open_gl_map_container);
        BigCircleView plusButton = findViewById(R.id.open_gl_plus);
        BigCircleView minusButton = findViewById(R.id.open_gl_minus);
        BigCircleView circleButton = findViewById(R.id.open_gl_circle);
        BigCircleView locationButton = findViewById(R.id.open_gl_my_position);
        SmallCircleView compassButton = findViewById(R.id.open_gl_compass);
        SmallCircleView threeDButton = findViewById(R.id.open_gl_3d);
        CardView cardViewRelationMap = findViewById(R.id.open_gl_relations_card);
        Button btnBackToMyMap = findViewById(R.id.open_gl_relations_btn_back);
        LinearLayout layoutBigCircles = findViewById(R.id.open_gl_big_circles);
        TextView licenseTextView = findViewById(R.id.license_text);
        FrameLayout compassWrapper = findViewById(R.id.open_gl_compass_container);
        FrameLayout threeDWrapper = findViewById(R.id.open_gl_3d_container);
        Toolbar toolbar = findViewById(R.id.open_gl_toolbar);
        CoordinatorLayout mapMainLayout = findViewById(R.id.map_main);
        FrameLayout mapFrameLayout = findViewById(R.id.map_frame_container);
        ListView searchResults = findViewById(R.id.open_gl_results_container);
        TextView noSearchResults = findViewById(R.id.open_gl_no_search_result);
        FrameLayout adsFrameLayout = findViewById(R.id.open_gl_ads_container);
        // Bundles all the views found above into one holder that MapViewController receives.
        this.viewHolder = new MapViewHolder(plusButton, minusButton, circleButton, locationButton, compassButton, threeDButton, cardViewRelationMap, btnBackToMyMap, layoutBigCircles, licenseTextView, containerMap, compassWrapper, threeDWrapper, toolbar, mapMainLayout, mapFrameLayout, searchResults, noSearchResults, adsFrameLayout);
        this.primaryColor = new BackgroundColorProvider(this).getColor();
        this.mapView = new MapViewController(this, this.viewHolder, this.primaryColor);
        this.mapView.setupViews();
        this.viewHolder.mapBackground.setBackgroundColor(Color.BLACK);
        this.mapView.setupControls();
        this.mapSession = new MapSessionManager(this, this.mapView);
        // loadAppId must run before ensureUuid, which throws on an empty app id, and before the
        // expansion loader, which is given appId; mapSession must already exist because ensureUuid
        // calls it.
        loadAppId();
        ensureUuid();
        // The override posts each status to the UI thread, so it works when the loader reports
        // from a background thread; infoText stays null until a subclass assigns it, and the null
        // check skips updates before that.
        this.offlineMapManager = new ApkExpansionLoader(this, this.appId, this.prefsManager) {
            @Override
            public void updateZipStatus(final String status) {
                BaseControlActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseControlActivity.this.infoText != null) {
                            BaseControlActivity.this.infoText.setText(status);
                        }
                    }
                });
            }
        };
        // The int casts drop any fractional pixel part of dipToPixel's result.
        this.smallMargin = (int) this.appHelper.dipToPixel(4.0f);
        this.mediumMargin = (int) this.appHelper.dipToPixel(16.0f);
        this.buttonSize = (int) this.appHelper.dipToPixel(50.0f);
        this.circleSize = (int) this.appHelper.dipToPixel(72.0f);
        this.wideCircleSize = (int) this.appHelper.dipToPixel(84.0f);
        this.largeCircleSize = (int) this.appHelper.dipToPixel(100.0f);
        readIntentExtras();
    }

    public void requestDownload(int zoomLevel) {
        this.downloadController.startPurchase(false, zoomLevel);
    }

    public void refreshMapInfo() {
        this.mapSession.refresh(this.appId);
    }

    /**
     * Acts only while no UUID is stored. The app id check comes before registerInstall and
     * setUUID, so an empty id throws before anything is stored and the next launch tries again.
     */
    private void ensureUuid() {
        if (Prefs.getUUID().isEmpty()) {
            String uuid = UUID.randomUUID().toString();
            if (this.appId.isEmpty()) {
                throw new RuntimeException("Can't create UUID. AppId is empty.");
            }
            this.mapSession.registerInstall(this.appId);
            Prefs.setUUID(uuid);
        }
    }

    /**
     * Logs an analytics event, then reads the app id from Settings; an empty result makes
     * ensureUuid throw on first run.
     */
    protected void loadAppId() {
        this.analytics.logEvent("appId", new Bundle());
        this.appId = new Settings().getAppId(this);
    }

    /**
     * Builds a marker at lastLocation with a random id, named with the current local time in
     * day.month.year hours:minutes:seconds form under the default locale.
     */
    protected Marker createMarkerAtLocation() {
        if (this.lastLocation == null) {
            return null;
        }
        Marker marker = new Marker();
        marker.setLatitude(this.lastLocation.getLatitude());
        marker.setLongitude(this.lastLocation.getLongitude());
        marker.generateRandomId();
        marker.setName(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date()));
        return marker;
    }

    /**
     * Each extra is removed right after reading, so the same intent does not deliver the target a
     * second time. Missing numbers default to 0, and a missing label gives null, not the empty
     * string that resetExtras uses.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            this.latitude = intent.getDoubleExtra("latitude", 0.0d);
            Log.d("ControlGlActivity", "sentLatitude = " + this.latitude);
            intent.removeExtra("latitude");
            this.longitude = intent.getDoubleExtra("longitude", 0.0d);
            Log.d("ControlGlActivity", "sentLongitude = " + this.longitude);
            intent.removeExtra("longitude");
            this.zoom = intent.getIntExtra("zoom", 0);
            intent.removeExtra("zoom");
            this.label = intent.getStringExtra("label");
            intent.removeExtra("label");
        }
    }

    /**
     * Returns to the state that hasTarget reports as no target.
     */
    protected void resetExtras() {
        this.latitude = 0.0d;
        this.longitude = 0.0d;
        this.zoom = 0;
        this.label = "";
    }

    /**
     * A target exactly at 0,0 also counts as no target.
     */
    protected boolean hasTarget() {
        return this.latitude != 0.0d || this.longitude != 0.0d;
    }

    /**
     * Limits apply only when a paid language is needed. A stored counter of 5 or more, or an alert
     * file, shows the premium offer and returns false. Otherwise it returns true and shows the
     * tries dialog once per process; with a counter of 3 the dialog's free button reads with (2).
     */
    protected boolean checkOfflineAccess(String msg, int zoomLevel) {
        if (this.purchaseChecker.isPaidLangNeeded(this.langHelper)) {
            int counter = this.prefsManager.loadIntPreferences("offline_map_show_calculate_counter");
            boolean hasAlertFile = this.purchaseChecker.hasAlertFile(this);
            if (counter >= 5 || hasAlertFile) {
                onOfflineLimitReached(zoomLevel);
                return false;
            }
            if (!premiumDialogShown) {
                premiumDialogShown = true;
                showTriesDialog(counter, true, msg, zoomLevel);
            }
            return true;
        }
        return true;
    }

    /**
     * Shows the premium offer in the map view and reports the reached limit to the session for
     * this app id.
     */
    public void onOfflineLimitReached(int zoomLevel) {
        this.mapView.showPremiumOffer(zoomLevel);
        this.mapSession.onLimitReached(zoomLevel, this.appId);
    }

    /**
     * Uses one try: it reads the stored counter, adds one and toasts the tries left. A stored 2
     * gives i = 3 and shows 2 left; when i is 4 the alternate strings are used for the single
     * remaining try. Duration 1 is Toast.LENGTH_LONG. Once the saved counter reaches 5,
     * checkOfflineAccess blocks.
     */
    public void showTriesLeft() {
        if (this.purchaseChecker.isPaidLangNeeded(this.langHelper)) {
            int i = this.prefsManager.loadIntPreferences("offline_map_show_calculate_counter") + 1;
            String youHaveTriesLeft = getString(R.string.you_have_x_tries_left_1) + " " + (5 - i) + " " + getString(R.string.you_have_x_tries_left_2);
            if (i == 4) {
                youHaveTriesLeft = getString(R.string.you_have_x_tries_left_1a) + " " + (5 - i) + " " + getString(R.string.you_have_x_tries_left_2a);
            }
            Toast.makeText(this, youHaveTriesLeft, 1).show();
            this.prefsManager.saveIntPreferences("offline_map_show_calculate_counter", i);
        }
    }

    /**
     * triesLeft receives the used-tries counter and the free button shows 5 minus it. The buy
     * button closes open map dialogs and then shows the offer; the free button only dismisses.
     */
    private void showTriesDialog(int triesLeft, boolean hasTriesLeft, String msg, final int zoomLevel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.buy_premium), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseControlActivity.this.mapView.closeDialogs();
                BaseControlActivity.this.onOfflineLimitReached(zoomLevel);
            }
        });
        String str = getString(R.string.default_cancel);
        if (hasTriesLeft) {
            str = getString(R.string.try_for_free) + " (" + (5 - triesLeft) + ")";
        }
        builder.setNegativeButton(str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void sendFirebaseEvent(String eventName) {
        this.analytics.logEvent(eventName, new Bundle());
    }

    /**
     * A null or empty paramText becomes load. The map is built on the calling thread and the
     * Flurry event is logged on the UI thread.
     */
    public void sendEvent(final String eventName, String eventParam, String paramText) {
        if (paramText == null || paramText.isEmpty()) {
            paramText = "load";
        }
        final Map<String, String> eventParams = new HashMap<>();
        eventParams.put(eventParam, paramText);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, eventParams);
            }
        });
    }

    /**
     * A stored name city.zip gives the Mobotex folder followed by city-gh/city.map.
     */
    public String getOfflineMapPath() {
        String offlineMapName = getOfflineMapName();
        return this.appHelper.getMobotexFolder() + offlineMapName + "-gh/" + offlineMapName + ".map";
    }

    /**
     * Removes every .zip occurrence from the stored name, not only a trailing one.
     */
    protected String getOfflineMapName() {
        return this.prefsManager.loadStringPreferences("offline_map_name").replace(".zip", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with request code 1001 go to the billing helper; this method passes all other
        // codes only to super.
        if (requestCode == 1001) {
            this.downloadController.handlePurchaseResult(resultCode, data);
        }
    }

    protected boolean offlineMapExists() {
        return new File(getOfflineMapPath()).exists();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.downloadController.unbind();
        this.mapSession.release();
    }

    /**
     * Below API 23 the permission is granted at install time.
     */
    protected boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
