package com.beldario.mapbinder;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1022.R;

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
 * (bottom, top). The host sets the database file, the storage folder and backgroundColor before
 * super.onCreate and supplies analytics, the app id, the location and what opening a region does.
 */
public abstract class BinderActivity extends AppCompatActivity {

    private static final String TAG = "BinderActivity";
    private static final String REGIONS_FILE = "relations2.json";
    private static final String EVENT_CLICK = "binder_click";
    /** How often the current region is checked again while the screen is shown. */
    private static final long LOCATION_CHECK_MS = 5000;

    /** Action bar and current-region colour; 0 keeps the theme's. */
    protected int backgroundColor;

    private File databaseFile;
    private String mobotexFolder;

    private final List<Region> regions = new ArrayList<>();
    private Region currentRegion;
    private TextView currentView;
    private ListView listView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable locationCheck = new Runnable() {
        @Override
        public void run() {
            showCurrentRegion();
            handler.postDelayed(this, LOCATION_CHECK_MS);
        }
    };

    /**
     * The host's database file. Kept for the host; the region list comes from relations2.json.
     */
    public void setDatabaseFile(File databaseFile) {
        this.databaseFile = databaseFile;
    }

    /**
     * The host's storage folder, ending with "/". Kept for the host like the database file.
     */
    public void setMobotexFolder(String mobotexFolder) {
        this.mobotexFolder = mobotexFolder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binder);
        currentView = (TextView) findViewById(R.id.binder_current);
        listView = (ListView) findViewById(R.id.binder_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (backgroundColor != 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            }
        }
        if (backgroundColor != 0) {
            currentView.setBackgroundColor(backgroundColor);
            currentView.setTextColor(Color.WHITE);
        }

        regions.clear();
        regions.addAll(loadRegions(new File(getFilesDir(), REGIONS_FILE)));
        List<String> names = new ArrayList<>();
        for (Region region : regions) {
            names.add(region.name);
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
        // The region this app already shows is marked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        String appId = getAppId();
        for (int i = 0; i < regions.size(); i++) {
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
                if (currentRegion != null) {
                    onRegionClick(currentRegion);
                }
            }
        });
        showCurrentRegion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked now and then again, as a fix may come after the screen opens.
        handler.removeCallbacks(locationCheck);
        handler.post(locationCheck);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(locationCheck);
        super.onPause();
    }

    private void onRegionClick(Region region) {
        if (isEventEnabled(EVENT_CLICK)) {
            logFlurryEvent(EVENT_CLICK, "region", region.id);
            logFirebaseEvent(EVENT_CLICK);
        }
        openRegion(region.id, region.name);
    }

    /**
     * Shows the first region (in file order) whose box strictly holds the location; a point on an
     * edge is outside. Hidden without a fix or without such a region.
     */
    private void showCurrentRegion() {
        if (currentView == null) {
            return;
        }
        currentRegion = null;
        Location location = getLocation();
        if (location != null) {
            for (Region region : regions) {
                if (region.contains(location.getLatitude(), location.getLongitude())) {
                    currentRegion = region;
                    break;
                }
            }
        }
        if (currentRegion != null) {
            currentView.setText(currentRegion.name);
            currentView.setVisibility(View.VISIBLE);
        } else {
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
            json = new JSONParser().parse(FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException | ParseException e) {
            Log.d(TAG, "No regions: " + e.toString());
            return result;
        }
        if (!(json instanceof JSONArray)) {
            return result;
        }
        for (Object item : (JSONArray) json) {
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject object = (JSONObject) item;
            Object id = object.get("id");
            Object name = object.get("name");
            if (id == null || name == null) {
                continue;
            }
            Region region = new Region(id.toString(), name.toString());
            Object left = object.get("coordinate_1");
            Object bottom = object.get("coordinate_2");
            Object right = object.get("coordinate_3");
            Object top = object.get("coordinate_4");
            if (left != null && bottom != null && right != null && top != null) {
                try {
                    region.setBox(Double.parseDouble(left.toString()), Double.parseDouble(bottom.toString()),
                            Double.parseDouble(right.toString()), Double.parseDouble(top.toString()));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Bad box of region " + region.id);
                }
            }
            result.add(region);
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

    private static class Region {
        final String id;
        final String name;
        private boolean hasBox = false;
        private double left;
        private double bottom;
        private double right;
        private double top;

        Region(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void setBox(double left, double bottom, double right, double top) {
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.top = top;
            hasBox = true;
        }

        boolean contains(double lat, double lon) {
            return hasBox && left < lon && lon < right && bottom < lat && lat < top;
        }
    }
}
