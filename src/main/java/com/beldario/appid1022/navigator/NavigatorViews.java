/*
 * Bundles the guidance panel's views so NavigatorFragment can hand them around as one object after
 * a single lookup. The constructor stores every view it receives except go and cancel in public
 * fields, which callers read and may reassign directly; nothing here checks for null.
 */
package com.beldario.appid1022.navigator;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Plain holder for the guidance panel's views (layout navigator), found once in
 * NavigatorFragment.onCreateView. The go and cancel buttons are taken for the order of the
 * layout only: the fragment wires their clicks itself and reads them no further.
 */
public class NavigatorViews {

    /**
     * Shown before the start: total distance, go and cancel.
     */
    public LinearLayout prepareRoot;
    /**
     * Shown while navigating: the next instruction.
     */
    public FrameLayout hintsRoot;
    /**
     * Part of prepareRoot; holds the route's total length before the start.
     */
    public TextView totalDistance;
    /**
     * Distance to the next instruction.
     */
    public TextView hintDistance;
    /**
     * Text of the next instruction, shown with hintDistance inside hintsRoot.
     */
    public TextView hintText;
    /**
     * The loader shown until the first instruction arrives.
     */
    public ProgressBar hintProgress;
    /**
     * The off-route panel.
     */
    public LinearLayout navigatorRoot;
    /**
     * Its layout params are CoordinatorLayout.LayoutParams (top margin = status bar height).
     */
    public LinearLayout reloadRoot;
    /**
     * Icon of the next instruction in hintsRoot.
     */
    public ImageView hintIcon;
    /**
     * Distance left to the destination.
     */
    public TextView infoDistance;

    public NavigatorViews(Button go, Button cancel, LinearLayout prepareRoot, FrameLayout hintsRoot,
                          TextView totalDistance, TextView hintDistance, TextView hintText,
                          ProgressBar progressBar, LinearLayout navigatorRoot, LinearLayout reloadRoot,
                          ImageView hintIcon, TextView infoDistance) {
        this.prepareRoot = prepareRoot;
        this.hintsRoot = hintsRoot;
        this.totalDistance = totalDistance;
        this.hintDistance = hintDistance;
        this.hintText = hintText;
        // The progressBar argument is kept under the name hintProgress.
        this.hintProgress = progressBar;
        this.navigatorRoot = navigatorRoot;
        this.reloadRoot = reloadRoot;
        this.hintIcon = hintIcon;
        this.infoDistance = infoDistance;
    }
}
