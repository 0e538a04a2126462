/*
 * Stores the application context in a static field when the Application object is created, so
 * static helpers can get a context later without one being passed in.
 */
package com.beldario.appid1022;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that have no context of their own (PrefsIoUtil,
 * FirebaseUtil, AllInOne, GDPR...). It must be declared as the manifest's application class, or
 * getAppContext() stays null.
 */
public class MyApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Null until the application has been created.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
