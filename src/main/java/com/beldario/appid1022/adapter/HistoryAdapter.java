/*
 * Feeds a ListView from a position-keyed SparseArray of column maps, recycling two-line platform
 * rows and filling them from the name and address columns. getCount guards a null array, but
 * getItem and getView assume the array exists once the list asks for a row.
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
 * Rows of the search history (easy_search_history, EasySearchHistoryTable.ALL_COLUMNS), keyed
 * 0..n-1 by list position in the order they were selected (newest first). A row shows the name
 * and, below it, the address.
 */
public class HistoryAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * May be null: the list then has no rows.
     */
    private final SparseArray<HashMap<String, String>> rows;

    public HistoryAdapter(Context context, SparseArray<HashMap<String, String>> rows) {
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        // Lookup is by key, not index, so it relies on keys being exactly 0..n-1; a gap returns
        // null, which getView shows as an empty row.
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        HashMap<String, String> item = getItem(position);
        // A missing map or key becomes an empty string, so a recycled row never keeps text from an
        // earlier position.
        String name = item == null ? null : item.get("name");
        String address = item == null ? null : item.get("address");
        ((TextView) row.findViewById(android.R.id.text1)).setText(name == null ? "" : name);
        TextView addressView = row.findViewById(android.R.id.text2);
        // A row without an address shows the name alone.
        addressView.setText(address == null ? "" : address);
        // GONE rather than INVISIBLE makes the row shrink to one line; the VISIBLE branch restores
        // a recycled row that last held no address.
        addressView.setVisibility(address == null || address.isEmpty() ? View.GONE : View.VISIBLE);
        return row;
    }
}
