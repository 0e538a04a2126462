/*
 * Draws a round image button whose look follows its enabled state. The constructor builds the
 * white ringed oval background and the elevation once. drawableStateChanged dims the icon on every
 * state change, and onDraw paints the caption after the icon through drawWord, which
 * SmallCircleView shares.
 */
package com.beldario.appid1022.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Large round map button (zoom, my position): a white circle with a thin grey rim, its icon
 * centred and its word (the content description) written over the icon; a disabled button is
 * paler. The size comes from the layout.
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
        // 4 dp of elevation, so at density 2 the shadow offset is 8 px.
        ViewCompat.setElevation(this, 4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWord(this, canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // 0x66 is 40% opacity. Because this runs on every state change, enabling the button again
        // restores full opacity.
        setImageAlpha(isEnabled() ? 0xFF : 0x66);
    }

    /**
     * Writes the button's content description in white, centred, shrunk to fit the icon's width.
     */
    static void drawWord(ImageView button, Canvas canvas) {
        CharSequence word = button.getContentDescription();
        // No caption is drawn without a description or an icon, because the allowed width comes
        // from the icon.
        if (word == null || button.getDrawable() == null) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(button.isEnabled() ? Color.WHITE : Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * button.getResources().getDisplayMetrics().scaledDensity);
        float width = button.getDrawable().getIntrinsicWidth() * 0.9f;
        if (paint.measureText(word.toString()) > width) {
            // Scales the size by allowed width over measured width. A 48 px icon allows 43.2 px,
            // so text that measures 60 px at the start size shrinks to 72% of it.
            paint.setTextSize(paint.getTextSize() * width / paint.measureText(word.toString()));
        }
        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down until the glyphs are centred vertically.
        canvas.drawText(word.toString(), button.getWidth() / 2f,
                button.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
