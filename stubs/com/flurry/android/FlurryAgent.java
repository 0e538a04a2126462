/*
 * Stand-in for com.flurry.android.FlurryAgent of Flurry Analytics, which is not served. Nothing is
 * collected or sent.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void onError(String errorId, String message, Throwable exception) {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        /**
         * Does nothing: there is no agent to start.
         */
        public void build(Context context, String apiKey) {
        }
    }
}
