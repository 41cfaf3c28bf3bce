/*
 * Wraps the store's billing service for the app. startSetup binds it and reports through a
 * listener whether billing is supported; only after that connection does service hold an
 * interface, and the inventory query and purchase flow report billing unavailable without it. The
 * inventory query pages through purchases and, when asked, fetches product details on a background
 * thread. A purchase starts with launchPurchaseFlow and ends when the host activity passes its
 * result to handleActivityResult; dispose unbinds and drops any pending purchase.
 */
package com.fendenia.ar.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's (Cafe Bazaar's) in-app billing service, version 3: binds it, queries the
 * inventory off the UI thread and runs a purchase through the store's buy screen.
 */
public class BillingClient {
    /**
     * Response codes of the billing API: 0 success, 3 billing unavailable, 6 error; codes from the
     * store reach BillingResult unchanged.
     */
    static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ERROR = 6;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final Gson GSON = new Gson();

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context context;
    private ServiceConnection connection;
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; while null, calls report
     * billing unavailable.
     */
    private IInAppBillingService service;
    /**
     * These two hold the one purchase flow in progress; a new launch overwrites them, and
     * handleActivityResult clears the listener so each flow ends once.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    /**
     * The key would check the store's purchase signatures; the app has never checked them.
     */
    public BillingClient(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the store's billing service. A SecurityException from binding reaches the caller.
     */
    public void startSetup(final SetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null only for a null binder, which is reported as
                // unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                            "Billing service gave no binder"));
                    return;
                }
                try {
                    // The store's code reaches the listener as it is, so for example 3 gives a
                    // failed BillingResult with "Billing not supported".
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(),
                            ITEM_TYPE);
                    listener.onSetupFinished(new BillingResult(response,
                            response == RESULT_OK ? "Billing ready" : "Billing not supported"));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(RESULT_ERROR, e.toString()));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls see no service until the platform reconnects and onServiceConnected
                // runs again.
                service = null;
            }
        };
        Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
        intent.setPackage("com.farsitel.bazaar");
        // When bindService returns false no connection callback follows, so the listener is told
        // at once; otherwise it hears back only from onServiceConnected.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable"));
        }
    }

    /** Queries all purchases in every case. */
    public void queryInventory(InventoryListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Queries the user's purchases and, when querySkuDetails, the details of skus, off the UI
     * thread; the listener is called on the UI thread, with a null inventory on failure.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final InventoryListener listener) {
        // The service is read once on the calling thread, so a disconnect during the query does
        // not change the interface the background work uses.
        final IInAppBillingService billing = service;
        // Filled on the background thread and handed over in onPostExecute, which AsyncTask runs
        // after doInBackground returns, so the listener sees it complete.
        final Inventory inventory = new Inventory();
        new AsyncTask<Void, Void, BillingResult>() {
            @Override
            protected BillingResult doInBackground(Void... params) {
                if (billing == null) {
                    return new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing not set up");
                }
                try {
                    return queryInventory(billing, querySkuDetails, skus, inventory);
                } catch (RemoteException e) {
                    return new BillingResult(RESULT_ERROR, e.toString());
                }
            }

            @Override
            protected void onPostExecute(BillingResult result) {
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        }.execute();
    }

    private BillingResult queryInventory(IInAppBillingService billing, boolean querySkuDetails,
                                         List<String> skus, Inventory inventory)
            throws RemoteException {
        String packageName = context.getPackageName();
        String token = null;
        // Purchases come in pages: a reply may carry a continuation token, sent with the next
        // request until a reply has none; a first page with a token and a second without make two
        // calls.
        do {
            Bundle owned = billing.getPurchases(API_VERSION, packageName, ITEM_TYPE, token);
            int response = responseCode(owned);
            if (response != RESULT_OK) {
                return new BillingResult(response, "Querying purchases failed");
            }
            for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                // Purchases are keyed by SKU, so a later purchase of the same SKU replaces an
                // earlier one.
                inventory.addPurchase(GSON.fromJson(json, Purchase.class));
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (token != null);

        // Details are fetched only when asked for and the list has at least one SKU; the list is
        // copied into an ArrayList because putStringArrayList takes one.
        if (querySkuDetails && skus != null && !skus.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
            Bundle details = billing.getSkuDetails(API_VERSION, packageName, ITEM_TYPE, query);
            int response = responseCode(details);
            if (response != RESULT_OK) {
                return new BillingResult(response, "Querying product details failed");
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(GSON.fromJson(json, SkuDetails.class));
            }
        }
        return new BillingResult(RESULT_OK, "Inventory received");
    }

    /**
     * Opens the store's buy screen for sku; its answer comes back through handleActivityResult
     * with requestCode. A refusal from the store reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String developerPayload) {
        if (service == null) {
            listener.onPurchaseFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                    "Billing not set up"), null);
            return;
        }
        try {
            Bundle reply = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE, developerPayload);
            int response = responseCode(reply);
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "No buy intent"), null);
                return;
            }
            PendingIntent buyIntent = reply.getParcelable("BUY_INTENT");
            // The request code and listener are stored before the buy screen opens, since
            // handleActivityResult can match its result only through them.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // An empty fill-in Intent with zero flag values starts the store's PendingIntent as it
            // is.
            act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(),
                    0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR, e.toString()), null);
        }
    }

    /**
     * Returns false when requestCode is not that of the running purchase flow. Only RESULT_OK with
     * response 0 and the purchase data is a purchase; anything else ends the flow unpaid.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result for the same request code returns
        // false.
        purchaseListener = null;
        // A missing data Intent counts as error 6; a reply without RESPONSE_CODE counts as 0
        // through responseCode.
        int response = data == null ? RESULT_ERROR : responseCode(data.getExtras());
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK && json != null) {
            listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Purchase done"),
                    GSON.fromJson(json, Purchase.class));
        } else {
            // A failure that carries code 0, such as RESULT_CANCELED with no code in the reply, is
            // reported as 6, so only the branch above ever reports success.
            listener.onPurchaseFinished(new BillingResult(response == RESULT_OK ? RESULT_ERROR
                    : response, "Purchase not done"), null);
        }
        return true;
    }

    /** Unbinds the service; a failed binding is unbound too, as the platform asks. */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        // With the listener dropped, a purchase result arriving after dispose is not handled and
        // returns false.
        purchaseListener = null;
    }

    /** The store sends the code as an int or a long; a reply without one means success. */
    private static int responseCode(Bundle bundle) {
        if (bundle == null) {
            return RESULT_ERROR;
        }
        Object code = bundle.get(RESPONSE_CODE);
        // bundle.get returns the boxed value whatever its type, and Number covers both Integer and
        // Long.
        return code == null ? RESULT_OK : ((Number) code).intValue();
    }
}
