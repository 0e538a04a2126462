/*
 * Lists catalog maps in a ListView, one recycled single-line platform row per position-keyed
 * column map, showing the name column for the language fixed at construction. getCount tolerates a
 * null array; getItem and getView expect it to exist.
 */
package com.beldario.appid1022.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Rows of the map catalog (map_list_first or map_list), keyed 0..n-1 by list position as
 * DbManager.select returns them. Each row shows its map_name_<language> column.
 */
public class MapListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Null while no catalog table has been read: the list then has no rows.
     */
    private final SparseArray<HashMap<String, String>> entries;
    /**
     * Suffix of the name column; a language with no such column gives blank rows, not a failure.
     */
    private final String language;

    public MapListAdapter(Context context, SparseArray<HashMap<String, String>> entries, String language) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
        this.language = language;
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        // Key lookup: position 2 reads key 2, and a missing key returns null, which getView turns
        // into an empty row.
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        HashMap<String, String> entry = getItem(position);
        // For language "en" this reads map_name_en; a null name is set as "" so recycled text is
        // cleared.
        String name = entry == null ? null : entry.get("map_name_" + language);
        ((TextView) row.findViewById(android.R.id.text1)).setText(name == null ? "" : name);
        return row;
    }
}
