// Stand-in for the store's (Cafe Bazaar's) purchase screen, which the billing service's buy intent
// opens: it ends unpaid (RESULT_CANCELED, user cancelled) unless a test recorded the purchase with
// BillingService.recordPurchase; then it returns RESULT_OK with the purchase data.
package com.farsitel.bazaar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    private static final int RESULT_USER_CANCELED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String purchase = BillingService.pay(request.getStringExtra("packageName"),
                request.getStringExtra("sku"), request.getStringExtra("developerPayload"));
        Intent result = new Intent();
        if (purchase == null) {
            result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, result);
        } else {
            result.putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", purchase)
                    .putExtra("INAPP_DATA_SIGNATURE", "");
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
