/*
 * Stand-in for org.oscim.android.MapView of vtm-android (org.mapsforge:vtm-android), whose OpenGL view
 * cannot run here; this source root comes before the vtm-android jar. A plain View that draws
 * nothing; the canvas backend is vtm-android's own AndroidGraphics. map() gives a working
 * org.oscim.map.Map of the real vtm core (layers, positions, tile sources, themes, events) without
 * GL: a map update runs the map's frame preparation on the main thread, as the real view does before
 * it renders, and nothing is rendered.
 */
package org.oscim.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.DateTime;
import org.oscim.backend.DateTimeAdapter;
import org.oscim.backend.Platform;
import org.oscim.core.Tile;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;

public class MapView extends View {

    private final StandInMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initBackend(context);
        map = new StandInMap(this);
    }

    /**
     * The vtm core's backends (canvas, assets, time), as the real view sets them up; no GL one.
     */
    private static void initBackend(Context context) {
        AndroidGraphics.init();
        AndroidAssets.init(context);
        DateTimeAdapter.init(new DateTime());
        CanvasAdapter.dpi = context.getResources().getDisplayMetrics().densityDpi;
        CanvasAdapter.platform = Platform.ANDROID;
        Tile.SIZE = Tile.calculateTileSize();
    }

    public Map map() {
        return map;
    }

    /**
     * Does nothing: there is no GL thread, which the real view, a GLSurfaceView, pauses and
     * resumes.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Destroys the map (its layers and its worker threads).
     */
    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The viewport gets the size here; the real view sets it when its GL surface changes size.
        if (w > 0 && h > 0) {
            map.viewport().setViewSize(w, h);
            map.updateMap(true);
        }
    }

    /**
     * The map of this view. Map updates are gathered into one frame on the main looper, at most one
     * per FRAME_MILLIS (so a running animation goes on at frame pace and never spins the looper);
     * a frame prepares the map (animation step, viewport sync, map events to layers and listeners)
     * and draws nothing.
     */
    private static class StandInMap extends Map {

        private static final long FRAME_MILLIS = 16;

        private final View view;
        private final Handler handler = new Handler(Looper.getMainLooper());

        /** Guards the frame state; tile loader threads ask for updates too. */
        private final Object frameLock = new Object();

        private boolean framePending;
        private boolean destroyed;
        private long lastFrameTime = -FRAME_MILLIS;

        private final Runnable frame = new Runnable() {
            @Override
            public void run() {
                synchronized (frameLock) {
                    framePending = false;
                    if (destroyed)
                        return;
                    lastFrameTime = SystemClock.uptimeMillis();
                }
                MapRenderer.frametime = System.currentTimeMillis();
                prepareFrame();
            }
        };

        StandInMap(View view) {
            this.view = view;
        }

        @Override
        public void updateMap() {
            updateMap(true);
        }

        @Override
        public void updateMap(boolean redraw) {
            synchronized (frameLock) {
                if (destroyed || framePending)
                    return;
                framePending = true;
                long wait = FRAME_MILLIS - (SystemClock.uptimeMillis() - lastFrameTime);
                handler.postDelayed(frame, Math.max(0, wait));
            }
        }

        @Override
        public void render() {
            updateMap(true);
        }

        @Override
        public boolean post(Runnable action) {
            return handler.post(action);
        }

        @Override
        public boolean postDelayed(Runnable action, long delay) {
            return handler.postDelayed(action, delay);
        }

        @Override
        public int getWidth() {
            return view.getWidth();
        }

        @Override
        public int getHeight() {
            return view.getHeight();
        }

        @Override
        public int getScreenWidth() {
            return view.getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        public int getScreenHeight() {
            return view.getResources().getDisplayMetrics().heightPixels;
        }

        @Override
        public void beginFrame() {
        }

        /**
         * An animating frame asks for the next one.
         */
        @Override
        public void doneFrame(boolean animate) {
            if (animate)
                updateMap(true);
        }

        /**
         * Stops the frames, then destroys the map as vtm does. Safe to call twice.
         */
        @Override
        public void destroy() {
            synchronized (frameLock) {
                destroyed = true;
                framePending = false;
            }
            handler.removeCallbacks(frame);
            super.destroy();
        }
    }
}
