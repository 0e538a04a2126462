/*
 * Shows one marker's details in a panel that keeps its content in fields, so the content outlives
 * the views. Every setter stores its value and then calls applyViews or refreshPages, and both do
 * nothing while no view exists. A typical run is showMarker, then setState(STATE_LOADING), then
 * setContentId, then setName and setDescription, and finally setPhotos, which turns loading into
 * open. acceptsContent drops any details whose content id does not match the shown marker's server
 * id. Because the pager adapter answers POSITION_NONE, every change rebuilds all pages from the
 * current description and photos.
 */
package com.beldario.appid1022.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.LogUtils;
import com.beldario.appid1022.listeners.MarkerListener;
import com.beldario.appid1022.objects.Marker;

import java.util.HashMap;

/**
 * Marker detail panel over the map: the marker's name, a spinner while its details load, then a
 * pager with a text page (InfoWindowPagerFragment) and one PicFragment per photo. The host must
 * implement MarkerListener.
 * <p>
 * States: STATE_LOADING, STATE_OPEN, STATE_HIDDEN; any other value (0 at start) counts as closed.
 * The panel is shown by setState(STATE_LOADING or STATE_OPEN) and hidden by hide() or
 * setVisible(false).
 */
public class InfoWindowFragment extends Fragment {

    /**
     * Tag for the LogUtils debug lines written in onAttach and onCreateView.
     */
    static final String TAG = "InfoWindowFragment";

    public static final int STATE_LOADING = 3;
    public static final int STATE_OPEN = 4;
    public static final int STATE_HIDDEN = 5;

    private MarkerListener listener;

    private TextView titleView;
    private ProgressBar progressBar;
    private ViewPager pager;
    private PagesAdapter adapter;

    /**
     * state only decides whether the spinner shows, and visible only decides whether the root
     * shows; the two are stored apart, so a panel can be hidden while its state is still
     * STATE_OPEN.
     */
    private int state = 0;
    private boolean visible = false;
    private Marker marker;
    private String name = "";
    private String description = "";
    /**
     * The adapter reads photos by index through valueAt, so pages follow key order; keys 0, 1 and
     * 2 become pages 1, 2 and 3.
     */
    private SparseArray<HashMap<String, String>> photos = new SparseArray<>();
    /**
     * Server id of the marker whose details are arriving, set by setId before them; null until
     * then.
     */
    private String contentId;

    /**
     * @param colour   title colour; 0 keeps the layout's
     * @param mapName  name of the map the markers belong to
     * @param extra    extra info, "" from the map screen
     * @param mapKey   key of that map
     * @param mapType  type of that map
     */
    public static InfoWindowFragment newInstance(int colour, String mapName, String extra, String mapKey, int mapType) {
        // The values go into arguments so they survive the fragment being recreated; of these,
        // onCreateView reads only titleColor.
        InfoWindowFragment fragment = new InfoWindowFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", colour);
        args.putString("map_name", mapName);
        args.putString("extra", extra);
        args.putString("map_key", mapKey);
        args.putInt("map_type", mapType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        LogUtils.debug(TAG, "onAttach");
        super.onAttach(context);
        // Attaching to a context that is not a MarkerListener fails with ClassCastException.
        try {
            listener = (MarkerListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement MarkerListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.infowindow_fragment, container, false);
        titleView = v.findViewById(R.id.infowindow_fragment_title);
        progressBar = v.findViewById(R.id.infowindow_fragment_pb);
        pager = v.findViewById(R.id.infowindow_fragment_pager);

        Bundle args = getArguments();
        // A missing argument bundle counts as colour 0, which keeps the layout's title colour.
        int titleColor = args == null ? 0 : args.getInt("titleColor");
        if (titleColor != 0) {
            titleView.setTextColor(titleColor);
        }
        // A long press on the name opens the marker for editing (EditPointActivity via the host).
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false reports the long press as unhandled when there is no host or no
                // marker to edit.
                if (listener == null || marker == null) {
                    return false;
                }
                listener.onEditMarker(marker);
                return true;
            }
        });

