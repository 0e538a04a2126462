/*
 * Stand-in for org.oscim.android.canvas.AndroidBitmap of vtm-android (org.mapsforge:vtm-android, not
 * served): a vtm Bitmap backed by an android.graphics.Bitmap.
 */
package org.oscim.android.canvas;

import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.oscim.backend.canvas.Bitmap;

import java.io.ByteArrayOutputStream;

public class AndroidBitmap implements Bitmap {

    android.graphics.Bitmap bitmap;

    public AndroidBitmap(android.graphics.Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    AndroidBitmap(int width, int height) {
        this(android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888));
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void recycle() {
        bitmap.recycle();
    }

    @Override
    public int[] getPixels() {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Override
    public void eraseColor(int color) {
        bitmap.eraseColor(color);
    }

    /**
     * Drawing only: needs a GL context, which the stand-in MapView never has.
     */
    @Override
    public void uploadToTexture(boolean replace) {
        if (replace)
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        else
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    @Override
    public boolean isValid() {
        return !bitmap.isRecycled();
    }

    @Override
    public byte[] getPngEncodedData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    public void scaleTo(int width, int height) {
        if (width == bitmap.getWidth() && height == bitmap.getHeight())
            return;
        android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap)
            bitmap.recycle();
        bitmap = scaled;
    }
}
