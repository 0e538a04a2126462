/*
 * Stand-in for org.oscim.android.AndroidAssets of vtm-android (org.mapsforge:vtm-android): the asset
 * backend of the vtm core. The real one reads only the app's assets, where no build here merges the
 * vtm and vtm-themes files, so this one falls back to the class path. Set up by the MapView stand-in;
 * this source root comes before the vtm-android jar.
 */
package org.oscim.android;

import android.content.Context;
import android.content.res.AssetManager;

import org.oscim.backend.AssetAdapter;

import java.io.IOException;
import java.io.InputStream;

public class AndroidAssets extends AssetAdapter {

    private final AssetManager assetManager;

    private AndroidAssets(Context context) {
        assetManager = context.getApplicationContext() != null
                ? context.getApplicationContext().getAssets() : context.getAssets();
    }

    public static void init(Context context) {
        AssetAdapter.init(new AndroidAssets(context));
    }

    /**
     * Opens an asset of the app, else the same path under assets/ of the jars on the class path
     * (vtm and vtm-themes keep their shaders, themes and symbols there; an app build merges them
     * into the app's assets). Null when neither has it.
     */
    @Override
    protected InputStream openFileAsStream(String file) {
        try {
            return assetManager.open(file);
        } catch (IOException | RuntimeException e) {
            ClassLoader loader = AndroidAssets.class.getClassLoader();
            return loader == null ? null : loader.getResourceAsStream("assets/" + file);
        }
    }
}