        // Pages belong to this fragment, so they go with it.
        adapter = new PagesAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        applyViews();
        // getView() is still null here, so applyViews cannot hide a window that is not open yet.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public void onDestroyView() {
        // The view references are cleared so that applyViews and refreshPages return early instead
        // of touching views that are gone; the marker content is kept.
        super.onDestroyView();
        titleView = null;
        progressBar = null;
        pager = null;
        adapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With listener null, a long press does nothing, and text pages built from now on get a
        // null listener.
        listener = null;
    }

    /**
     * Loads a marker into the panel: its name as the title, details cleared until they arrive.
     */
    public void showMarker(Marker marker) {
        this.marker = marker;
        // A null marker leaves the panel with an empty title and no details.
        this.name = marker == null ? "" : marker.getName();
        this.description = "";
        // A fresh array is made so the previous marker's photo pages disappear, and an array
        // passed to setPhotos earlier is left untouched.
        this.photos = new SparseArray<>();
        // Clearing the id makes acceptsContent accept all details again until setContentId names a
        // marker.
        this.contentId = null;
        // Pages are rebuilt before moving to page 0, so the pager lands on the new text page and
        // not on an old photo page.
        refreshPages();
        if (pager != null) {
            pager.setCurrentItem(0);
        }
        applyViews();
    }

    public Marker getMarker() {
        return marker;
    }

    /**
     * Records whose details arrive next; details for another marker than the shown one are then
     * ignored.
     */
    public void setContentId(String serverId) {
        // For example, if the shown marker's server id is "a" and this is called with "b", the
        // setName, setDescription and setPhotos calls that follow are ignored.
        this.contentId = serverId;
    }

    public void setName(String name) {
        if (!acceptsContent()) {
            return;
        }
        this.name = name == null ? "" : name;
        applyViews();
    }

    /**
     * The text of the first page.
     */
    public void setDescription(String description) {
        if (!acceptsContent()) {
            return;
        }
        this.description = description == null ? "" : description;
        refreshPages();
    }

    /**
     * The photos, keyed 0..n-1, each with "pic_url", "owner", "license" and "original". They are
     * the last part of a marker's details, so the panel switches from loading to open.
     */
    public void setPhotos(SparseArray<HashMap<String, String>> photos) {
        if (!acceptsContent()) {
            return;
        }
        this.photos = photos == null ? new SparseArray<HashMap<String, String>>() : photos;
        // Only STATE_LOADING moves on to STATE_OPEN; STATE_HIDDEN and 0 stay as they are.
        if (state == STATE_LOADING) {
            state = STATE_OPEN;
        }
        refreshPages();
        applyViews();
    }

    /**
     * Redraws the title and the pages.
     */
    public void refresh() {
        refreshPages();
        applyViews();
    }

    /**
     * No details will arrive (no connection or a failed request): stop loading and show what the
     * panel has.
     */
    public void stopLoading() {
        if (state == STATE_LOADING) {
            state = STATE_OPEN;
        }
        applyViews();
    }

    /**
     * Loading and open also show the panel.
     */
    public void setState(int state) {
        // Other states leave visible unchanged, so STATE_HIDDEN alone does not hide the panel;
        // hide() does that.
        this.state = state;
        if (state == STATE_LOADING || state == STATE_OPEN) {
            visible = true;
        }
        applyViews();
    }

    public int getState() {
        return state;
    }

    public void hide() {
        setVisible(false);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        applyViews();
    }

    private boolean acceptsContent() {
        // Content is accepted when no id was recorded, when there is no marker, or when the ids
        // are equal, for example contentId "a" with server id "a".
        return contentId == null || marker == null || contentId.equals(marker.getServerId());
    }

    private void applyViews() {
        View root = getView();
        // titleView is null before onCreateView and after onDestroyView; progressBar is set and
        // cleared along with it, so checking titleView covers both.
        if (root == null || titleView == null) {
            return;
        }
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
        titleView.setText(name);
        // The spinner shows only in STATE_LOADING, whatever the visibility.
        progressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
    }

    private void refreshPages() {
        if (adapter != null) {
            // This makes the pager ask getItemPosition about every page, and the POSITION_NONE
            // answer makes it rebuild them all.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Page 0 is the text, pages 1..n the photos. Pages are rebuilt on every change.
     */
    private class PagesAdapter extends FragmentStatePagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                // The text page receives the description when it is built, which is why every
                // change to the description has to rebuild the pages.
                return InfoWindowPagerFragment.newInstance(description);
            }
            // The position is an index and not a key: page 1 is the entry with the smallest key.
            HashMap<String, String> photo = photos.valueAt(position - 1);
            Bundle args = new Bundle();
            // A key missing from the photo's map is passed on as null.
            args.putString("pic_url", photo.get("pic_url"));
            args.putString("owner", photo.get("owner"));
            args.putString("license", photo.get("license"));
            args.putString("original", photo.get("original"));
            PicFragment fragment = new PicFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // The text page gets its listener here, also when it was restored rather than built.
            if (item instanceof InfoWindowPagerFragment) {
                ((InfoWindowPagerFragment) item).setListener(listener);
            }
            return item;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marking every page as gone on each notifyDataSetChanged discards the old pages,
            // which hold stale description or photo arguments.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            // With no photos there is only the text page.
            return 1 + photos.size();
        }
    }
}
