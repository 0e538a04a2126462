/*
 * One page of the premium feature carousel. The "position" argument, set by ProFragment's pager
 * adapter, picks an icon and a title string for one of four features. Positions 0 to 3 each have a
 * page. Any other value leaves the layout's defaults in place. The two state callbacks only log
 * and keep nothing of their own.
 */
package com.beldario.appid1022.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.LogUtils;

public class PremiumFragment extends Fragment {

    private ImageView iconView;
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.premium_fragment, container, false);
        iconView = v.findViewById(R.id.premium_fragment_iv);
        titleView = v.findViewById(R.id.premium_fragment_tv);

        // The arguments are read without a null check. getInt returns 0 for a missing key, which
        // shows the first feature.
        Bundle args = getArguments();
        int position = args.getInt("position");
        if (position == 0) {
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_balance_black_24dp));
            titleView.setText(getString(R.string.many_articles_about_landmarks_with_photos));
        } else if (position == 1){
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions_black_24dp));
            titleView.setText(getString(R.string.offline_routing));
        } else if (position == 2){
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_black_24dp));
            titleView.setText(getString(R.string.offline_address_search));
        } else if (position == 3){
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_mood_black_24dp));
            titleView.setText(getString(R.string.no_ads));
        }

        return v;
    }

    /**
     * Nothing extra is saved, because each view creation rebuilds the page from its arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.debug("PremiumFragment", "onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LogUtils.debug("PremiumFragment", "onViewStateRestored");
    }

}
