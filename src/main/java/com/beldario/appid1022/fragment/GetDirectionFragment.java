/*
 * A directions panel that slides in from above, with start and destination buttons, a car/walk
 * toggle and a bottom sheet of point sources. Every action is forwarded to the host through
 * MapStateListener. Pressing the start or destination button records which end is being set in
 * fromMode, then expands the sheet over a dark backdrop. Choosing row 0, 1 or 2 calls
 * useMyLocation, useMapCenter or pickFromHistory with that flag, then collapses the sheet. The
 * drawer color, the stored button texts and fillPointsOnOpen are read in onCreateView, so their
 * setters must run before the view is built.
 */
package com.beldario.appid1022.fragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldario.appid1022.R;
import com.beldario.appid1022.adapter.DirectionsAdapter;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.listeners.MapStateListener;
import com.beldario.appid1022.ui.RecyclerClickListener;

public class GetDirectionFragment extends Fragment implements View.OnClickListener {

    /**
     * Applied once, in onCreateView. A later change needs a new view.
     */
    private int drawerColor = 0;
    private BottomSheetBehavior sheetBehavior;
    private View blackBackground;
    private MapStateListener callback;
    /**
     * True while the sheet is picking the start point, false while it is picking the destination.
     */
    private boolean fromMode = false;
    private Button fromButton;
    private Button toButton;
    private Button generateButton;
    /**
     * 190 dp converted to pixels. This is the offset animateIn starts from.
     */
    private int drawerHeight = 0;
    private LinearLayout drawerLayout;
    /**
     * Stored texts are applied only when non-empty; otherwise the layout's own button text stays.
     */
    private String fromText = "";
    private String toText = "";
    private ImageView carButton;
    private ImageView walkButton;
    /**
     * When true, fillStartPoint and fillDestination fire every time the view is created.
     */
    private boolean fillPointsOnOpen = true;

    @Override
    public void onAttach(Context context) {
        Log.d("GetDirectionFragment", "onAttach");
        super.onAttach(context);
        try {
            callback = (MapStateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MapStateListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView has found drawerLayout and computed drawerHeight, which
        // animateIn needs.
        animateIn();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_directions_fragment, container, false);

        View drawerClose = view.findViewById(R.id.get_directions_drawer_close);

        drawerClose.setOnClickListener(this);
        blackBackground = view.findViewById(R.id.get_directions_drawer_black_fon);
        blackBackground.setOnClickListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.get_directions_drawer_rv);

        recyclerView.addOnItemTouchListener(new RecyclerClickListener(getContext(), recyclerView, new RecyclerClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Rows 0 to 2 are fixed sources. Any other row only closes the sheet.
                if (position == 0) callback.useMyLocation(fromMode);
                if (position == 1) callback.useMapCenter(fromMode);
                if (position == 2) callback.pickFromHistory(fromMode);

                closeDrawer();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        DirectionsAdapter directionsAdapter = new DirectionsAdapter(getContext());
        recyclerView.setAdapter(directionsAdapter);
        // The RecyclerView itself is the bottom sheet. A peek height of 0 makes the collapsed
        // state fully hidden.
        sheetBehavior = BottomSheetBehavior.from(recyclerView);
        sheetBehavior.setPeekHeight(0);

        drawerLayout = view.findViewById(R.id.get_directions_drawer_ll);
        drawerLayout.setBackgroundColor(drawerColor);
        // The drawer stays hidden until animateIn makes it visible and slides it down.
        drawerLayout.setVisibility(View.GONE);

        walkButton = view.findViewById(R.id.get_directions_drawer_walk);
        carButton = view.findViewById(R.id.get_directions_drawer_car);

        carButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCarRoute();
            }
        });

        walkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWalkRoute();
            }
        });

        fromButton = view.findViewById(R.id.get_directions_drawer_from);
        if(!fromText.isEmpty()){
            fromButton.setText(fromText);
        }
        toButton = view.findViewById(R.id.get_directions_drawer_to);
        if(!toText.isEmpty()){
            toButton.setText(toText);
        }
        generateButton = view.findViewById(R.id.get_directions_drawer_generate);

        ImageView change = view.findViewById(R.id.get_directions_drawer_change);
        // The null check lets this run with a layout that has no swap icon.
        if(change != null){
            change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onSwapPoints();
                }
            });
        }

        bindFromButton();
        bindToButton();
        generateButton.setOnClickListener(this);

        Log.d("GetDirectionFragment", "fillPointsOnOpen: " + fillPointsOnOpen);
        // The host is asked to fill both points on every view creation unless
        // setFillPointsOnOpen(false) was called first.
        if(fillPointsOnOpen){
            callback.fillStartPoint();
            callback.fillDestination();
        }


        // Restores the saved route type. Each select method also writes the choice back to Prefs.
        if(Prefs.isRouteTypeFoot()){
            selectWalkRoute();
        } else {
            selectCarRoute();
        }
        // For example, a density of 2.0 gives 380 px.
        drawerHeight = (int) (getContext().getResources().getDisplayMetrics().density * 190);

        return view;
    }

    /**
     * Full alpha (255) marks the chosen mode and 130 dims the other. Prefs stores false for car.
     */
    private void selectCarRoute() {
        carButton.setAlpha(255);
        walkButton.setAlpha(130);
        Prefs.setRouteType(false);
    }

    private void selectWalkRoute() {
        carButton.setAlpha(130);
        walkButton.setAlpha(255);
        Log.d("GetDirectionFragment", "foot");
        Prefs.setRouteType(true);

    }

    public void openPointPicker(boolean isFromPoint) {
        fromMode = isFromPoint;
        blackBackground.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * The host is told first, then the backdrop and sheet are hidden.
     */
    public void closeDrawer() {
        callback.onPointPickerClosed();
        blackBackground.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void setToButtonText(String name) {
        if (toButton != null) {
            toButton.setText(name);
        }

    }

    public void setFromButtonText(String name) {
        if (fromButton != null) {
            fromButton.setText(name);
        }
    }

    private void bindToButton() {
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPointPicker(false);
            }
        });
    }

    private void bindFromButton() {
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPointPicker(true);
            }
        });
    }

    /**
     * Slides the drawer up by its current height over 250 ms. The host hears onDirectionsClosed
     * only after the slide ends.
     */
    public void animateOut() {
        drawerLayout.animate()
                .setDuration(250)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        callback.onDirectionsClosed();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .translationY(-drawerLayout.getHeight());
    }

    public void animateIn() {
        // The drawer starts drawerHeight above its place and slides to 0. The empty listener
        // replaces the one animateOut set on this view's animator, so sliding in does not report
        // onDirectionsClosed.
        drawerLayout.setTranslationY(-drawerHeight);

        drawerLayout.setVisibility(View.VISIBLE);
        drawerLayout.animate()
                .setDuration(250)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .translationY(0);
    }

    public void setDrawerColor(int drawerColor) {
        this.drawerColor = drawerColor;
    }

    @Override
    public void onClick(View v) {
        // A tap on the backdrop closes only the sheet and leaves the drawer open.
        if (v.getId() == R.id.get_directions_drawer_black_fon) {
            closeDrawer();
        }

        if (v.getId() == R.id.get_directions_drawer_close) {
            animateOut();
        }

        if (v.getId() == R.id.get_directions_drawer_generate) {

            // If onGenerateRoute returns true, the drawer stays open.
            if (callback.onGenerateRoute()) return;
            animateOut();
        }
    }

    /**
     * Takes effect at the next onCreateView. setFromButtonText changes a view that already exists.
     */
    public void setFromText(String name) {
        fromText = name;
    }

    public void setToText(String name) {
        toText = name;
    }

    /**
     * Must be called before the view is created, since onCreateView reads it there.
     */
    public void setFillPointsOnOpen(boolean fillPointsOnOpen) {
        this.fillPointsOnOpen = fillPointsOnOpen;
    }
}
