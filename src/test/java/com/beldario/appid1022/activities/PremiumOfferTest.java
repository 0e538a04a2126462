/*
 * Walks the premium offer on SearchGlActivity. The offer opens on the page asked for, shows the
 * saved price, reports a refused purchase, and closes once a purchase result arrives, unlocking
 * premium and hiding ads. offer() drains the main looper before looking for a visible ProFragment,
 * and pageTitle() picks the PremiumFragment by its position argument.
 */
package com.beldario.appid1022.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.fragment.PremiumFragment;
import com.beldario.appid1022.fragment.ProFragment;
import com.beldario.appid1022.helper.Prefs;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static com.beldario.appid1022.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumOfferTest {

    @Test
    public void offerShowsFourPagesAndThePriceBuyingFailsUnpaidAndAPremiumResultUnlocks() throws Exception {
        // Saved before the screen starts so the buy button can quote it.
        Prefs.savePrice("1.99 €");
        SearchGlActivity screen = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // An info window page's "get full version" button.
        screen.onFullVersionClicked(2);
        // offer() idles first, so the fragment added by onFullVersionClicked(2) is committed
        // before the lookup.
        ProFragment offer = offer(screen);
        ViewPager pager = (ViewPager) offer.getView().findViewById(R.id.premium_view_pager);
        // Four pages with page 2 selected, matching the argument passed; page 2's title is the
        // offline address search string.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(screen.getString(R.string.offline_address_search), pageTitle(offer.getChildFragmentManager(), 2));
        Button buy = (Button) offer.getView().findViewById(R.id.premium_buy);
        // The button text is Buy followed by the saved price in brackets.
        assertEquals("Buy (1.99 €)", buy.getText().toString());

        // The billing flow asks the stand-in for a buy intent on a background thread; it refuses.
        buy.performClick();
        // Polled against a deadline because the refusal comes back from another thread.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the billing error");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Billing error: Invalid buy", String.valueOf(shadowOf(error).getMessage()));
        // A failed purchase leaves premium off.
        assertFalse(Prefs.isPremium());

        // Request code 1001 with RESULT_OK and purchase data naming the app's product is what
        // unlocks premium here.
        shadowOf(screen).callOnActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"offline_map_access1022\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.isPremium());
        assertNull("offer closed", offer(screen));
        // After closing, no page fragment with position 2 remains in the activity's fragment
        // manager.
        assertNull("its pages went with it", pageTitle(screen.getSupportFragmentManager(), 2));
        assertEquals(View.GONE, screen.viewHolder.adsContainer.getVisibility());
        Field field = AdActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        // The interstitial stays loaded, meaning none was shown on the way out after buying.
        assertTrue("no ad after a purchase", ((InterstitialAd) field.get(screen)).isLoaded());
    }

    private static ProFragment offer(SearchGlActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // Only a visible offer counts, so a removed or hidden one reads as closed.
            if (fragment instanceof ProFragment && fragment.isVisible()) {
                return (ProFragment) fragment;
            }
        }
        return null;
    }

    private static String pageTitle(FragmentManager manager, int position) {
        for (Fragment fragment : manager.getFragments()) {
            // Matches on the position argument each page receives, then reads that page's title
            // view.
            if (fragment instanceof PremiumFragment && fragment.getArguments().getInt("position") == position) {
                return ((TextView) fragment.getView().findViewById(R.id.premium_fragment_tv)).getText().toString();
            }
        }
        return null;
    }
}
