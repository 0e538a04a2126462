/*
 * Checks how BillingHelper turns owned items and purchase results into the premium flag, and when
 * a paid default language is needed. Owned items come from a static setter on the billing service
 * stub, and a proxy NavigationListener records every callback name, so a test can see whether the
 * helper told the listener about premium. reset() clears the owned items and the default locale,
 * both shared static state, after each test.
 */
package com.beldario.appid1022.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.LangHelper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.listeners.NavigationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String PREMIUM_SKU = "offline_map_access1022";

    private Activity activity;
    private BillingHelper billing;
    /**
     * Names of the listener methods the helper called, in order.
     */
    private final List<String> calls = new ArrayList<>();
    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void bindBillingStandIn() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = new BillingHelper(activity, false);
        // A dynamic proxy answers any listener method with null and records its name, so no
        // listener class is needed.
        billing.setListener((NavigationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NavigationListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        return null;
                    }
                }));
        // Idling lets anything the helper posted while being built run before each test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void reset() {
        IInAppBillingService.Stub.setOwnedSkus(null);
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void userStaysUnpaidWithNoOwnedItemsAndBecomesPremiumWhenThePremiumSkuIsOwned() {
        // With no owned items the user stays unpaid and the listener is not called.
        billing.checkPurchases(null);
        assertFalse(Prefs.isPremium());
        assertTrue(calls.isEmpty());

        IInAppBillingService.Stub.setOwnedSkus(Collections.singletonList(PREMIUM_SKU));
        billing.checkPurchases(null);
        assertTrue(Prefs.isPremium());
        // Owning the premium item sets premium and calls onWaypointReached.
        assertTrue(calls.contains("onWaypointReached"));
    }

    @Test
    public void premiumPurchaseResultMakesUserPremiumAndThanks() {
        // Purchase data whose JSON names the premium item as productId.
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + PREMIUM_SKU + "\"}");
        billing.handlePurchaseResult(Activity.RESULT_OK, data);

        assertTrue(Prefs.isPremium());
        assertTrue(calls.contains("onWaypointReached"));
        // A thank-you dialog shows the full-version message.
        assertEquals(activity.getString(R.string.full_version_thanks), latestDialogMessage());
    }

    @Test
    public void anyOtherPurchaseResultShowsBillingErrorAndUserStaysUnpaid() {
        Intent otherSku = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\"}");
        Intent premium = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + PREMIUM_SKU + "\"}");
        // Four failures: another item, a cancelled result, data without the purchase extra, and no
        // data at all.
        Object[][] results = {{Activity.RESULT_OK, otherSku}, {Activity.RESULT_CANCELED, premium},
                {Activity.RESULT_OK, new Intent()}, {Activity.RESULT_OK, null}};
        for (Object[] result : results) {
            // Reset so the dialog read back is the one this result showed.
            ShadowAlertDialog.reset();
            billing.handlePurchaseResult((Integer) result[0], (Intent) result[1]);
            assertTrue(latestDialogMessage().startsWith("Billing error"));
        }
        assertFalse(Prefs.isPremium());
        // No failing result calls the listener.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void paidLanguageGateFollowsAppPaidPremiumAndDeviceLanguage() {
        MyPreferencesManager preferences = new MyPreferencesManager(activity);
        LangHelper langHelper = new LangHelper(preferences);
        OfflineMapPromoChecker checker = new OfflineMapPromoChecker();
        Locale.setDefault(Locale.GERMAN);
        // The app is marked as having a paid offline map.
        preferences.saveStringPreferences("is_offline_map_paid", "1");
        // No default language is stored yet, so no paid language is needed.
        assertFalse("no default language", checker.isPaidLangNeeded(langHelper));

        preferences.saveStringPreferences(LangHelper.DEFAULT_LANG_KEY, "en");
        // Paid app, default language en, device German and not premium, so the paid language is
        // needed.
        assertTrue(checker.isPaidLangNeeded(langHelper));

        Prefs.setPremium(1);
        // A premium user never needs it.
        assertFalse("premium", checker.isPaidLangNeeded(langHelper));
        Prefs.setPremium(0);
        Locale.setDefault(Locale.ENGLISH);
        // A device language equal to the default language means it is not needed.
        assertFalse("default language", checker.isPaidLangNeeded(langHelper));
        Locale.setDefault(Locale.GERMAN);
        preferences.saveStringPreferences("is_offline_map_paid", "0");
        // An app that is not paid never needs it, even on a German device.
        assertFalse("app not paid", checker.isPaidLangNeeded(langHelper));
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text null, so the startsWith check fails
        // rather than throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
