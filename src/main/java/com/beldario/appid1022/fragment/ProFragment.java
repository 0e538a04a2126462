/*
 * Premium purchase screen. It shows the app name with a PRO suffix, a pager of four
 * PremiumFragment pages, a buy button labelled with the price from Prefs, and a cancel button. The
 * host must implement NavigationListener. Buy calls onStepChanged with the "position" argument,
 * and cancel calls onAvoidanceChanged. The same position picks the pager page on every onResume,
 * so coming back to the screen returns to that page.
 */
package com.beldario.appid1022.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.LogUtils;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.listeners.NavigationListener;

public class ProFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach from the host context, which is cast to NavigationListener.
     */
    private NavigationListener listener;
    private ViewPager pager;

    /**
     * position names the page to open, 0 to 3 given the adapter's count of 4. It is also the value
     * passed to onStepChanged when Buy is pressed.
     */
    public static ProFragment newInstance(int position) {
        ProFragment fragment = new ProFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        LogUtils.debug("ProFragment", "onAttach");
        super.onAttach(context);
        try {
            listener = (NavigationListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("ProFragment", "onCreateView");
        View v = inflater.inflate(R.layout.premium, container, false);

        TextView name = v.findViewById(R.id.premium_title);
        // If the app name is "Guide", the title reads "Guide PRO".
        String appName = String.format("%s PRO", getString(R.string.app_name));
        name.setText(appName);

        // The title is hidden only on phones in landscape. Tablets, and phones in portrait, keep
        // it.
        if (!getResources().getBoolean(R.bool.isTablet) && !isPortrait()) {
            name.setVisibility(View.GONE);
        }

        pager = v.findViewById(R.id.premium_view_pager);
        // The adapter uses this fragment's child manager, so its pages come and go with this
        // fragment.
        PremiumPagerAdapter adapter = new PremiumPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Button buy = v.findViewById(R.id.premium_buy);
        // The label is built as "buy (price)". A null price is printed as "null".
        String price = Prefs.getPrice();
        String buyLabel = getString(R.string.buy);
        String labelWithPrice = String.format("%s (%s)", buyLabel, price);
        buy.setText(labelWithPrice);
        buy.setOnClickListener(this);
        Button cancel = v.findViewById(R.id.premium_cancel);
        cancel.setOnClickListener(this);

        return v;
    }

    /**
     * The page is chosen here rather than in onCreateView, so it is set again on every resume. The
     * arguments must be present, because getArguments is dereferenced.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        int position = args.getInt("position");
        LogUtils.debug("ProFragment", "position: " + position);
        pager.setCurrentItem(position);
    }

    /**
     * Any orientation other than portrait, including square or undefined, returns false.
     */
    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.premium_buy) {
            if (listener != null) {
                Bundle args = getArguments();
                int position = args.getInt("position");
                LogUtils.debug("ProFragment", "buy position: " + position);
                listener.onStepChanged(position);
            }
        } else if (id == R.id.premium_cancel) {
            if (listener != null) {
                listener.onAvoidanceChanged();
            }
        }
    }

    /**
     * Pages are created on demand, and each gets its index as "position". saveState returns an
     * empty bundle and restoreState does nothing, so the adapter carries no page state over. Pages
     * are rebuilt from their position argument.
     */
    private class PremiumPagerAdapter extends FragmentStatePagerAdapter {

        public PremiumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PremiumFragment fragment = new PremiumFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Four pages, one for each position that PremiumFragment handles (0 to 3).
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // Every page has an empty title.
            return "";
        }

        @Override
        public Parcelable saveState() {
            return new Bundle();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }
    }

}
