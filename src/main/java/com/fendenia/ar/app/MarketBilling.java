/*
 * Runs one billing round trip and reports its outcome to a ResultCallback. connect creates the
 * client and optionally a progress dialog, then starts setup. On successful setup, the connection
 * listener queries the inventory. The inventory listener reports success or failure and then
 * disconnects. Every failure path, and the end of the inventory query, calls disconnect. That
 * dismisses the dialog and nulls the client, so a later connect can start a fresh round.
 */
package com.fendenia.ar.app;

import android.content.Context;

import com.fendenia.ar.billing.BillingClient;
import com.fendenia.ar.billing.BillingResult;
import com.fendenia.ar.billing.Inventory;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.task.ResultCallback;

public class MarketBilling {
    private BillingClient billingClient;
    private ResultCallback<Void> callback;
    private Context context;
    /**
     * Created only when connect is called with showProgress. disconnect dismisses it and clears
     * it.
     */
    private com.afollestad.materialdialogs.MaterialDialog progressDialog;
    private boolean showProgress;
    private BillingClient.SetupFinishedListener connectionListener = new BillingClient.SetupFinishedListener() {
        @Override
        public void onSetupFinished(BillingResult result) {
            if (result.isSuccess()) {
                billingClient.queryInventory(purchaseListener);
            } else {
                disconnect();
                if (callback != null)
                    callback
                            .onError(null,
                                    context.getResources().getString(R.string.market_client_connection_failed));
            }
        }
    };
    private BillingClient.InventoryListener purchaseListener = new BillingClient.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            if (result.isSuccess()) {
                for (DarsyarProduct ptype : DarsyarProduct.values()) {
                }
                if (callback != null)
                    callback.onSuccess(null);
            } else {
                if (callback != null)
                    callback.onError(null, context.getResources().getString(
                            R.string.market_product_details_failed));
            }
            // Runs after either outcome, so the client is released once the callback has been
            // told.
            disconnect();
        }
    };

    public void connect(Context context, ResultCallback<Void> callback, boolean showProgress) {
        // While a client exists, further calls do nothing. A second caller's callback is never
        // stored or notified.
        if (billingClient == null) {
            this.context = context;
            this.callback = callback;
            this.showProgress = showProgress;
            if (showProgress && progressDialog == null)
                this.progressDialog = AppDialogs.createDialog(context, R.string.message_connecting,
                        true);
            billingClient = new BillingClient(context,
                    "YOUR_MARKET_PUBLIC_KEY");
            try {
                billingClient.startSetup(connectionListener);
            } catch (SecurityException e) {
                disconnect();
                if (callback != null) {
                    callback.onError(null,
                            context.getResources().getString(R.string.market_client_access_failed));
                }
            } catch (Exception e) {
                disconnect();
            }
        }
    }

    private void disconnect() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        try {
            // Errors from dispose are swallowed, so the field is always cleared, and connect can
            // run again.
            billingClient.dispose();
        } catch (Exception e) {
        }
        billingClient = null;
    }
}
