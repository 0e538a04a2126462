/*
 * Stand-in for org.oscim.android.canvas.AndroidPaint of vtm-android (org.mapsforge:vtm-android, not
 * served): a vtm Paint backed by an android.graphics.Paint.
 */
package org.oscim.android.canvas;

import android.graphics.Rect;
import android.graphics.Typeface;

import org.oscim.backend.canvas.Paint;

class AndroidPaint implements Paint {

    final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    private final Rect bounds = new Rect();

    @Override
    public int getColor() {
        return paint.getColor();
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setStrokeCap(Cap cap) {
        paint.setStrokeCap(android.graphics.Paint.Cap.valueOf(cap.name()));
    }

    @Override
    public void setStrokeJoin(Join join) {
        paint.setStrokeJoin(android.graphics.Paint.Join.valueOf(join.name()));
    }

    @Override
    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    public void setStyle(Style style) {
        paint.setStyle(android.graphics.Paint.Style.valueOf(style.name()));
    }

    @Override
    public void setTextAlign(Align align) {
        paint.setTextAlign(android.graphics.Paint.Align.valueOf(align.name()));
    }

    @Override
    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
    }

    @Override
    public void setTypeface(FontFamily fontFamily, FontStyle fontStyle) {
        paint.setTypeface(Typeface.create(family(fontFamily), style(fontStyle)));
    }

    @Override
    public float measureText(String text) {
        return paint.measureText(text);
    }

    @Override
    public float getFontHeight() {
        android.graphics.Paint.FontMetrics fm = paint.getFontMetrics();
        return (float) Math.ceil(Math.abs(fm.descent - fm.ascent));
    }

    @Override
    public float getFontDescent() {
        return paint.getFontMetrics().descent;
    }

    @Override
    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    @Override
    public Style getStyle() {
        return paint.getStyle() == android.graphics.Paint.Style.STROKE ? Style.STROKE : Style.FILL;
    }

    @Override
    public float getTextHeight(String text) {
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    @Override
    public float getTextWidth(String text) {
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    private static Typeface family(FontFamily fontFamily) {
        switch (fontFamily) {
            case DEFAULT_BOLD:
                return Typeface.DEFAULT_BOLD;
            case MONOSPACE:
                return Typeface.MONOSPACE;
            case SANS_SERIF:
                return Typeface.SANS_SERIF;
            case SERIF:
                return Typeface.SERIF;
            case THIN:
                return Typeface.create("sans-serif-thin", Typeface.NORMAL);
            case LIGHT:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            case MEDIUM:
                return Typeface.create("sans-serif-medium", Typeface.NORMAL);
            case BLACK:
                return Typeface.create("sans-serif-black", Typeface.NORMAL);
            case CONDENSED:
                return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            case DEFAULT:
            default:
                return Typeface.DEFAULT;
        }
    }

    private static int style(FontStyle fontStyle) {
        switch (fontStyle) {
            case BOLD:
                return Typeface.BOLD;
            case BOLD_ITALIC:
                return Typeface.BOLD_ITALIC;
            case ITALIC:
                return Typeface.ITALIC;
            case NORMAL:
            default:
                return Typeface.NORMAL;
        }
    }
}
