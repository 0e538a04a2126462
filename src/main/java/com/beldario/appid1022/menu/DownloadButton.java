/*
 * Makes the download toolbar button a two-mode control: setType stores the mode and relabels the
 * button, and the listener installed by setMyOnClickListener reads that mode to call the
 * LifecycleListener given to setOnMapDownload. The two map-existence flags are remembered only
 * from start-download calls, so the label restored after a cancel is Install, Open or Download as
 * last known. A click does nothing until a listener is set.
 */
package com.beldario.appid1022.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.beldario.appid1022.listeners.LifecycleListener;

import java.io.File;

/**
 * The offline map button of the download toolbar. Its type says what a click does:
 * "startDownload" gets the map (LifecycleListener.startDownload), "cancel" stops the running
 * download (LifecycleListener.cancelDownload).
 */
public class DownloadButton extends AppCompatButton {

    static final String TAG = "DownloadButton";

    public static final String TYPE_START_DOWNLOAD = "startDownload";
    public static final String TYPE_CANCEL = "cancel";

    private LifecycleListener listener;
    private String type = TYPE_START_DOWNLOAD;
    private boolean obbMapExists;
    private boolean mapExists;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both flags start false, so the first label is Download.
        setText(labelFor(TYPE_START_DOWNLOAD, 0, false, false));
    }

    /**
     * Colours the button; 0 (no colour) keeps the layout's background.
     */
    public void setBackGround(int colour) {
        if (colour != 0) {
            setBackgroundColor(colour);
            setTextColor(Color.WHITE);
        }
    }

    public void setOnMapDownload(LifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * Sets what the button does and shows, e.g. "Download", "Install" (the map is in the OBB),
     * "Open" (the map is on the device), or "Cancel 42%" while downloading.
     */
    public void setType(String type, int percent, boolean obbMapExists, boolean mapExists) {
        this.type = type;
        // Only a start-download type updates the stored flags, so setType(TYPE_CANCEL, 42, false,
        // false) during a download keeps them for the label shown after a cancel.
        if (TYPE_START_DOWNLOAD.equals(type)) {
            this.obbMapExists = obbMapExists;
            this.mapExists = mapExists;
        }
        setText(labelFor(type, percent, obbMapExists, mapExists));
    }

    /**
     * Wires the click. After a cancel the button offers the download again; mapDir is not used.
     */
    public void setMyOnClickListener(final Activity activity, final File mapDir) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click before setOnMapDownload is ignored instead of failing on a null
                // listener.
                if (listener == null) {
                    return;
                }
                if (TYPE_CANCEL.equals(type)) {
                    Log.d(TAG, "cancel");
                    listener.cancelDownload();
                    // The button resets at once, without waiting for the listener to confirm the
                    // cancel, and takes its label from the stored flags.
                    setType(TYPE_START_DOWNLOAD, 0, obbMapExists, mapExists);
                    Toast.makeText(activity, "Download cancelled", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "startDownload");
                    listener.startDownload();
                }
            }
        });
    }

    private static String labelFor(String type, int percent, boolean obbMapExists, boolean mapExists) {
        if (TYPE_CANCEL.equals(type)) {
            // Example: percent 42 gives "Cancel 42%"; 0 or a negative value gives plain "Cancel".
            return percent > 0 ? "Cancel " + percent + "%" : "Cancel";
        }
        // mapExists is also true when only the OBB holds the map, which still has to be copied out.
        if (obbMapExists) {
            return "Install";
        }
        if (mapExists) {
            return "Open";
        }
        return "Download";
    }
}
