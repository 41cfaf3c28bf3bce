/*
 * Robolectric tests of the store billing flow, which start from the register screen. Each test
 * logs in through ApiService against a local AppServer and taps the bazaar button to start
 * BillingActivity. It then runs the store's PurchaseActivity and feeds its answer back through
 * onActivityResult. Where a test goes further, BillingActivity's result is delivered to
 * RegisterActivity, which submits the payment to the server. TestSupport.registerStore and a
 * SecurityException thrown from bindService decide whether the store can be reached. The last test
 * checks that MarketBilling.connect reports each outcome and afterwards leaves no dialog showing
 * and no service bound.
 */
package com.fendenia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.farsitel.bazaar.BillingService;
import com.farsitel.bazaar.PurchaseActivity;
import com.fendenia.ar.app.BillingActivity;
import com.fendenia.ar.app.DarsyarProduct;
import com.fendenia.ar.app.MarketBilling;
import com.fendenia.ar.authenticate.RegisterActivity;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.task.ResultCallback;
import com.fendenia.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Store billing (product details, purchase and payment, MarketBilling.connect). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Every test buys this product; its SKU id is what BillingService.recordPurchase marks as
     * bought, and it must come back in the billing result.
     */
    private static final DarsyarProduct PRODUCT = DarsyarProduct.DARSYAR_MATHEMATICAL;
    private AppServer server;
    private Application app;
    private Intent billingIntent;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // setUp starts a new server for every test and tearDown stops it, so each test logs in
        // from scratch.
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in through the server stand-in and opens RegisterActivity (its charge code step) for PRODUCT. */
    private RegisterActivity openRegister() throws Exception {
        ApiService api = ApiService.getInstance();
        // Login takes two steps: request a code for the number, then activate with the code the
        // server last recorded for that same number.
        assertTrue(api.requestActivationCode("09120000000").isSuccess());
        assertTrue(api.activate("09120000000", server.lastSmsCode("09120000000")).isSuccess());
        // The product extra tells RegisterActivity what to charge, and it is carried on to the
        // billing screen.
        Intent start = new Intent(app, RegisterActivity.class).putExtra("product", PRODUCT);
        return Robolectric.buildActivity(RegisterActivity.class, start).setup().get();
    }

    /** Taps the bazaar button and creates the billing screen it starts (before the store answers). */
    private ActivityController<BillingActivity> createBilling(RegisterActivity register) throws Exception {
        register.findViewById(R.id.btn_bazaar).performClick();
        // The started intent is kept in a field because the paid tests later hand the billing
        // result back to RegisterActivity as the answer to this very intent.
        billingIntent = TestSupport.waitForStartedActivity(register);
        assertEquals(BillingActivity.class.getName(), billingIntent.getComponent().getClassName());
        // Only create() runs here, so a test can check the screen as it is before start and resume
        // let the store connection answer.
        return Robolectric.buildActivity(BillingActivity.class, billingIntent).create();
    }

    private BillingActivity openBilling(RegisterActivity register) throws Exception {
        return createBilling(register).start().postCreate(null).resume().visible().get();
    }

    /**
     * Texts are joined in tree order, each followed by '|', so a contains() check cannot match
     * across the boundary of two neighbouring views.
     */
    private static String shownText(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so a visible child under
        // a hidden parent is not counted.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('|');
        // Buttons and other TextView subclasses are collected as well; only ViewGroups are
        // descended into.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Runs the store's buy screen that submit opened and hands its answer back to the billing screen. */
    private void runStorePurchase(BillingActivity billing) throws Exception {
        billing.findViewById(R.id.btn_submit).performClick();
        // getNextStartedActivity takes the next intent from the application's queue; here it must
        // be the store's buy screen that submit started.
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
        PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
        // 1002 is the request code the billing screen acts on; the answer test further down shows
        // that a 1001 answer is ignored.
        billing.onActivityResult(1002, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    @Test
    public void bazaarButtonShowsTheStoresProductDetails() throws Exception {
        // Without registerStore the store service cannot be bound, as the next test shows.
        TestSupport.registerStore();
        ActivityController<BillingActivity> created = createBilling(openRegister());
        BillingActivity billing = created.get();
        // The wait message is already shown after create() alone, before any store answer.
        assertTrue(shownText(billing).contains(billing.getString(R.string.message_wait_receiving_data)));
        created.start().postCreate(null).resume().visible();
        // The price view becomes shown only once the product details have arrived, so the test
        // waits for it before reading the views.
        TestSupport.waitFor(() -> billing.findViewById(R.id.txt_price).isShown());
        assertEquals(billing.getString(R.string.educate_course, "ریاضی ششم"),
                ((TextView) billing.findViewById(R.id.txt_title)).getText().toString());
        // The price is shown with Persian digits, a thousands separator and the currency unit.
        assertEquals("۱۹۰٬۰۰۰ ریال", ((TextView) billing.findViewById(R.id.txt_price)).getText().toString());
        assertEquals(R.drawable.img_mathematical_cover, shadowOf(((ImageView) billing.findViewById(
                R.id.img_product)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void storeUnreachableOrRefusingShowsItsError() throws Exception {
        // No store is registered, so binding fails and the connection error replaces the product
        // details.
        RegisterActivity register = openRegister();
        BillingActivity unreachable = openBilling(register);
        TestSupport.waitFor(() -> shownText(unreachable).contains(
                unreachable.getString(R.string.market_client_connection_failed)));
        assertFalse(unreachable.findViewById(R.id.txt_price).isShown());

        // From here on, bindService throws SecurityException, and a second billing screen opened
        // from the same register screen shows the access error.
        shadowOf(app).setThrowInBindService(new SecurityException());
        BillingActivity refused = openBilling(register);
        // No wait is needed: the access error is already on screen when openBilling returns.
        assertTrue(shownText(refused).contains(refused.getString(R.string.market_client_access_failed)));
    }

    @Test
    public void unpaidPurchaseFailsAndStoresNothing() throws Exception {
        // No purchase is recorded, so the store's buy screen answers without one.
        TestSupport.registerStore();
        BillingActivity billing = openBilling(openRegister());
        TestSupport.waitFor(() -> billing.findViewById(R.id.btn_submit).isShown());
        runStorePurchase(billing);
        // On failure the billing screen toasts, stays open, sets no result, and the server grants
        // nothing.
        assertEquals(billing.getString(R.string.message_payment_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(billing.isFinishing());
        assertNull(shadowOf(billing).getResultIntent());
        assertFalse(ApiService.getInstance().hasAccess(PRODUCT));
    }

    @Test
    public void paidPurchaseIsSubmittedAndGrantsTheProduct() throws Exception {
        TestSupport.registerStore();
        RegisterActivity register = openRegister();
        BillingActivity billing = openBilling(register);
        TestSupport.waitFor(() -> billing.findViewById(R.id.btn_submit).isShown());
        // Recording the SKU makes the store's buy screen report the product as bought.
        BillingService.recordPurchase(PRODUCT.getSkuId());
        runStorePurchase(billing);
        assertTrue(billing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
        Intent result = shadowOf(billing).getResultIntent();
        assertEquals(PRODUCT, result.getSerializableExtra("product"));

        // The billing screen alone grants nothing; access comes only after RegisterActivity
        // receives the result and submits the payment.
        assertFalse(ApiService.getInstance().hasAccess(PRODUCT));
        shadowOf(register).receiveResult(billingIntent, Activity.RESULT_OK, result);
        // RegisterActivity finishes once the server accepts the payment, which happens
        // asynchronously, hence the wait.
        TestSupport.waitFor(register::isFinishing);
        assertTrue(ApiService.getInstance().hasAccess(PRODUCT));
    }

    @Test
    public void onlyAnOkAnswerWithPurchaseDataOfTheFlowsRequestPays() throws Exception {
        TestSupport.registerStore();
        BillingActivity billing = openBilling(openRegister());
        TestSupport.waitFor(() -> billing.findViewById(R.id.btn_submit).isShown());
        // Submit starts the purchase flow so the answers below are matched against it; the store's
        // buy screen is never run.
        billing.findViewById(R.id.btn_submit).performClick();
        // A handmade OK answer: response code 0 and purchase data for this product's SKU.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
                "{\"orderId\":\"1\",\"productId\":\"" + PRODUCT.getSkuId() + "\"}");
        billing.onActivityResult(1001, Activity.RESULT_OK, paid);
        // A 1001 answer is ignored: no toast at all.
        assertNull(ShadowToast.getLatestToast());
        // A 1002 answer without purchase data fails with the payment-failed toast.
        billing.onActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertEquals(billing.getString(R.string.message_payment_failed), ShadowToast.getTextOfLatestToast());
        // Even with purchase data, this handmade answer is not the store's reply to the flow's
        // request, so the screen stays open.
        billing.onActivityResult(1002, Activity.RESULT_OK, paid);
        assertFalse(billing.isFinishing());
    }

    @Test
    public void paymentRefusedByTheServerKeepsRegisterOpen() throws Exception {
        TestSupport.registerStore();
        RegisterActivity register = openRegister();
        BillingActivity billing = openBilling(register);
        TestSupport.waitFor(() -> billing.findViewById(R.id.btn_submit).isShown());
        BillingService.recordPurchase(PRODUCT.getSkuId());
        runStorePurchase(billing);
        // A failed login ends the session: the payment goes without a token.
        assertFalse(ApiService.getInstance().activate("09120000000", "x").isSuccess());
        shadowOf(register).receiveResult(billingIntent, Activity.RESULT_OK, shadowOf(billing).getResultIntent());
        // RegisterActivity shows the server's not-logged-in message as a toast and stays open, and
        // access is not granted.
        TestSupport.waitFor(() -> AppServer.MSG_NOT_LOGGED_IN.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
        assertFalse(ApiService.getInstance().hasAccess(PRODUCT));
    }

    /** Runs MarketBilling.connect and returns the callback's outcome: "ok" or the error message. */
    private String connect() throws Exception {
        // A one-element array lets the anonymous callback hand its outcome back to this method.
        String[] outcome = new String[1];
        new MarketBilling().connect(Robolectric.buildActivity(Activity.class).setup().get(),
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        outcome[0] = "ok";
                    }

                    @Override
                    public void onError(Throwable e, String message) {
                        outcome[0] = message;
                    }
                }, true);
        // The latest dialog is taken to be the progress dialog that connect shows.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Either the callback has already fired, as on a bind that throws, or the progress dialog
        // is still showing while connect waits.
        assertTrue(outcome[0] != null || progress.isShowing());
        TestSupport.waitFor(() -> outcome[0] != null);
        // Once an outcome arrives, the dialog must be gone and no service connection may stay
        // bound, whatever the outcome.
        assertFalse(progress.isShowing());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        return outcome[0];
    }

    @Test
    public void marketBillingConnectReportsAndDisposes() throws Exception {
        // The three calls run in order: first no store (connection error), then a registered store
        // ("ok"), then a bind that throws (access error).
        assertEquals(app.getString(R.string.market_client_connection_failed), connect());
        TestSupport.registerStore();
        assertEquals("ok", connect());
        shadowOf(app).setThrowInBindService(new SecurityException());
        assertEquals(app.getString(R.string.market_client_access_failed), connect());
    }
}
