/*
 * Feeds a two-level expandable list from a list of groups and a parallel list of child lists,
 * where children.get(i) holds the rows under groups.get(i). Group rows show the "groupName" value
 * with an expand/collapse arrow, and child rows show "cityName". Both kinds of row inflate the
 * same layout and reuse recycled views.
 */
package com.beldario.appid1022.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1022.R;

import java.util.ArrayList;
import java.util.Map;

public class CityExpandableAdapter extends BaseExpandableListAdapter {

    ArrayList<Map<String, String>> groups;
    ArrayList<ArrayList<Map<String, String>>> children;
    Context context;
    ArrayList<Map<String, String>> headerItems;

    public CityExpandableAdapter(Context context, ArrayList<Map<String, String>> groups,
                                 ArrayList<ArrayList<Map<String, String>>> children, ArrayList<Map<String, String>> headerItems) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.headerItems = headerItems;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Requires one child list per group index; a shorter children list throws
        // IndexOutOfBoundsException.
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they change whenever the lists change, which is why
        // hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // A recycled view is reused as it is; only a null view is inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.standart_listview_item, viewGroup, false);
        }
        TextView textView = view.findViewById(R.id.standart_listview_item_text);
        textView.setText(groups.get(groupPosition).get("groupName"));

        ImageView arrow_image = view.findViewById(R.id.standart_listview_item_icon);
        arrow_image.setVisibility(View.VISIBLE);
        // An expanded group shows the right chevron, and a collapsed group shows the expand-more
        // icon.
        if(isExpanded)
            arrow_image.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
        else
            arrow_image.setImageResource(R.drawable.ic_expand_more_grey600_24dp);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.standart_listview_item, viewGroup, false);
        }
        TextView textView = view.findViewById(R.id.standart_listview_item_text);
        // Child rows leave the icon untouched, so its visibility is whatever the layout or a
        // recycled view already had.
        textView.setText(children.get(groupPosition).get(childPosition).get("cityName"));

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be clicked.
        return true;
    }

}
