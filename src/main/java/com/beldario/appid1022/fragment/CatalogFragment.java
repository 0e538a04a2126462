/*
 * Shows either a two-level catalog of maps read from a local database or the saved search-history
 * rows in one ListView, and hands each choice to the host activity through RouteListener.
 * onCreateView loads the history once, wires the row clicks and the mode switch, and adds a
 * download footer when no "patch" expansion file path is found. It then shows history in selection
 * mode, or otherwise calls refreshList. refreshList lists the top-level entries while parentMapId
 * is null and that parent's children once it is set, and it sets firstLevel so that a click either
 * drills down or opens the map. setSelectionMode must be called before the view is created,
 * because onCreateView reads it.
 */
package com.beldario.appid1022.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.beldario.appid1022.R;
import com.beldario.appid1022.adapter.HistoryAdapter;
import com.beldario.appid1022.adapter.MapListAdapter;
import com.beldario.appid1022.database.EasySearchHistoryTable;
import com.beldario.appid1022.database.MapList;
import com.beldario.appid1022.database.MapListFirst;
import com.beldario.appid1022.expansion.ApkExpansionLoader;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.listeners.RouteListener;
import com.beldario.appid1022.start.StartActivity;

import java.util.HashMap;

public class CatalogFragment extends Fragment implements View.OnClickListener{
    /**
     * Catalog rows keyed by list position. Each refreshList that finds the catalog table replaces
     * them. They stay null until then, and a null value sends clicks to the history branch.
     */
    private SparseArray<HashMap<String, String>> mapEntries;
    /**
     * Search-history rows keyed by list position, newest first because they are ordered by _id
     * DESC. They are reloaded on each onCreateView.
     */
    SparseArray<HashMap<String, String>> historyRows;

    private RouteListener listener;
    private int topPadding;
    private ListView listView;
    private String language = "en";
    /**
     * Null while the top level is shown. It holds a clicked top-level map_id while that entry's
     * children are listed.
     */
    private String parentMapId = null;
    /**
     * True while top-level entries are listed, so onMapSelected drills down instead of opening the
     * map.
     */
    private boolean firstLevel;
    private Switch modeSwitch;
    private LinearLayout upButtonLayout;
    private MyPreferencesManager preferences;
    private LinearLayout downloadDataLayout;
    private Helper helper;
    private String appId = "";

    /**
     * In selection mode the switch is hidden, the history list is always used, and server rows
     * report a point to the listener instead of opening a place.
     */
    private boolean selectionMode = false;
    private boolean fromPoint = false;

    public static CatalogFragment newInstance(){
        return new CatalogFragment();
    }

