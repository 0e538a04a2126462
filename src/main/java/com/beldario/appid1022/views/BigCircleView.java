package com.beldario.appid1022.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Large round map button (zoom, my position): a white circle with a thin grey rim, its icon
 * centred. The size comes from the layout.
 */
public class BigCircleView extends AppCompatImageButton {

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        // 0xFFBDBDBD is a light grey rim, one pixel per density unit.
        circle.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), 0xFFBDBDBD);
        ViewCompat.setBackground(this, circle);
        setScaleType(ImageView.ScaleType.CENTER);
        ViewCompat.setElevation(this, 4 * getResources().getDisplayMetrics().density);
    }
}
