/*
 * Loads the region list once in onCreate, maps list rows to regions by index, and marks the row
 * whose id equals getAppId. The current region is worked out again in onResume and whenever the
 * host calls showCurrentRegion. The field is cleared, RegionBindHelper is asked, and whatever its
 * listener stored in currentRegion decides whether the line is shown. Both the list and the
 * current-region line route taps through onRegionClick, which logs only when isEventEnabled allows
 * and then calls openRegion.
 */
package com.beldario.mapbinder;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.binder_module.RegionBindHelper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.listeners.PairListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The region binder screen: every region the app knows, with the one holding the device position
 * on top as the current one. A tap on a region is logged and handed to openRegion.
 * <p>
 * The regions are relations2.json in the app's files directory (saved by BinderService), a JSON
 * array of objects with "id", "name" and the box "coordinate_1".."coordinate_4": coordinate_1 and
 * coordinate_3 bound the longitude (left, right), coordinate_2 and coordinate_4 the latitude
 * (bottom, top); RegionBindHelper.findRegion picks the current one. The host sets backgroundColor
 * before super.onCreate and supplies analytics, the app id, the location and what opening a region
 * does.
 */
public abstract class BinderActivity extends AppCompatActivity {

    private static final String TAG = "BinderActivity";
    private static final String REGIONS_FILE = "relations2.json";
    private static final String EVENT_CLICK = "binder_click";

    /** Action bar and current-region colour; 0 keeps the theme's. */
    protected int backgroundColor;

    /**
     * Filled only in onCreate. Its order matches the adapter's names, so a row position indexes
     * this list directly.
     */
    private final List<Region> regions = new ArrayList<>();
    /**
     * Set only by the RegionBindHelper listener and reset at the start of each showCurrentRegion.
     * Null means no current region.
     */
    private Region currentRegion;
    private TextView currentView;
    private ListView listView;
    private RegionBindHelper regionFinder;

    /**
     * The host's database file. Not used: the region list comes from relations2.json.
     */
    public void setDatabaseFile(File databaseFile) {
    }

    /**
     * The host's storage folder, ending with "/". Not used, like the database file.
     */
    public void setMobotexFolder(String mobotexFolder) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binder);
        currentView = findViewById(R.id.binder_current);
        listView = findViewById(R.id.binder_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (backgroundColor != 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            }
        }
        if (backgroundColor != 0) {
            currentView.setBackgroundColor(backgroundColor);
            // White text keeps the name readable on the coloured background.
            currentView.setTextColor(Color.WHITE);
        }

        regions.clear();
        // A missing or malformed file gives an empty list, so the screen shows no rows instead of
        // failing.
        regions.addAll(loadRegions(new File(getFilesDir(), REGIONS_FILE)));
        List<String> names = new ArrayList<>();
        for (Region region : regions) {
            names.add(region.name);
        }
        // simple_list_item_activated_1 draws a checked row as activated, which is how the app's
        // own region appears marked.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
        // The region this app already shows is marked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        String appId = getAppId();
        for (int i = 0; i < regions.size(); i++) {
            // Ids are compared as strings, so a numeric JSON id 7 matches an app id of "7". Only
            // the first match is checked.
            if (regions.get(i).id.equals(appId)) {
                listView.setItemChecked(i, true);
                break;
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRegionClick(regions.get(position));
            }
        });
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The line is tappable only after a region was found, and otherwise it is hidden
                // anyway.
                if (currentRegion != null) {
                    onRegionClick(currentRegion);
                }
            }
        });
        // The helper is created after the views, so the showCurrentRegion call in onResume finds
        // both.
        regionFinder = new RegionBindHelper(new MyPreferencesManager(this));
        regionFinder.setListener(new PairListener() {
            @Override
            public void onRegionFound(String title, String id) {
                currentRegion = new Region(id, title);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCurrentRegion();
    }

    private void onRegionClick(Region region) {
        // Analytics are skipped when the host disables the event, but openRegion runs either way.
        if (isEventEnabled(EVENT_CLICK)) {
            logFlurryEvent(EVENT_CLICK, "region", region.id);
            logFirebaseEvent(EVENT_CLICK);
        }
        openRegion(region.id, region.name);
    }

    /**
     * Shows the first region (in file order) whose box strictly holds the location; a point on an
     * edge is outside. Hidden without a fix or without such a region. The host calls it again on
     * each new fix.
     */
    protected void showCurrentRegion() {
        // Returns early when called before onCreate has set up the views and the helper.
        if (currentView == null) {
            return;
        }
        // Cleared first, so a region from an earlier fix is never shown after the device leaves
        // every box.
        currentRegion = null;
        Location location = getLocation();
        if (location != null) {
            try {
                regionFinder.findRegion(location.getLatitude(), location.getLongitude(),
                        new File(getFilesDir(), REGIONS_FILE).getPath());
            } catch (RuntimeException e) {
                // A failed search only logs. The line is then updated from whatever currentRegion
                // holds.
                Log.d(TAG, "Unreadable regions: " + e.toString()); // a box that is not a number
            }
        }
        if (currentRegion != null) {
            currentView.setText(currentRegion.name);
            currentView.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden, so no old name stays in the view.
            currentView.setText("");
            currentView.setVisibility(View.GONE);
        }
    }

    /**
     * The regions with an id and a name, in file order; none when the file is missing or not a
     * JSON array. A region without a readable box is listed but never current.
     */
    private static List<Region> loadRegions(File file) {
        List<Region> result = new ArrayList<>();
        Object json;
        try {
            // FileUtils reads the whole file as UTF-8. A missing file raises IOException, which
            // ends here with an empty list.
            json = new JSONParser().parse(FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException | ParseException e) {
            Log.d(TAG, "No regions: " + e.toString());
            return result;
        }
        if (!(json instanceof JSONArray)) {
            return result;
        }
        for (Object item : (JSONArray) json) {
            // Entries that are not objects are skipped without ending the load.
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject object = (JSONObject) item;
            Object id = object.get("id");
            Object name = object.get("name");
            // Entries without an id or a name are dropped. Other keys, the box among them, are not
            // checked here.
            if (id == null || name == null) {
                continue;
            }
            // toString turns json-simple's Long for a numeric id into its digits, so 7 becomes
            // "7".
            result.add(new Region(id.toString(), name.toString()));
        }
        return result;
    }

    protected abstract void logFlurryEvent(String eventName, String paramName, String paramValue);

    protected abstract void logFirebaseEvent(String eventName);

    /**
     * Called on a tap on a region, after the event is logged.
     */
    public abstract void openRegion(String regionId, String regionTitle);

    /**
     * The device position, or null without a fix.
     */
    protected abstract Location getLocation();

    /**
     * Whether the named event is logged.
     */
    protected abstract boolean isEventEnabled(String event);

    public abstract String getAppId();

    /**
     * Pairs an id with a display name. Instances come from the file or from the helper's listener.
     */
    private static class Region {
        final String id;
        final String name;

        Region(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