    @Override
    public void onAttach(Context context) {
        Log.d("CatalogFragment", "onAttach");
        super.onAttach(context);

        try {
            // The host must implement RouteListener. The cast fails at attach time instead of at
            // the first click.
            listener = (RouteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RouteListener");
        }
    }

    /**
     * Возвращает созданную ВЬюГруппу
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("CatalogFragment", "onCreateView");

        //При появлении клавиатуры окно меняет размер
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        helper = new Helper(getContext());
        // The language code picks the name column that is read and sorted on, e.g. "en" gives
        // map_name_en.
        language = helper.getPersistLang();


        // Создаём вьюшку
        View view = inflater.inflate(R.layout.catalog_fragment, container, false);



        //Внутри вьюшки нужно найти вьюГруп
        LinearLayout catalogFragmentContainer = view.findViewById(R.id.catalog_fragment_container);



        preferences = new MyPreferencesManager(getContext());

        listView = view.findViewById(R.id.catalog_fragment_listView);



        catalogFragmentContainer.setPadding(0, topPadding, 0, 0);
        // History is loaded before the listeners are set, so showHistory has rows as soon as the
        // switch or selection mode asks for them.
        loadHistory();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                // Clicks use the history rows when the switch shows history, when no catalog has
                // been loaded, or in selection mode. Otherwise they use the catalog rows.
                if(modeSwitch.isChecked() || mapEntries == null || selectionMode){
                    if(historyRows == null){ return;}
                    // A position with no row, such as the download footer, gives null and ends in
                    // the toast.
                    HashMap<String, String> map = historyRows.get(position);

                    if(map != null){
                        String mapId = map.get("map_id");
                        String serverId = map.get("server_id");
                        String mapName = map.get("map_name_" + language);
                        Log.d("CatalogFragment", "mapId = " + mapId);
                        Log.d("CatalogFragment", "serverId= " + serverId);
                        // A row can carry a map_id, a server_id or both. Each id that is present
                        // and non-empty triggers its own action.
                        if (mapId != null && !mapId.isEmpty()) {
                            openMap(mapId, mapName);
                        }

                        if (serverId != null && !serverId.isEmpty()) {
                            if(selectionMode){
                                String latitude = map.get("latitude");
                                String longitude = map.get("longitude");
                                String name  = map.get("name");

                                // The flag is passed through unchanged from setFromPoint.
                                listener.onHistoryPointChosen(latitude, longitude, name, fromPoint);
                            }
                            else {
                                openServerMap(serverId);
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), "History is empty", Toast.LENGTH_LONG ).show();
                    }
                    return;
                }

                // A null row, such as the footer position, is ignored.
                HashMap<String, String> data = mapEntries.get(position);
                if(data == null){ return;}
                String mapId = data.get("map_id");
                String mapName = data.get("map_name_" + language);
                onMapSelected(mapId, mapName);

            }
        });

        upButtonLayout = view.findViewById(R.id.catalog_fragment_up_button_layout);
        upButtonLayout.setOnClickListener(this);
        modeSwitch = view.findViewById(R.id.catalog_fragment_switch);
        // Checking the switch shows history and relabels it to lead back to the directory.
        // Unchecking it reloads the catalog at its current level.
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("CatalogFragment", "isChecked = " + isChecked);
                if(isChecked){
                    modeSwitch.setText(getString(R.string.directory));
                    showHistory();
                } else {
                    modeSwitch.setText(getString(R.string.history));
                    refreshList();
                }
            }

        });
        appId = new Settings().getAppId(getContext());
        // The key includes the app id, e.g. app id "x" gives "sqlite_hash_x".
        String sqlHashPrefKey = "sqlite_hash_" + appId;
        preferences.loadStringPreferences(sqlHashPrefKey);
        // The loader is only asked for a file path here, so its status callback does nothing.
        ApkExpansionLoader apkExpansionLoader = new ApkExpansionLoader(getContext(), appId, preferences) {
            @Override
            public void updateZipStatus(String status) {
            }

        };


        String obbDbPath = apkExpansionLoader.getAPKExpansionFiles("patch");
        Log.d("CatalogFragment", "obbDbPath: " + obbDbPath);
        // An empty path means no patch expansion file was found, so a footer button offers to
        // download the data.
        if(obbDbPath.isEmpty()){
            addDownloadDataButton();
        }
        // This runs after the footer has been added, so refreshList can show or hide it.
        if(selectionMode){
            modeSwitch.setVisibility(View.GONE);
            showHistory();
        } else {
            modeSwitch.setVisibility(View.VISIBLE);
            refreshList();
        }
        return view;
    }

    public void setFromPoint(boolean fromPoint){
        this.fromPoint = fromPoint;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }
    /**
     * This only rewinds to the top level. The list changes on the next refreshList, as
     * resetAndRefresh does.
     */
    public void resetSelection(){
        parentMapId = null;
        firstLevel = false;
    }
    /**
     * The table is created if needed before the select, and the database is closed once the rows
     * are in memory.
     */
    private void loadHistory() {
        EasySearchHistoryTable table = new EasySearchHistoryTable(getContext());
        table.createTableIfNotExists();
        historyRows = table.select(table.ALL_COLUMNS, "_id DESC");
        table.closeDatabase();

    }

    private void showHistory() {
        HistoryAdapter adapter = new HistoryAdapter(getContext(), historyRows);
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds the catalog adapter from the database file named by Settings, with both levels
     * sorted by localized name ascending. When there is no file name or no catalog table, it falls
     * back to whatever mapEntries already holds.
     */
    public void refreshList(){
        MapListAdapter adapter;
        Settings settings = new Settings();


        String dbName = settings.getDbFileName(getContext(), "CatalogFragment");
        // An empty name means no data file yet: no catalog table then, and no database to open.
        MapListFirst mapListFirst = dbName.isEmpty() ? null : new MapListFirst(getContext(), dbName);

        Log.d("CatalogFragment", "Is exist: " + (mapListFirst != null && mapListFirst.isTableExistsWithoutCreating()));

        if (mapListFirst != null && mapListFirst.isTableExistsWithoutCreating()) {
            // At the top level the switch is available and the up button is hidden.
            if (parentMapId == null) {
                modeSwitch.setVisibility(View.VISIBLE);
                upButtonLayout.setVisibility(View.GONE);

                String[] columns = {
                        "map_id",
                        "map_name_" + language
                };
                String orderBy = "map_name_" + language + " ASC";
                mapEntries = mapListFirst.select(columns, orderBy);
                Log.d("CatalogFragment", "mapIdes.size(): " + mapEntries.size());
                mapListFirst.closeDatabase();
                adapter = new MapListAdapter(getContext(), mapEntries, language);
                // Clicks on these rows drill down, and the download footer is shown again.
                firstLevel = true;
                showDownloadButton();
            } else {
                // On the second level the switch is hidden and the up button is shown, so the way
                // back is the up button, which calls resetAndRefresh.
                modeSwitch.setVisibility(View.GONE);
                upButtonLayout.setVisibility(View.VISIBLE);
                MapList mapList = new MapList(getContext(), dbName);

                String[] selectColumns = {
                        "map_id",
                        "map_name_" + language
                };
                String[] args = {
                        parentMapId
                };
                String orderBy = "map_name_" + language + " ASC";
                // Children are the rows whose map_id_first equals the parent id. For example,
                // parentMapId "7" lists every row with map_id_first "7".
                mapEntries = mapList.select(selectColumns, "map_id_first=?", args, orderBy);
                mapList.closeDatabase();
                // mapListFirst was opened for the existence check, so it is closed here as well.
                mapListFirst.closeDatabase();
                firstLevel = false;

                adapter = new MapListAdapter(getContext(), mapEntries, language);
                hideDownloadButton();
            }

        } else {
            // Without a catalog table the adapter wraps the previous mapEntries, which may still
            // be null.
            Log.d("CatalogFragment", "mapListFirst is empty: " + mapEntries);
            adapter = new MapListAdapter(getContext(), mapEntries, language);
        }
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);

    }

    /**
     * Null-checked because the footer exists only when addDownloadDataButton has run.
     */
    private void hideDownloadButton(){
        if(downloadDataLayout != null){
            downloadDataLayout.setVisibility(View.GONE);
        }
    }

    private void showDownloadButton(){
        if(downloadDataLayout != null){
            downloadDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the download row against listView for its layout params and adds it as a list
     * footer. This needs listView to be set first.
     */
    private void addDownloadDataButton() {
        if(listView != null){
            Log.d("CatalogFragment", "addDownloadDataButton");
            //add child

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.download_data, listView, false);

            downloadDataLayout = rowView.findViewById(R.id.download_data_container);
            Button downloadDataBtn = rowView.findViewById(R.id.download_data_btn);
            downloadDataBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CatalogFragment", "onClick");
                    // With enough free space, the database is flagged for update and StartActivity
                    // is launched. Otherwise the sizes are shown in a toast.
                    if(helper.isHaveFreeSpaceForDb(preferences)){
                        preferences.saveIntPreferences("is_db_need_update", 1);
                        Intent intent = new Intent(getContext(),StartActivity.class);
                        startActivity(intent);
                    } else {
                        showNoSpaceError();
                    }
                }
            });
            listView.addFooterView(rowView);
        }
    }

    private void showNoSpaceError() {
        long dbSize = helper.getDbSize(preferences);
        long totalSpace= helper.getTotalSpaceOnStorage();
        // Bytes are shown in whole megabytes by integer division. For example, 5,000,000 bytes
        // gives 5,000,000 / 1024 = 4882, then / 1024 = 4 Mb.
        Toast.makeText(getContext(),"Error. No free space. You have: " + totalSpace/1024/1024 + " Mb. You need: " + dbSize/1024/1024 + " Mb.", Toast.LENGTH_LONG).show();

    }


    /**
     * onCatalogItemChosen fires before both drill-down and opening.
     */
    private void onMapSelected(String mapId, String mapName) {
        Log.d("CatalogFragment", "mapId = " + mapId);
        listener.onCatalogItemChosen();
        // The level is decided by firstLevel as set by the last refreshList.
        if (firstLevel) {
            parentMapId = mapId;
            refreshList();
        } else {
            openMap(mapId, mapName);
        }
    }

    /**
     * The catalog is closed and its places are cleared before the map opens. onMapOpened then
     * passes the localized name.
     */
    private void openMap(String mapId, String mapName) {
        listener.closeCatalog();
        listener.onCatalogItemChosen();
        listener.clearCatalogPlaces();
        listener.openCatalogMap(mapId);
        listener.onMapOpened(true, mapName);
    }

    /**
     * Same order as openMap, but this opens a place by its server id and reports onPlaceOpened.
     */
    private void openServerMap(String serverId) {
        listener.closeCatalog();
        listener.onCatalogItemChosen();
        listener.clearCatalogPlaces();
        listener.openPlace(serverId);
        listener.onPlaceOpened();
    }

    private void resetAndRefresh() {
        resetSelection();
        refreshList();
    }

    /**
     * Only the up-button layout is registered with this listener.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        switch (viewId) {
            case R.id.catalog_fragment_up_button_layout:
                resetAndRefresh();
                break;

            default:
                break;
        }

    }
}
