/*
 * Supplies a RecyclerView with three fixed text rows, each bound by position from a string
 * resource in ROWS into the platform's single-line list layout.
 */
package com.beldario.appid1022.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid1022.R;

/**
 * The point picker of the directions drawer: three fixed rows, in the order GetDirectionFragment
 * reports them to its host (0 my location, 1 the centre of the map, 2 a place from the history).
 * Clicks are taken by the fragment's RecyclerClickListener, so the rows set no listener.
 */
public class DirectionsAdapter extends RecyclerView.Adapter<DirectionsAdapter.RowHolder> {

    /**
     * Array order is row position, so reordering entries changes which index a click reports;
     * getItemCount follows the length.
     */
    private static final int[] ROWS = {
            R.string.directions_my_location,
            R.string.directions_map_center,
            R.string.directions_from_history
    };

    private final LayoutInflater inflater;

    public DirectionsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.text.setText(ROWS[position]);
    }

    @Override
    public int getItemCount() {
        return ROWS.length;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView text;

        RowHolder(View itemView) {
            super(itemView);
            // text1 is the only TextView in simple_list_item_1; caching it here spares a lookup on
            // every bind.
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
