package com.beldario.appid1022.listeners;

public interface VoiceListener {

    /**
     * The rating prompt: later, a low rating (1-2), or a high one (3-5) with the package to rate.
     */
    void onRateLater();

    void onLowRating();

    void onHighRating(String packageName);
}
