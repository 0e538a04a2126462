/*
 * Checks the update screen's three buttons: update opens the store page and stays open, open
 * starts the splash and finishes, and close finishes without starting anything. The screen shows
 * in the language stored in preferences, and the default locale is restored after the test so a
 * language change cannot reach other tests.
 */
package com.beldario.appid1022.activities;

import android.app.Application;
import android.content.Intent;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.MyPreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void updateOpensTheStoreOpenStartsTheAppCloseLeavesInTheStoredLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        // ru is stored as the user's language, and the screen's configuration must follow it.
        prefs.saveStringPreferences("user_lang_pref", "ru");
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals("ru", update.getResources().getConfiguration().getLocales().get(0).getLanguage());

        update.findViewById(R.id.update_button).performClick();
        // The update click is recorded in preferences as well as opening the store.
        assertTrue(prefs.loadBooleanPreferences(UpdateActivity.renewClickedPref));
        String store = shadowApp.getNextStartedActivity().getDataString();
        // The store link ends with utm_term notification, URL-encoded.
        assertTrue(store, store.startsWith("market://details?id=") && store.endsWith("utm_term%3Dnotification"));
        assertFalse(update.isFinishing());

        update.findViewById(R.id.update_open).performClick();
        assertEquals(SplashActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertTrue(update.isFinishing());

        // A fresh screen for close, since open already finished the first one.
        UpdateActivity closed = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        closed.findViewById(R.id.update_close).performClick();
        assertTrue(closed.isFinishing());
        assertNull(shadowApp.getNextStartedActivity());
    }
}
