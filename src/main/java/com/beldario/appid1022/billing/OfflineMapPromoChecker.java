/*
 * Decides whether to show the offline-map alert. The alert is considered only when a paid language
 * is needed, and then shows either once a stored counter reaches 5 or when an alert marker file
 * for this app id exists.
 */
package com.beldario.appid1022.billing;

import android.content.Context;

import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.LangHelper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.helper.Settings;

import java.io.File;
import java.util.Locale;

public class OfflineMapPromoChecker {

    public boolean shouldShowOfflineAlert(Context context, MyPreferencesManager preferencesManager, LangHelper langHelper) {
        boolean isAlert = hasAlertFile(context);
        boolean langPaid = isPaidLangNeeded(langHelper);

        if (langPaid) {
            // For example, a counter of 4 with no marker file gives false, while a counter of 5
            // gives true whether or not the file exists.
            int counter = preferencesManager.loadIntPreferences("offline_map_show_calculate_counter");
            return counter >= 5 || isAlert;
        } else {
            return false;
        }
    }

    public boolean hasAlertFile(Context context) {
        Settings settings = new Settings();
        String separator = "_";
        String appid = settings.getAppId(context);
        // An empty app id returns false without touching the file system.
        if (appid.isEmpty()) return false;
        Helper helper = new Helper(context);
        // The path is the folder from getMobotexFolder followed by "alert_" and the app id.
        String directpath = helper.getMobotexFolder() + "alert" + separator + appid;
        File file = new File(directpath);
        return file.exists();
    }

    public boolean isPaidLangNeeded(LangHelper langHelper) {
        String currentLang = Locale.getDefault().getLanguage();

        // Needed only when the user is not premium, the device language is not a default language
        // for langHelper, Prefs marks the app as paid, and isLangDefLang("") is false.
        boolean hasPromoted = Prefs.isPremium() || langHelper.isLangDefLang(currentLang);
        return !hasPromoted && Prefs.isAppPaid() && !langHelper.isLangDefLang("");
    }
}
