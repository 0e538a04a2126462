/*
 * Builds a simple credit dialog in code, with no layout resource. onCreate stacks text lines made
 * by line into a padded vertical layout. The optional link line calls openOriginal, which starts a
 * view intent from the caller's context and closes the dialog only when an app accepted the
 * intent.
 */
package com.beldario.appid1022.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Credit of a photo: its author and licence, and a link that opens the original photo's page in a
 * browser. The link is left out when there is no original address.
 */
public class PhotoInfoDialog extends Dialog {

    private static final String TAG = "PhotoInfoDialog";

    /** The caller's context; getContext() is a theme wrapper around it. */
    private final Context callerContext;
    private final String owner;
    private final String license;
    private final String original;

    public PhotoInfoDialog(Context context, String owner, String license, String original) {
        super(context);
        this.callerContext = context;
        this.owner = owner;
        this.license = license;
        this.original = original;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features before setContentView. This one removes the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);

        // 16 dp of padding, which is 32 px on each side at density 2.
        int padding = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        // A null owner or licence still shows its label, with nothing after it.
        root.addView(line("Author: " + (owner == null ? "" : owner)));
        root.addView(line("License: " + (license == null ? "" : license)));

        // Without an address there is no link line, so openOriginal only runs when an address
        // exists.
        if (original != null && !original.isEmpty()) {
            TextView link = line(original);
            // The same blue as BackgroundColorProvider's colour, underlined so it reads as a link.
            link.setTextColor(0xFF1976D2);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openOriginal();
                }
            });
            root.addView(link);
        }
        setContentView(root);
    }

    private TextView line(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(16);
        int padding = Math.round(4 * getContext().getResources().getDisplayMetrics().density);
        textView.setPadding(0, padding, 0, padding);
        return textView;
    }

    private void openOriginal() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(original));
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, and throws without it.
        if (!(callerContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            callerContext.startActivity(intent);
            // Dismissed only after a successful start. When no app handles the address, the
            // exception is logged and the dialog stays open.
            dismiss();
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No app opens " + original);
        }
    }
}
