/*
 * Checks when the app shows interstitial ads. adOnStart builds EditPointActivity, a BaseActivity
 * screen, and reads its private interstitial through reflection; the first test counts starts
 * across the ads-off, premium and ads-allowed phases. The second test closes the premium offer on
 * SearchGlActivity and reads AdActivity's ad. An ad counts as shown when it was loaded and is
 * loaded no longer.
 */
package com.beldario.appid1022.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.beldario.appid1022.R;

import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.objects.Marker;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @Test
    public void everyFifthScreenStartShowsALoadedInterstitialAndTheCountGoesOnWhileAdsAreOff() throws Exception {
        MyPreferencesManager preferences = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        // An ad unit is saved up front, so only the is_show_ads flag and premium decide whether an
        // ad is requested.
        preferences.saveStringPreferences("admob_number", "ca-app-pub-1/2");
        preferences.saveStringPreferences("is_show_ads", "0");
        // Starts 1 to 15 run as one sequence with no reset. Only start 15, the third multiple of
        // five, shows an ad; starts 5 and 10 show none because ads are off or premium is set.
        for (int start = 1; start <= 5; start++) {
            assertEquals("ads off, start " + start, "none", adOnStart());
        }
        preferences.saveStringPreferences("is_show_ads", "1");
        Prefs.setPremium(1);
        for (int start = 6; start <= 10; start++) {
            assertEquals("premium, start " + start, "none", adOnStart());
        }
        Prefs.setPremium(0);
        for (int start = 11; start <= 15; start++) {
            assertEquals("start " + start, start == 15 ? "shown" : "none", adOnStart());
        }
    }

    /** Job 4: closing the premium offer without buying shows the map screen's interstitial, only while ads are allowed. */
    @Test
    public void closingTheOfferShowsTheMapScreensInterstitialOnlyWhenAdsAreAllowed() throws Exception {
        SearchGlActivity screen = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        InterstitialAd ad = (InterstitialAd) field(AdActivity.class, "interstitialAd").get(screen);
        assertTrue("loaded at start", ad.isLoaded());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        closeOffer(screen);
        // isLoaded staying true means the ad was not shown; the later assertion reads false as
        // shown.
        assertTrue("offline: not shown", ad.isLoaded());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        closeOffer(screen);
        assertFalse("shown", ad.isLoaded());
    }

    /** Opens the offer as an info window page's "get full version" does, then taps its Cancel. */
    private static void closeOffer(SearchGlActivity screen) {
        // Opens the offer on page index 0. Both idles let the fragment transaction and the
        // follow-up to Cancel run on the main looper.
        screen.onFullVersionClicked(0);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.premium_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts a screen built on BaseActivity and tells what became of its interstitial: none
     * requested, or requested, loaded and shown.
     */
    private static String adOnStart() throws Exception {
        Marker point = new Marker();
        point.setName("Home");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPointActivity.class).putExtra("marker", point);
        EditPointActivity screen = Robolectric.buildActivity(EditPointActivity.class, intent).setup().get();
        InterstitialAd ad = (InterstitialAd) field(BaseActivity.class, "interstitial").get(screen);
        // Null means the screen never created an interstitial.
        if (ad == null) {
            return "none";
        }
        // loadReported is a private field of the ad, read by reflection. A reported load followed
        // by isLoaded false means the ad was shown; an ad still pending or still loaded reads as
        // not shown.
        boolean reported = (Boolean) field(InterstitialAd.class, "loadReported").get(ad);
        return reported && !ad.isLoaded() ? "shown" : "not shown";
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on that exact class, so the owner is passed
        // in explicitly: BaseActivity, AdActivity or InterstitialAd.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
