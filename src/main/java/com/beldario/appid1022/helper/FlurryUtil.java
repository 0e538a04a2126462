/*
 * Passes analytics events and caught errors straight to FlurryAgent, adding no filtering or checks
 * of its own, so how the agent was set up decides what is actually sent.
 */
package com.beldario.appid1022.helper;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Thin wrappers over FlurryAgent. The agent is built only after analytics consent
 * (SplashActivity), and it ignores events until then.
 */
public class FlurryUtil {

    public static void logEvent(String eventName, Map<String, String> params) {
        FlurryAgent.logEvent(eventName, params);
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        FlurryAgent.onError(errorId, message, throwable);
    }
}
