/*
 * Adapts GraphHopper's Translation interface to the app's string resources. The constructor
 * decides once, by language code, whether the app's strings apply; tr and asMap then take the
 * app's strings for the keys in APP_STRINGS and GraphHopper's translations for everything else.
 * GraphHopper's translations are imported once into a static field under a class lock and shared
 * by all instances.
 */
package com.beldario.appid1022.helper;

import android.content.Context;

import com.beldario.appid1022.R;
import com.graphhopper.util.Translation;
import com.graphhopper.util.TranslationMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * GraphHopper's instruction texts ("turn left onto Main Street") in the app's language, for
 * Instruction.getTurnDescription. The app's own strings (directions_<key>) serve while the app's
 * language is the one they are written in (directions_language); any other language, and any key
 * the app has no string for, gets GraphHopper's own translation for that language, falling back to
 * English.
 */
public class DirectionsLang implements Translation {

    /**
     * The keys Instruction.getTurnDescription and its subclasses ask for.
     */
    private static final Map<String, Integer> APP_STRINGS = new HashMap<>();

    static {
        // The keys must match GraphHopper's translation keys exactly; a key missing here falls
        // through to GraphHopper's text.
        APP_STRINGS.put("continue", R.string.directions_continue);
        APP_STRINGS.put("continue_onto", R.string.directions_continue_onto);
        APP_STRINGS.put("turn_onto", R.string.directions_turn_onto);
        APP_STRINGS.put("turn_left", R.string.directions_turn_left);
        APP_STRINGS.put("turn_right", R.string.directions_turn_right);
        APP_STRINGS.put("turn_slight_left", R.string.directions_turn_slight_left);
        APP_STRINGS.put("turn_slight_right", R.string.directions_turn_slight_right);
        APP_STRINGS.put("turn_sharp_left", R.string.directions_turn_sharp_left);
        APP_STRINGS.put("turn_sharp_right", R.string.directions_turn_sharp_right);
        APP_STRINGS.put("keep_left", R.string.directions_keep_left);
        APP_STRINGS.put("keep_right", R.string.directions_keep_right);
        APP_STRINGS.put("u_turn", R.string.directions_u_turn);
        APP_STRINGS.put("unknown", R.string.directions_unknown);
        APP_STRINGS.put("finish", R.string.directions_finish);
        APP_STRINGS.put("stopover", R.string.directions_stopover);
        APP_STRINGS.put("roundabout_enter", R.string.directions_roundabout_enter);
        APP_STRINGS.put("roundabout_exit", R.string.directions_roundabout_exit);
        APP_STRINGS.put("roundabout_exit_onto", R.string.directions_roundabout_exit_onto);
    }

    /**
     * GraphHopper's bundled translations, read once: a new DirectionsLang is made for every
     * location update.
     */
    private static TranslationMap graphHopperTranslations;

    private final Context context;
    private final Locale locale;
    private final boolean appLanguage;

    public DirectionsLang(Context context) {
        this.context = context;
        // The configured locale can be null, and then the default locale stands in.
        Locale configured = context.getResources().getConfiguration().locale;
        this.locale = configured != null ? configured : Locale.getDefault();
        // Only language codes are compared, so "de" with any country counts as the app's language
        // when directions_language is "de".
        this.appLanguage = locale.getLanguage().equals(context.getString(R.string.directions_language));
    }

    @Override
    public String tr(String key, Object... params) {
        // A null id means either a foreign language or a key with no app string, and both go to
        // GraphHopper.
        Integer id = appLanguage ? APP_STRINGS.get(key) : null;
        if (id != null) {
            // params fill the string's placeholders; for example turn_onto receives the street
            // name.
            return context.getString(id, params);
        }
        return getGraphHopperTranslation().tr(key, params);
    }

    @Override
    public Map<String, String> asMap() {
        // The result is a copy, so the app strings put into it below do not change the shared
        // GraphHopper map.
        Map<String, String> map = new HashMap<>(getGraphHopperTranslation().asMap());
        if (appLanguage) {
            for (Map.Entry<String, Integer> entry : APP_STRINGS.entrySet()) {
                // The strings are read without params, so their placeholders stay unfilled in the
                // map.
                map.put(entry.getKey(), context.getString(entry.getValue()));
            }
        }
        return map;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public String getLanguage() {
        return locale.getLanguage();
    }

    private Translation getGraphHopperTranslation() {
        // The class lock makes concurrent first calls import only once, and later calls read the
        // shared map under the same lock.
        synchronized (DirectionsLang.class) {
            if (graphHopperTranslations == null) {
                graphHopperTranslations = new TranslationMap().doImport();
            }
            return graphHopperTranslations.getWithFallBack(locale);
        }
    }
}
