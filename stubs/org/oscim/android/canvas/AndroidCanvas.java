/*
 * Stand-in for org.oscim.android.canvas.AndroidCanvas of vtm-android (org.mapsforge:vtm-android, not
 * served): a vtm Canvas drawing through android.graphics.Canvas into an AndroidBitmap.
 */
package org.oscim.android.canvas;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;

class AndroidCanvas implements Canvas {

    private final android.graphics.Canvas canvas = new android.graphics.Canvas();

    private final android.graphics.Paint fillPaint = new android.graphics.Paint();

    AndroidCanvas() {
        fillPaint.setStyle(android.graphics.Paint.Style.FILL);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        canvas.setBitmap(((AndroidBitmap) bitmap).bitmap);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        canvas.drawText(text, x, y, ((AndroidPaint) paint).paint);
    }

    /**
     * The stroke (outline) first, the fill over it.
     */
    @Override
    public void drawText(String text, float x, float y, Paint fill, Paint stroke) {
        if (stroke != null)
            canvas.drawText(text, x, y, ((AndroidPaint) stroke).paint);
        if (fill != null)
            canvas.drawText(text, x, y, ((AndroidPaint) fill).paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float x, float y) {
        canvas.drawBitmap(((AndroidBitmap) bitmap).bitmap, x, y, null);
    }

    /**
     * Draws the whole bitmap over the whole canvas.
     */
    @Override
    public void drawBitmapScaled(Bitmap bitmap) {
        android.graphics.Bitmap src = ((AndroidBitmap) bitmap).bitmap;
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    }

    @Override
    public void drawCircle(float x, float y, float radius, Paint paint) {
        canvas.drawCircle(x, y, radius, ((AndroidPaint) paint).paint);
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
        canvas.drawLine(x1, y1, x2, y2, ((AndroidPaint) paint).paint);
    }

    /**
     * Replaces every pixel with color (transparent clears).
     */
    @Override
    public void fillColor(int color) {
        canvas.drawColor(color, PorterDuff.Mode.SRC);
    }

    /**
     * Replaces the pixels of the rectangle with color.
     */
    @Override
    public void fillRectangle(float x, float y, float width, float height, int color) {
        fillPaint.setColor(color);
        canvas.drawRect(x, y, x + width, y + height, fillPaint);
    }

    @Override
    public int getHeight() {
        return canvas.getHeight();
    }

    @Override
    public int getWidth() {
        return canvas.getWidth();
    }
}
