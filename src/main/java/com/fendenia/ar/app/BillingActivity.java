/*
 * Shows one purchasable product and runs its in-app purchase. onCreate reads a DarsyarProduct from
 * the "product" extra, shows a wait message and starts billing setup. Only a successful setup
 * leads to loadProductDetails, which queries the store for that single SKU and hands the details
 * to showProductDetails. The submit button calls startPurchase, whose result reaches
 * finishListener through onActivityResult. A matching purchase is returned to the caller as the
 * product plus the Purchase serialized to JSON, and the activity finishes; a null billingHelper
 * marks a failed setup.
 */
package com.fendenia.ar.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.ar.billing.BillingClient;
import com.fendenia.ar.billing.BillingResult;
import com.fendenia.ar.billing.Inventory;
import com.fendenia.ar.billing.Purchase;
import com.fendenia.ar.billing.SkuDetails;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.GsonProvider;
import com.fendenia.ar.widget.BillingView;

import java.util.ArrayList;
import java.util.List;

public class BillingActivity extends ToolbarActivity {
    /**
     * Set once from the intent in onCreate and read by every later step: the query, the display,
     * the purchase and the returned result.
     */
    private DarsyarProduct product;
    /**
     * Null after a failed setup or after onDestroy; otherwise the live client that onDestroy
     * disposes.
     */
    private BillingClient billingHelper;
    private BillingView view;
    private ImageView productImage;
    private TextView titleText;
    private TextView priceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("");
        product = (DarsyarProduct) getIntent().getSerializableExtra("product");

        // BillingView wraps the layout and switches between progress, error and content states, so
        // the child views below are looked up through it.
        view = new BillingView(this);
        view.setContentLayout(R.layout.activity_billing);
        setContentView(view);

        productImage = (ImageView) view.findViewById(R.id.img_product);
        titleText = (TextView) view.findViewById(R.id.txt_title);
        priceText = (TextView) view.findViewById(R.id.txt_price);

        view.findViewById(R.id.btn_submit).setOnClickListener(submitClickListener);
        // The wait message stays up until showProductDetails calls showContent or a showError call
        // replaces it.
        view.showProgress(getString(R.string.message_wait_receiving_data));

        String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";

        // compute your public key and store it in base64EncodedPublicKey
        billingHelper = new BillingClient(this, base64EncodedPublicKey);
        try {
            // Setup finishes asynchronously, and the product query is chained from its callback so
            // it only runs once the client reports success.
            billingHelper.startSetup(new BillingClient.SetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    if (result.isSuccess()) {
                        loadProductDetails(product);
                    } else {
                        // Clearing the helper keeps onDestroy from disposing a client whose setup
                        // failed.
                        billingHelper = null;
                        view.showError(R.string.market_client_connection_failed);
                    }
                }
            });
        } catch (SecurityException ex) {
            // SecurityException gets its own access-failure message, and its catch must come
            // before the general Exception catch, which would otherwise hide it.
            view.showError(R.string.market_client_access_failed);
            billingHelper = null;
        } catch (Exception ex) {
            // Any other setup exception shows the connection failure and clears the helper.
            view.showError(R.string.market_client_connection_failed);
            billingHelper = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
    }

    private void loadProductDetails(final DarsyarProduct product) {

        final BillingClient.InventoryListener gotInventoryListener = new BillingClient.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                // On failure the error view replaces the wait message and the purchase button is
                // never shown.
                if (result.isFailure()) {
                    view.showError(R.string.market_product_details_failed);

                } else {
                    // The inventory is keyed by SKU, and the lookup uses the same id that was put
                    // in the query list below.
                    SkuDetails details = inventory.getSkuDetails(product.getSkuId());
                    showProductDetails(details);
                }
            }
        };

        List<String> skus = new ArrayList<String>();
        skus.add(product.getSkuId());
        // Queries a one-item SKU list; the answer arrives later in gotInventoryListener.
        billingHelper.queryInventoryAsync(true, skus, gotInventoryListener);
    }

    private void showProductDetails(SkuDetails details) {
        // The image comes from the local product, while the title and price come from the store's
        // SKU details.
        productImage.setImageDrawable(product.getBillingImage(this));

        view.showContent();
        ApiService.getInstance().findPacketByUid(product.getPacketUid());
        // The store title is inserted into the educate_course format string.
        titleText.setText(getString(R.string.educate_course, details.getTitle()));

        priceText.setText(details.getPrice());
    }

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    startPurchase();
                    break;
            }
        }
    };

    public void startPurchase() {
        final BillingClient.PurchaseFinishedListener finishListener = new BillingClient.PurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase info) {
                // On failure only a toast is shown and the activity stays open, so the user can
                // press submit again.
                if (result.isFailure()) {
                    ViewUtils.makeLongToast(BillingActivity.this, R.string.message_payment_failed).show();

                } else if (info.getSku().equals(product.getSkuId())) {
                    // Only a purchase whose SKU matches this product is returned; any other
                    // successful purchase leaves the activity open with no result set.
                    Intent intent = new Intent();
                    intent.putExtra("product", product);
                    // The purchase travels as a Gson JSON string, so the caller has to parse it
                    // back into a Purchase.
                    intent.putExtra("purchase", GsonProvider.getGson().toJson(info));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        };

        billingHelper.launchPurchaseFlow(this, product.getSkuId(),
                1002, finishListener, "6");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the billing client finish the purchase flow started in startPurchase and
        // call finishListener.
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
