/*
 * Binds to the Play Store in-app billing service on construction, then uses that binding to read
 * owned items, cache the premium item's price, launch the buy flow and check the returned
 * purchase. Premium state lives in Prefs: checkPurchases sets it to 1 or 0 from the owned list,
 * and handlePurchaseResult sets it to 1 after a valid result. Until onServiceConnected fires,
 * billingService is null and checkPurchases does nothing, so checkPurchasesLater retries after a
 * delay. Both the regular and the sale SKU grant premium, and unbind must release the connection
 * taken in the constructor.
 */
package com.beldario.appid1022.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.LogUtils;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.listeners.NavigationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    /**
     * Used for binding, dialogs and toasts, and cast to Activity to finish it or start the buy
     * intent, so those paths need an Activity context.
     */
    private Context context;
    private NavigationListener listener;
    /**
     * Written only by serviceConnection's callbacks: null before the bind completes and again
     * after a disconnect.
     */
    private IInAppBillingService billingService;
    private String premiumSkuId = "offline_map_access1022";
    private String saleSkuId = "offline_map_access_sale";
    /**
     * When true, pressing OK on the already-premium or billing-error dialog finishes the host
     * Activity.
     */
    private boolean finishOnClose = false;

    public BillingHelper(Context context, boolean finishOnClose) {
        this.context = context;
        this.finishOnClose = finishOnClose;
        // setPackage makes the bind intent explicit, which bindService requires on Android 5.0 and
        // later.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    /**
     * Pairs with the bind in the constructor; call it once, because unbinding a connection that is
     * not bound throws IllegalArgumentException.
     */
    public void unbind() {
        context.unbindService(serviceConnection);
    }

    /**
     * A premium flag already set in Prefs short-circuits to the informational dialog, so the store
     * is never asked to sell an owned item.
     */
    public void startPurchase(boolean isSale, int requestCode) {
        if (Prefs.isPremium()) {
            showAlreadyPremiumDialog();
        } else {
            launchBuyFlow(isSale, requestCode);
        }
    }

    private void showAlreadyPremiumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.you_already_premium));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnClose)
                    ((Activity)context).finish();
            }
        });
        builder.show();
    }

    /**
     * Does nothing while the service is unbound; otherwise it refreshes the cached price first and
     * then reads owned "inapp" items through billing API version 3. A RESPONSE_CODE of 0 means
     * success; any other code leaves the premium flag unchanged.
     */
    public void checkPurchases(final AlertDialog parentDialog) {
        try {
            if (billingService != null) {
                fetchPrice();
                Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    if (purchaseDataList != null) {
                        if (ownedSkus != null) {
                            for (int i = 0; i < purchaseDataList.size(); i++)
                            {
                                String sku = ownedSkus.get(i);
                                // The first owned SKU matching either product sets premium,
                                // notifies the listener, closes parentDialog if it is open, and
                                // returns immediately.
                                if (sku != null && (sku.equals(premiumSkuId) || sku.equals(saleSkuId))) {
                                    Prefs.setPremium(1);
                                    Log.d("BillingHelper", "User is premium");
                                    if (listener != null) {
                                        listener.onRerouteStarted();
                                        listener.onWaypointReached();
                                    }
                                    if (parentDialog != null && parentDialog.isShowing())
                                        parentDialog.dismiss();
                                    return;
                                }
                            }
                            // Reached only when no owned SKU matched, so a premium flag set
                            // earlier is cleared here.
                            Prefs.setPremium(0);
                        } else {
                            // A null list only shows a toast and leaves the stored premium flag as
                            // it was.
                            Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (RemoteException re) {
            Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for details of premiumSkuId only and stores its "price" string in Prefs. A malformed
     * entry or a RemoteException stores an empty price, while a non-zero response keeps the
     * previously saved one.
     */
    private void fetchPrice() {
        if (billingService != null) {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(premiumSkuId);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            try {
                Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
                LogUtils.debug("BillingHelper", "bundle: " + skuDetails);
                int responseCode = skuDetails.getInt("RESPONSE_CODE");
                if (responseCode == 0) {
                    ArrayList responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (responseList != null) {
                        for (Object thisResponse : responseList) {
                            try {
                                JSONObject object = new JSONObject((String) thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                LogUtils.debug("BillingHelper", "object: " + object);
                                if (sku.equals(premiumSkuId)) {
                                    Prefs.savePrice(price);
                                }
                            } catch (Exception e) {
                                LogUtils.debug("BillingHelper", "Exception: " + e.getMessage());
                                Prefs.savePrice("");
                            }
                        }
                    }
                }
            } catch (RemoteException re) {
                Prefs.savePrice("");
            }
        }
    }

    /**
     * The Handler binds to the calling thread's Looper, so call this from the main thread.
     * checkPurchases then runs 1000 ms later with no dialog to dismiss.
     */
    public void checkPurchasesLater() {
        final android.os.Handler handler = new android.os.Handler();
        Runnable task = new Runnable(){
            @Override
            public void run(){
                checkPurchases((AlertDialog)null);
            }
        };
        handler.postDelayed(task, 1000);
    }

    /**
     * The same instance is passed to bindService and unbindService, so this one object must live
     * as long as the helper.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Returns true only for RESULT_OK with an INAPP_PURCHASE_DATA JSON whose productId equals
     * either SKU; for example, productId "offline_map_access_sale" gives true. A missing productId
     * throws JSONException, which is logged, and the method returns false.
     */
    private boolean isPurchaseValid(int resultCode, Intent intent) {
        if (intent != null && resultCode == Activity.RESULT_OK) {
            String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
            if (purchaseData != null) {
                LogUtils.debug("BillingHelper", "purchaseData: " + purchaseData);
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku != null)
                        return sku.equals(premiumSkuId) || sku.equals(saleSkuId);
                } catch (JSONException e) {
                    LogUtils.debug("BillingHelper", "JSONException: " + e.getLocalizedMessage());
                }
            }
        }
        return false;
    }

    /**
     * The first argument is checked as an Activity result code. A valid purchase sets premium,
     * fires the listener callbacks in this fixed order, and shows a thank-you dialog that cannot
     * be cancelled.
     */
    public void handlePurchaseResult(int responseCode, Intent data) {
        if (isPurchaseValid(responseCode, data)) {
            Prefs.setPremium(1);
            if (listener != null) {
                listener.onAvoidanceChanged();
                listener.onRerouteStarted();
                listener.onWaypointReached();
                listener.onPremiumStart();
                listener.onPremiumStop();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.full_version_thanks));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(false);
            builder.show();
        } else {
            // Every non-valid result, including a user cancel with RESULT_CANCELED, ends up in the
            // error dialog.
            showBillingError("data is not valid");
        }
    }

    /**
     * Logs the "billing error" analytics event, using the error text as key and the app id as
     * value, then shows a dialog that cannot be cancelled.
     */
    private void showBillingError(String errString) {
        Map<String, String> analyticsStringArray = new HashMap<>();
        analyticsStringArray.put(errString, new Settings().getAppId(context));
        String eventId = "billing error";
        FlurryUtil.logEvent(eventId, analyticsStringArray);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Billing error: " + errString);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnClose)
                    ((Activity)context).finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Requests the buy intent on the thread pool, off the main thread, and maps the outcome to one
     * of three local codes. onPostExecute then runs on the main thread to show the matching UI. A
     * null billingService throws inside the try, and the catch-all turns that into failed.
     */
    private void launchBuyFlow(final boolean isSale, final int requestCode) {
        new AsyncTask<Void, Void, Integer>() {
            // Private outcome codes passed from doInBackground to onPostExecute; they are not
            // billing response codes.
            private int failed = 0;
            private int succeeded = 1;
            private int alreadyOwned = 2;

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    // A fixed developer payload sent with every buy intent request.
                    String payload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
                    String sku;
                    if (isSale)
                        sku = saleSkuId;
                    else
                        sku = premiumSkuId;

                    Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(),
                            sku, "inapp", payload);
                    int resultCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    // Response 0 starts the store's purchase screen with request code 1001, and
                    // the Activity receives the result. Response 7 is treated as already owned;
                    // every other code counts as failure.
                    if (resultCode == 0) {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        ((Activity)context).startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                        return succeeded;
                    } else if (resultCode == 7) {
                        return alreadyOwned;
                    }
                    return failed;
                } catch (RemoteException re) {
                    Log.d("BillingHelper", "RemoteException");
                } catch (IntentSender.SendIntentException e) {
                    Log.d("BillingHelper", "SendIntentException");
                } catch (Exception e) {
                    // any other failure counts as a failed purchase
                }
                return failed;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                handleBuyResult(integer);
            }

            // Anything other than succeeded or failed, meaning alreadyOwned, shows the
            // already-premium dialog.
            protected void handleBuyResult(Integer resultCode) {
                if (resultCode.intValue() == succeeded) {
                    Log.d("BillingHelper", "Billing is success");
                } else if (resultCode.intValue() == failed) {
                    showBillingError("Invalid buy");
                } else showAlreadyPremiumDialog();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
}
