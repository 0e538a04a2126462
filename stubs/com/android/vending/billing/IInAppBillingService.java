/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the in-app billing service interface
 * of Google Play (Play Billing v3; not a Maven artifact, so not served). Written from its callers in
 * billing/BillingHelper only. There is no store behind it, so it answers unpaid: nothing is owned, no
 * product details are known and a buy intent is refused. Only a test's own call to
 * Stub.setOwnedSkus makes it report items as owned.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface IInAppBillingService extends IInterface {

    /**
     * Items owned by the user: RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST (skus) and, in the same order,
     * INAPP_PURCHASE_DATA_LIST (purchase JSON).
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Details of the skus in ITEM_ID_LIST: RESPONSE_CODE and DETAILS_LIST (JSON strings).
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /**
     * RESPONSE_CODE and, when it is 0, the BUY_INTENT PendingIntent.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub {

        /** Success. */
        static final int RESULT_OK = 0;
        /** No store to sell through here: every buy is refused with this code. */
        static final int RESULT_BILLING_UNAVAILABLE = 3;
        /** BillingHelper reads 7 as "already owned". */
        static final int RESULT_ITEM_ALREADY_OWNED = 7;

        private static volatile List<String> ownedSkus = Collections.emptyList();

        private Stub() {
        }

        /**
         * The service for a connection's binder. Any binder (null too) gets the stand-in, as there is
         * no real service to talk to.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new StandInService(binder);
        }

        /**
         * For tests only: the skus that getPurchases reports as owned from now on (null or empty: none,
         * the default).
         */
        public static void setOwnedSkus(List<String> skus) {
            ownedSkus = skus == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(skus));
        }

        private static class StandInService implements IInAppBillingService {

            private final IBinder binder;

            StandInService(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                                       String continuationToken) throws RemoteException {
                // type, apiVersion and continuationToken are ignored, and no
                // INAPP_DATA_SIGNATURE_LIST or INAPP_CONTINUATION_TOKEN is added. Play's service
                // signs each purchase and pages long lists.
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> purchaseData = new ArrayList<>();
                for (String sku : ownedSkus) {
                    skus.add(sku);
                    purchaseData.add(purchaseJson(packageName, sku));
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", RESULT_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
                return bundle;
            }

            /**
             * No product is known, so no details and no prices.
             */
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                        Bundle skusBundle) throws RemoteException {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", RESULT_OK);
                bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return bundle;
            }

            /**
             * Refused: nothing can be bought here. No BUY_INTENT is given.
             */
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) throws RemoteException {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", ownedSkus.contains(sku)
                        ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
                return bundle;
            }

            private static String purchaseJson(String packageName, String sku) {
                try {
                    // Only packageName and productId are set. Play's purchase JSON also carries
                    // orderId, purchaseTime, purchaseState and purchaseToken.
                    JSONObject purchase = new JSONObject();
                    purchase.put("packageName", packageName);
                    purchase.put("productId", sku);
                    return purchase.toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
