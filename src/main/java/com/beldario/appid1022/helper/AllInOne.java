/*
 * Opens the store listing of the package in ALL_IN_ONE_PACKAGE, with a referrer that records where
 * the user came from. It tries the market: scheme first and falls back to the web page when no app
 * handles it. It starts activities from the application context, so it needs no activity.
 */
package com.beldario.appid1022.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beldario.appid1022.MyApplication;

/**
 * Store page of the "all offline maps" app (the promo list's type-5 item).
 */
public class AllInOne {

    /**
     * Package named by the "offline maps" promo item in PromoHelper.
     */
    private static final String ALL_IN_ONE_PACKAGE = "com.beldario.appid1022";

    /**
     * Opens the store app, or the web page when no store app handles market links. source tells
     * where the user came from ("splash", "notification", "banner_list") and is sent as the
     * referrer's utm_term, in the already-encoded form NewBindActivity uses.
     */
    public static void openInAppStore(String source) {
        Context context = MyApplication.getAppContext();
        // Both links share this query, so they carry the same id and referrer; source "splash"
        // ends the query with "utm_term%3Dsplash", and Uri.encode escapes characters such as
        // spaces.
        String query = "?id=" + ALL_IN_ONE_PACKAGE
                + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dallinone%26utm_term%3D" + Uri.encode(source);
        try {
            context.startActivity(storeIntent("market://details" + query));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(storeIntent("http://play.google.com/store/apps/details" + query));
        }
    }

    /**
     * Started from the application context, so it needs a new task.
     */
    private static Intent storeIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
