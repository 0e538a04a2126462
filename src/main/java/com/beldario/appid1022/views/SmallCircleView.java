/*
 * A lighter variant of BigCircleView. The constructor sets a translucent oval without a rim and a
 * lower elevation. Drawing and the disabled dimming reuse the same logic, so both button sizes
 * caption and dim alike.
 */
package com.beldario.appid1022.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Small round map button (compass, 3D): a white circle, slightly see-through, its icon centred
 * and its word written over it as on BigCircleView. The size comes from the layout.
 */
public class SmallCircleView extends AppCompatImageButton {

    public SmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // 0xE6 alpha: 90% opaque white.
        circle.setColor(Color.argb(0xE6, 0xFF, 0xFF, 0xFF));
        ViewCompat.setBackground(this, circle);
        setScaleType(ImageView.ScaleType.CENTER);
        // 2 dp of elevation, half of BigCircleView's 4 dp, keeps the small buttons visually below
        // the big ones.
        ViewCompat.setElevation(this, 2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BigCircleView.drawWord(this, canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The same 40% alpha as BigCircleView when disabled, for example while MapViewController
        // blocks the map.
        setImageAlpha(isEnabled() ? 0xFF : 0x66);
    }
}
