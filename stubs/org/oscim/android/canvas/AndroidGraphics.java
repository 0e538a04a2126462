/*
 * Stand-in for org.oscim.android.canvas.AndroidGraphics of vtm-android (org.mapsforge:vtm-android, not
 * served): the canvas backend of the vtm core (paints, canvases and bitmaps for themes and labels),
 * on android.graphics. Set up by the MapView stand-in. No SVG renderer is at hand, so an SVG symbol
 * becomes a transparent bitmap of its size.
 */
package org.oscim.android.canvas;

import android.graphics.BitmapFactory;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.theme.XmlThemeResourceProvider;

import java.io.IOException;
import java.io.InputStream;

public final class AndroidGraphics extends CanvasAdapter {

    /** Edge of an SVG symbol that gives no size of its own, in dp. */
    private static final int DEFAULT_SYMBOL_SIZE = 20;

    private static final AndroidGraphics INSTANCE = new AndroidGraphics();

    private AndroidGraphics() {
    }

    public static void init() {
        CanvasAdapter.init(INSTANCE);
    }

    @Override
    protected Canvas newCanvasImpl() {
        return new AndroidCanvas();
    }

    @Override
    protected Paint newPaintImpl() {
        return new AndroidPaint();
    }

    @Override
    protected Bitmap newBitmapImpl(int width, int height, int format) {
        return new AndroidBitmap(width, height);
    }

    @Override
    protected Bitmap decodeBitmapImpl(InputStream inputStream) throws IOException {
        android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (bitmap == null)
            throw new IOException("cannot decode bitmap");
        return new AndroidBitmap(bitmap);
    }

    /**
     * Decodes and scales to width x height; a missing side keeps the aspect ratio; with neither,
     * percent of the decoded size.
     */
    @Override
    protected Bitmap decodeBitmapImpl(InputStream inputStream, int width, int height, int percent)
            throws IOException {
        android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (bitmap == null)
            throw new IOException("cannot decode bitmap");
        int[] size = targetSize(bitmap.getWidth(), bitmap.getHeight(), width, height, percent);
        AndroidBitmap result = new AndroidBitmap(bitmap);
        result.scaleTo(size[0], size[1]);
        return result;
    }

    /**
     * The SVG is not drawn: a transparent bitmap of the asked size (else DEFAULT_SYMBOL_SIZE dp,
     * times percent) stands for it.
     */
    @Override
    protected Bitmap decodeSvgBitmapImpl(InputStream inputStream, int width, int height, int percent)
            throws IOException {
        byte[] skip = new byte[4096];
        while (inputStream.read(skip) != -1) {
            // the document is read through but not rendered
        }
        int base = Math.max(1, Math.round(DEFAULT_SYMBOL_SIZE * CanvasAdapter.getScale()));
        int[] size = targetSize(base, base, width, height, percent);
        return new AndroidBitmap(size[0], size[1]);
    }

    @Override
    protected Bitmap loadBitmapAssetImpl(String relativePathPrefix, String src,
                                         XmlThemeResourceProvider resourceProvider,
                                         int width, int height, int percent) throws IOException {
        return createBitmap(relativePathPrefix, src, resourceProvider, width, height, percent);
    }

    private static int[] targetSize(int w, int h, int width, int height, int percent) {
        if (width > 0 && height > 0)
            return new int[]{width, height};
        if (width > 0)
            return new int[]{width, Math.max(1, Math.round((float) h * width / w))};
        if (height > 0)
            return new int[]{Math.max(1, Math.round((float) w * height / h)), height};
        float scale = percent > 0 ? percent / 100f : 1f;
        return new int[]{Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale))};
    }
}
