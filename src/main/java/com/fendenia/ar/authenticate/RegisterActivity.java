package com.fendenia.ar.authenticate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fendenia.ar.app.BillingActivity;
import com.fendenia.ar.app.DarsyarProduct;
import com.fendenia.ar.app.FragmentHostActivity;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.GsonProvider;
import com.fendenia.ar.service.UserInfo;
import com.fendenia.ar.task.ProgressTask;
import com.fendenia.ar.task.Result;
import com.fendenia.ar.task.ResultCallback;
import com.google.gson.JsonObject;

/**
 * Takes the user through registration (mobile number, then the code sent to it) to the charge
 * code step, or to a store purchase of the "product" extra whose payment goes to the server.
 */
public class RegisterActivity extends FragmentHostActivity {

    private static final int REQUEST_BILLING = 1001;

    private DarsyarProduct product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        product = (DarsyarProduct) getIntent().getSerializableExtra("product");

        // After a recreation the fragment manager restores the current step itself.
        if (savedInstanceState == null) {
            ApiService service = ApiService.getInstance();
            showFragment(service.isLoggedIn() ? ChargeCodeFragment.newInstance()
                    : RegisterFragment.newInstance(service.getUserMobile()), false);
        }
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Back from the activation step returns to the mobile number.
     */
    public void showActivationFragment(String mobile) {
        showFragment(ActivationFragment.newInstance(mobile), true);
    }

    /**
     * Once logged in, the registration steps are left behind: back leaves the screen.
     */
    public void showChargeCodeFragment() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(ChargeCodeFragment.newInstance(), false);
    }

    /**
     * Opens the store's purchase screen for the product. The flag of the caller is kept for its
     * signature: the purchase screen is an activity and always returns here.
     */
    public void startBilling(boolean addToBackStack) {
        startActivityForResult(new Intent(this, BillingActivity.class).putExtra("product", product),
                REQUEST_BILLING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_BILLING && resultCode == Activity.RESULT_OK && data != null) {
            submitPayment(data.getStringExtra("purchase"));
        }
    }

    /**
     * Sends the store's purchase (its JSON, with its order id as the transaction id) to the
     * server, which grants the product to the user.
     */
    private void submitPayment(String purchase) {
        JsonObject json = GsonProvider.getGson().fromJson(purchase, JsonObject.class);
        new PaymentTask(purchase, json.get("orderId").getAsString())
                .start(this, R.string.auth_message_submitting_payment, new ResultCallback<UserInfo>() {

                    @Override
                    public void onSuccess(UserInfo data) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e, String message) {
                        ViewUtils.makeLongToast(RegisterActivity.this, message).show();
                    }
                });
    }

    private static class PaymentTask extends ProgressTask<UserInfo> {

        private final String paymentInfo;
        private final String transactionId;

        PaymentTask(String paymentInfo, String transactionId) {
            this.paymentInfo = paymentInfo;
            this.transactionId = transactionId;
        }

        /**
         * The user info is stored on success, before the callback runs.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Result<UserInfo> result = ApiService.getInstance().submitPayment(paymentInfo, transactionId);
            if (result.isSuccess()) {
                ApiService.getInstance().setUserInfo(result.getData());
            }
            return result;
        }
    }
}
