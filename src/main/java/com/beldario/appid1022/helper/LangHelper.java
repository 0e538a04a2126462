/*
 * Compares a language code with the default stored under def_lang, to tell callers whether that
 * language is the free one or needs the paid map.
 */
package com.beldario.appid1022.helper;

/**
 * Knows the app's default language: the one the offline map is free in. Other languages need
 * the paid offline map (OfflineMapPromoChecker).
 */
public class LangHelper {

    /**
     * The default language code, e.g. "en". Absent ("") means the app has no default language,
     * and then no language is paid.
     */
    public static final String DEFAULT_LANG_KEY = "def_lang";

    private final MyPreferencesManager preferencesManager;

    public LangHelper(MyPreferencesManager preferencesManager) {
        this.preferencesManager = preferencesManager;
    }

    /**
     * True when lang is the stored default language. isLangDefLang("") is true while no default
     * language is stored.
     */
    public boolean isLangDefLang(String lang) {
        // An exact, case-sensitive match on the raw stored string, so "de" and "DE" differ. An
        // absent key reads as "", and then no real code matches.
        return preferencesManager.loadStringPreferences(DEFAULT_LANG_KEY).equals(lang);
    }
}
