/*
 * Shows a grouped list of store entries fetched from a server. onCreate starts loadList, which
 * builds a request for the device language and runs it on OkHttp's background thread. The response
 * body is read there and handed back to the UI thread. populateList then parses the JSON into the
 * parallel groups and children lists that feed an ExpandableListView. Tapping a child opens its
 * store page with referrer parameters, and the progress bar shows from the start of the request
 * until the response or failure arrives.
 */
package com.beldario.appid1022.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beldario.appid1022.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBindActivity extends AppCompatActivity {
    ProgressBar progressBar;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();
    /**
     * Group rows, each a map with the key groupName; index i here lines up with index i in
     * children.
     */
    ArrayList<Map<String, String>> groups;
    /**
     * One list of child rows per group, each with cityName and packageName; the child click
     * handler reads packageName by group and child position.
     */
    ArrayList<ArrayList<Map<String, String>>> children;
    ArrayList<Map<String, String>> cities;

    ExpandableListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_binder);

        progressBar = findViewById(R.id.new_binder_progress);

        // Only failures raised while the request is being set up land here; network and parsing
        // errors arrive later on the callbacks.
        try{
            loadList();
        }catch (Exception e){
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.offline_maps));
        }
    }

    /**
     * Expects an array of objects with "country_name" and "country_array"; each array item has
     * "name" and "package". A missing key or a value of another type throws JSONException. A null
     * content returns and leaves the list unset.
     */
    public void populateList(String content) throws JSONException{
        if(content == null){
            return;
        }
        // A body that is not a JSON array, such as an error page, throws here, and the caller
        // shows the Json error toast.
        JSONArray array = new JSONArray(content);

        groups = new ArrayList<>();
        children = new ArrayList<>();

        for(int i = 0; i < array.length(); i++){
            JSONObject group = array.getJSONObject(i);

            HashMap<String, String> map = new HashMap<>();
            map.put("groupName", group.get("country_name").toString());
            groups.add(map);

            JSONArray childArray = group.getJSONArray("country_array");

            // A new list is made per group, so each group in children keeps its own rows.
            cities = new ArrayList<Map<String, String>>();

            for(int childIndex = 0; childIndex < childArray.length(); childIndex++){
                JSONObject child = childArray.getJSONObject(childIndex);
                HashMap<String, String> childMap = new HashMap<>();
                childMap.put("cityName", child.get("name").toString());
                childMap.put("packageName", child.get("package").toString());
                cities.add(childMap);
            }
            children.add(cities);
        }

        CityExpandableAdapter expandableAdapter = new CityExpandableAdapter(this, groups, children, cities);

        listView = findViewById(R.id.new_binder_listview);
        listView.setAdapter(expandableAdapter);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String packageLink = children.get(groupPosition).get(childPosition).get("packageName");

                try {
                    // Tries the store app's market scheme first and falls back to the web page
                    // when no activity handles it; both carry the same referrer query.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageLink + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageLink + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));
                }

                return false;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves the default expand and collapse behaviour of the group in
                // place.
                return false;
            }
        });
    }

    private void loadList() throws Exception{
        progressBar.setVisibility(View.VISIBLE);

        // Defaults to en; a device language matching one of the nine listed codes is used as is,
        // so pt gives pt and nl gives en.
        String locale = "en";

        if (Locale.getDefault().getLanguage().equals("de")) locale = "de";
        if (Locale.getDefault().getLanguage().equals("es")) locale = "es";
        if (Locale.getDefault().getLanguage().equals("fr")) locale = "fr";
        if (Locale.getDefault().getLanguage().equals("it")) locale = "it";
        if (Locale.getDefault().getLanguage().equals("ja")) locale = "ja";
        if (Locale.getDefault().getLanguage().equals("ko")) locale = "ko";
        if (Locale.getDefault().getLanguage().equals("pt")) locale = "pt";
        if (Locale.getDefault().getLanguage().equals("ru")) locale = "ru";
        if (Locale.getDefault().getLanguage().equals("zh")) locale = "zh";


        Request request = new Request.Builder().url("http://mt.catalog.example/appsRelations/api/getlist/lang/" + locale + "/module/5868/v/2").build();
        // The 15-second connect timeout is set on the shared client before the call is queued, so
        // it applies to this request.
        httpClient.setConnectTimeout(15, TimeUnit.SECONDS);

        // enqueue returns at once and the callbacks run on a background thread, which is why every
        // UI change is posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException throwable) {
                NewBindActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(NewBindActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // The body is read here, off the main thread, because reading it may block on the
                // network; only the resulting string crosses to the UI thread.
                final String res = response.body().string();

                NewBindActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.GONE);
                            // Non-success responses also reach onResponse, so their body goes
                            // through the same parse and can end in the Json error toast.
                            populateList(res);
                        } catch (JSONException e) {
                            Toast.makeText(NewBindActivity.this, "Json error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed on to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
