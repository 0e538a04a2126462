/*
 * Opens target through a system chooser built around an ACTION_VIEW intent for the parsed link,
 * starting it from the constructor, so the object keeps no state.
 */
package com.beldario.appid1022.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Lets the user pick the app that opens a link. Building it starts the chooser.
 */
public class IntentChooser {

    /**
     * title may be null (the system's default chooser title); mimeType is not used (the type is
     * taken from the link).
     */
    public IntentChooser(Context context, String target, String title, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(target));
        Intent chooser = Intent.createChooser(intent, title);
        // NEW_TASK lets the chooser start from a context that is not an activity, such as the
        // application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
