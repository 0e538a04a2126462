/*
 * Stand-in for com.google.ads.consent.ConsentInformation of the Google consent library
 * (com.google.android.ads.consent:consent-library), which is not served. No server is asked: the
 * user's consent is not known and neither is the user's location, and that is what it answers.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * Answers on the main thread, as the library does after its request: the status is UNKNOWN,
     * since nothing was asked.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        // onFailedToUpdateConsentInfo is never called and publisherIds are ignored; the library
        // asks its server and reports a failed request there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }

    /**
     * The location is never looked up, so it is unknown: true.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
