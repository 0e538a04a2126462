/*
 * Builds a context whose resources resolve in a chosen locale and wraps it. From N the locale
 * rides on a new configuration context; before N the existing Resources are updated in place.
 */
package com.beldario.appid1022.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Gives a screen the language the user picked (pref "user_lang_pref") instead of the system one.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * lang is "xx" or "xx_YY" (e.g. "de", "pt_BR"). The locale also becomes the process default,
     * so Locale.getDefault() checks see the same language.
     */
    public static ContextWrapper wrap(Context context, String lang) {
        Locale locale = toLocale(lang);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // Copies the current configuration, so only the locale changes and the original object is
        // left untouched.
        Configuration configuration = new Configuration(resources.getConfiguration());
        // Before N, updateConfiguration changes the shared Resources object itself, so other users
        // of the same resources see the new locale as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return new MyContextWrapper(context);
    }

    private static Locale toLocale(String lang) {
        // Splits on "_" or "-", e.g. "pt_BR" gives language "pt" and country "BR". Parts after the
        // second are ignored, and "de" gives a language-only locale.
        String[] parts = lang.split("[_-]");
        if (parts.length > 1) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }
}
