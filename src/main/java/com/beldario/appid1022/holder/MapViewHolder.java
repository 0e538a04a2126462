/*
 * Groups the map screen's views in public, mutable fields, so the activity and its helpers reach
 * them without repeated lookups. The constructor only copies references; mapBackground has no
 * parameter of its own and takes mapContainer.
 */
package com.beldario.appid1022.holder;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1022.views.BigCircleView;
import com.beldario.appid1022.views.SmallCircleView;

/**
 * Plain holder for the map screen's views, found once in BaseControlActivity.onCreate. Any field
 * is null when the layout lacks its id.
 */
public class MapViewHolder {

    /**
     * Every field is public and non-final, so any code may reassign one. Nothing keeps them
     * consistent after construction.
     */
    public BigCircleView plus;
    public BigCircleView minus;
    public BigCircleView circle;
    public BigCircleView myPosition;
    public SmallCircleView compass;
    public SmallCircleView threeD;
    public CardView relationsCard;
    public Button backToMyMap;
    public LinearLayout bigCircles;
    public TextView license;
    /**
     * open_gl_map_container: the map view is added here.
     */
    public FrameLayout mapContainer;
    public FrameLayout compassContainer;
    public FrameLayout threeDContainer;
    public Toolbar toolbar;
    public CoordinatorLayout mapMain;
    /**
     * map_frame_container: fragments shown over the map are added here.
     */
    public FrameLayout mapFrame;
    public ListView searchResults;
    public TextView noSearchResults;
    public FrameLayout adsContainer;
    /**
     * The view behind the map surface; the same view as mapContainer.
     */
    public View mapBackground;

    /**
     * Arguments must follow this exact order. Several share a type (four BigCircleViews, three
     * FrameLayouts after mapContainer), so a swapped pair still compiles but binds the wrong
     * views.
     */
    public MapViewHolder(BigCircleView plus, BigCircleView minus, BigCircleView circle, BigCircleView myPosition,
                         SmallCircleView compass, SmallCircleView threeD, CardView relationsCard, Button backToMyMap,
                         LinearLayout bigCircles, TextView license, FrameLayout mapContainer,
                         FrameLayout compassContainer, FrameLayout threeDContainer, Toolbar toolbar,
                         CoordinatorLayout mapMain, FrameLayout mapFrame, ListView searchResults,
                         TextView noSearchResults, FrameLayout adsContainer) {
        this.plus = plus;
        this.minus = minus;
        this.circle = circle;
        this.myPosition = myPosition;
        this.compass = compass;
        this.threeD = threeD;
        this.relationsCard = relationsCard;
        this.backToMyMap = backToMyMap;
        this.bigCircles = bigCircles;
        this.license = license;
        this.mapContainer = mapContainer;
        this.compassContainer = compassContainer;
        this.threeDContainer = threeDContainer;
        this.toolbar = toolbar;
        this.mapMain = mapMain;
        this.mapFrame = mapFrame;
        this.searchResults = searchResults;
        this.noSearchResults = noSearchResults;
        this.adsContainer = adsContainer;
        // Assigned from the same argument, so reassigning mapContainer later leaves mapBackground
        // on the old view unless both are set.
        this.mapBackground = mapContainer;
    }
}
