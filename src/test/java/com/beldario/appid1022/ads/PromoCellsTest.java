/*
 * Checks cells made by AdViewFactory and the rule for showing ads. Without native ads configured
 * each cell is a promo for one of the listed apps; with them a cell may be a native ad, which is
 * sized in dp. PromoHelper allows ads only online and without premium. Since the factory picks at
 * random, the first two tests build up to 100 cells until the wanted case appears.
 */
package com.beldario.appid1022.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.start.PromoItem;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoCellsTest {

    @Test
    public void withoutNativeAdNumberEachCellShowsAPromoAppWhoseButtonOpensItsTarget() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdViewFactory factory = new AdViewFactory(activity);
        Set<String> opened = new HashSet<>();
        // The promo app is picked at random: build cells until all three have been shown.
        for (int i = 0; i < 100 && opened.size() < 3; i++) {
            View cell = factory.createView(LayoutInflater.from(activity), new FrameLayout(activity));
            String title = ((TextView) cell.findViewById(R.id.ads_my_native_title)).getText().toString();
            PromoItem shown = null;
            // The shown title is matched against the promo list to find which app the cell shows.
            for (PromoItem item : new PromoHelper().getPromoApps(activity)) {
                if (item.title.equals(title)) shown = item;
            }
            // A title not in the list fails, with the title as the message.
            assertNotNull(title, shown);

            cell.findViewById(R.id.ads_my_native_button).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            // The button opens the store page of that app's target.
            assertTrue(started.getDataString(), started.getDataString().startsWith("market://details?id=" + shown.target));
            opened.add(shown.target);
        }
        // Exactly three distinct targets must have opened within the 100 tries.
        assertEquals(3, opened.size());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aNativeAdCellAsksForItsSizeInDp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A native ad number of 1 turns on native ad cells.
        new MyPreferencesManager(activity).saveStringPreferences("admob_number_native_offline", "1");
        AdViewFactory factory = new AdViewFactory(activity);
        // A cell is an ad or a promo at random: build cells until an ad shows.
        View cell = null;
        // A cell holding the ads_native_pb view is an ad cell; the loop stops at the first one.
        for (int i = 0; i < 100 && (cell == null || cell.findViewById(R.id.ads_native_pb) == null); i++) {
            cell = factory.createView(LayoutInflater.from(activity), new FrameLayout(activity));
        }
        // The ad view is the cell's first child.
        AdSize size = ((NativeExpressAdView) ((ViewGroup) cell).getChildAt(0)).getAdSize();
        assertEquals(320, size.getWidth());
        assertEquals(132, size.getHeight());
    }

    @Test
    public void adsAreAllowedOnlyToNonPremiumUsersWhoAreOnline() {
        Context context = RuntimeEnvironment.getApplication();
        PromoHelper promoHelper = new PromoHelper();
        // Default state: online and not premium.
        assertTrue(promoHelper.canShowAds(context));

        Prefs.setPremium(1);
        assertFalse(promoHelper.canShowAds(context));

        Prefs.setPremium(0);
        // No active network means offline, and ads are refused too.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(promoHelper.canShowAds(context));
    }
}
