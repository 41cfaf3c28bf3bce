/*
 * Drives the app's server-facing flows from their places in the UI against a local AppServer, then
 * checks toasts, dialogs, fragments, ApiService state and what the server recorded. Before each
 * test, setUp clears the app's singletons and starts a fresh server. It also routes every
 * AsyncTask the app runs through a cached pool and counts the tasks, so that settle() can wait
 * until they have finished and the main looper has drained. Inputs go in through the fragments'
 * own views. A test then waits either for the fragment in the container to change type or for the
 * work to settle.
 */
package com.fendenia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.ar.app.AppConfig;
import com.fendenia.ar.app.DarsyarProduct;
import com.fendenia.ar.app.FeedbackActivity;
import com.fendenia.ar.app.FileStorage;
import com.fendenia.ar.app.MenuActivity;
import com.fendenia.ar.app.UpdateService;
import com.fendenia.ar.authenticate.ActivationFragment;
import com.fendenia.ar.authenticate.ChargeCodeFragment;
import com.fendenia.ar.authenticate.RegisterActivity;
import com.fendenia.ar.authenticate.RegisterFragment;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.task.Result;
import com.fendenia.ar.videoplayback.VideoPlayback;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs that talk to the server stand-in (feedback, registration by SMS code, charge codes, the
 * app update, the license update, an unreachable server), each run from its start in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The number registered in the registration tests. The tests expect it back as the SMS
     * recipient, as the stored user mobile and inside the "code sent to" text.
     */
    private static final String MOBILE = "09121234567";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A cached pool gives each handed-over task a thread when none is free, so a task that waits
     * on another cannot stall the queue.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Counts tasks handed to the pool that have not yet returned; settle() waits for it to reach
     * zero.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Not final: the update test swaps in a server built on its own directory, and tearDown stops
     * whichever server is current.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons first, so the next ApiService is built after startServer sets the
        // URL property and reads the new address.
        TestSupport.reset();
        server = TestSupport.startServer();
        // The app's AsyncTasks run on a pool this test can see finish.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Incremented on the calling thread before execute, so the count is already non-zero
            // in the gap between hand-off and the task starting. Without this, settle could see
            // zero too early.
            runningTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Inside finally, so a task that throws still lowers the count. Otherwise
                    // every later settle would spin until waitFor gives up.
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    @After
    public void tearDown() {
        server.stop();
        // shutdownNow interrupts any task still running, so no thread outlives the test.
        pool.shutdownNow();
    }

    /** Waits until the app's background tasks are done and the main looper has nothing left. */
    private void settle() throws InterruptedException {
        // Both conditions are needed: a finished AsyncTask posts its result to the main thread, so
        // a zero count alone can leave onPostExecute unrun. waitFor idles the looper in 50 ms
        // steps and fails after 300 tries.
        TestSupport.waitFor(() -> runningTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Fragment current(AppCompatActivity activity) {
        // Null when the container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Types into the field with the given id and clicks btn_submit. Both views must be in the
     * fragment's view, and the field must be an EditText or the cast fails.
     */
    private static void submit(Fragment fragment, int input, String text) {
        ((EditText) fragment.getView().findViewById(input)).setText(text);
        fragment.getView().findViewById(R.id.btn_submit).performClick();
    }

    private RegisterActivity startRegister() {
        Intent intent = new Intent(app, RegisterActivity.class).putExtra("product", DarsyarProduct.DARSYAR_QURAN);
        // setup() runs the activity through create, start and resume, so the first fragment is
        // already in place on return.
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    /** Registers MOBILE on the register step, as the user does, and returns at the activation step. */
    private RegisterActivity toActivationStep() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        RegisterActivity activity = startRegister();
        assertTrue(current(activity) instanceof RegisterFragment);
        submit(current(activity), R.id.edt_mobile, MOBILE);
        // Waits on the fragment type rather than settle: the switch to the activation step is what
        // shows the request completed.
        TestSupport.waitFor(() -> current(activity) instanceof ActivationFragment);
        return activity;
    }

    @Test
    public void feedbackPromptsForEachEmptyFieldThenSends() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText title = (EditText) activity.findViewById(R.id.edt_title);
        EditText message = (EditText) activity.findViewById(R.id.edt_message);
        View send = activity.findViewById(R.id.send);
        // Focus starts on the message field, so the focus assertion after the first click shows
        // that the empty-title check moved focus to the title.
        message.requestFocus();
        send.performClick();
        // Both fields are empty here, yet only the title prompt appears: the fields are checked
        // title first.
        assertEquals(activity.getString(R.string.message_write_title), toast());
        assertTrue(title.isFocused());
        title.setText("Video");
        send.performClick();
        assertEquals(activity.getString(R.string.message_write_your_comment), toast());
        assertTrue(message.isFocused());
        message.setText("It stops");
        send.performClick();
        settle();
        assertEquals(activity.getString(R.string.your_message_sent_successfully), toast());
        // Exactly one feedback reached the server, with its first field null and the title and
        // message as typed.
        assertEquals(List.of(new AppServer.Feedback(null, "Video", "It stops")), server.getFeedbacks());
    }

    @Test
    public void registerSendsTheCodeBySmsAndShowsTheActivationStep() throws Exception {
        RegisterActivity activity = toActivationStep();
        // Exactly one SMS was sent for the single submit.
        assertEquals(1, server.getSentSms().size());
        assertEquals(MOBILE, server.getSentSms().get(0).mobile());
        assertEquals(MOBILE, ApiService.getInstance().getUserMobile());
        assertTrue(ApiService.getInstance().getActivation() != null);
        TextView sentTo = (TextView) current(activity).getView().findViewById(R.id.txt_mobile);
        assertEquals(activity.getString(R.string.auth_code_sent_to, MOBILE), sentTo.getText().toString());
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndRightCodeLogsIn() throws Exception {
        RegisterActivity activity = toActivationStep();
        String code = server.lastSmsCode(MOBILE);
        // Always sends a wrong code: "11111" if the server's code happens to be "00000", otherwise
        // "00000".
        submit(current(activity), R.id.edt_pin, code.equals("00000") ? "11111" : "00000");
        settle();
        // The toast is the server's own message text, unchanged.
        assertEquals(AppServer.MSG_WRONG_CODE, toast());
        // A rejected code leaves the user logged out, and the activation step stays in place for
        // the next try.
        assertFalse(ApiService.getInstance().isLoggedIn());
        submit(current(activity), R.id.edt_pin, code);
        // Reaching the charge-code step is the sign that activation succeeded.
        TestSupport.waitFor(() -> current(activity) instanceof ChargeCodeFragment);
        assertTrue(ApiService.getInstance().isLoggedIn());
    }

    @Test
    public void smsReceiverEntersTheCodeAndActivates() throws Exception {
        RegisterActivity activity = toActivationStep();
        // Builds the broadcast that carries a received SMS: one 3GPP PDU holding the exact text
        // the server sent, so the app's receiver must pull the code out of it.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(server.getSentSms().get(0).text())}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        TestSupport.waitFor(() -> current(activity) instanceof ChargeCodeFragment);
        assertTrue(ApiService.getInstance().isLoggedIn());
    }

    /** An SMS-DELIVER PDU (no SMSC, sender 3000, UCS-2 text). */
    private static byte[] pdu(String text) {
        // UCS-2 text is UTF-16 big-endian, two bytes per character.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = {0x00, 0x04, 0x04, (byte) 0x81, 0x03, 0x00, 0x00, 0x08, 0x62, 0x10, 0x11, 0x21, 0x43, 0x00, 0x00};
        out.write(head, 0, head.length);
        // The user-data length counts bytes for UCS-2, so a 6-character text writes 12 here.
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    @Test
    public void chargeCodeGrantsItsPacketOnceAndClosesTheScreen() throws Exception {
        ApiService api = ApiService.getInstance();
        // Logs in straight through ApiService rather than the screens, using the code the server
        // recorded for MOBILE.
        api.requestActivationCode(MOBILE);
        api.activate(MOBILE, server.lastSmsCode(MOBILE));
        // The charge code unlocks only the Quran product's SKU.
        server.addChargeCode("QURAN-1", DarsyarProduct.DARSYAR_QURAN.getSkuId());
        RegisterActivity activity = startRegister();
        // The test submits the charge-code field at once, so a logged-in user opens the register
        // activity on the charge-code step.
        submit(current(activity), R.id.edt_chargeCode, "NO-SUCH-CODE");
        settle();
        assertEquals(AppServer.MSG_INVALID_CHARGE_CODE, toast());
        // An unknown code leaves the screen open for another try.
        assertFalse(activity.isFinishing());
        submit(current(activity), R.id.edt_chargeCode, "QURAN-1");
        settle();
        assertTrue(activity.isFinishing());
        assertTrue(api.hasAccess(DarsyarProduct.DARSYAR_QURAN));
        // Only the charged product gains access; another product stays locked.
        assertFalse(api.hasAccess(DarsyarProduct.DARSYAR_SCIENCES));
        RegisterActivity again = startRegister();
        submit(current(again), R.id.edt_chargeCode, "QURAN-1");
        settle();
        // A code used once is refused with the same message as an unknown code.
        assertEquals(AppServer.MSG_INVALID_CHARGE_CODE, toast());
    }

    /** Runs MenuActivity from start to end, with its resume check settled; returns the last dialog shown. */
    private MaterialDialog runMenu() throws Exception {
        // Each run starts with fresh singletons, so it sees none of the previous run's in-memory
        // state.
        TestSupport.reset();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        // Lets the menu's resume check finish its server call and post its results before any
        // broadcasts are delivered.
        settle();
        // Android hands a receiver that an activity registered that activity as its context, where
        // Robolectric hands it the base context: the update broadcasts sent go to them as on Android.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(sent))
                receiver.onReceive(menu.get(), sent);
        // Cleared so the next run does not deliver these broadcasts a second time.
        shadowOf(app).clearBroadcastIntents();
        menu.pause().stop().destroy();
        // The latest dialog is not cleared between runs, so getting back the same object as an
        // earlier run means this run showed no new dialog. It is null if no dialog has been shown
        // yet.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateIsOfferedLaterIsRememberedAndUpdateDownloads() throws Exception {
        // Nothing newer is known to the server yet, so no update is offered.
        assertNull(runMenu());
        File files = Files.createTempDirectory("server").toFile();
        new File(files, "files").mkdir();
        // A 3-byte file the rebuilt server can hand out as the version 6 download.
        Files.write(new File(files, "files/darsyar6-6.apk").toPath(), new byte[]{1, 2, 3});
        server.stop();
        server = new AppServer(files);
        server.start();
        // Set again because the new server may listen on another base URL; the reset in runMenu
        // then makes ApiService pick it up.
        System.setProperty("darsyar.server.url", server.getBaseUrl());
        server.setLatestVersion(6, "6.0", server.getBaseUrl() + "files/darsyar6-6.apk");
        MaterialDialog dialog = runMenu();
        // The offer shows the version name "6.0".
        assertTrue(dialog.getContentView().getText().toString().contains("6.0"));
        // The negative button ("later") stores version code 6 as the ignored update.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(6, AppConfig.getInstance().getLastIgnoredUpdate().getVersionCode());
        // The same object comes back, so the ignored version was not offered again.
        assertEquals(dialog, runMenu());

        // A new installed version (checked at each start) drops the ignored update: it is offered
        // again, and 'update' downloads it through UpdateService (bound as the host binds it).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
        AppConfig.getInstance().checkVersionChange();
        Intent bind = new Intent(app, UpdateService.class);
        // Makes binding to UpdateService in this test return the service's own binder, so the
        // download runs through the real service code.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, UpdateService.class),
                Robolectric.setupService(UpdateService.class).onBind(bind));
        MaterialDialog again = runMenu();
        // A new dialog object: after the version change, the update is offered again.
        assertTrue(again != dialog);
        again.getActionButton(DialogAction.POSITIVE).performClick();
        File apk = new File(FileStorage.getDownloadDir(app), "darsyar6-6.apk");
        TestSupport.waitFor(apk::isFile);
        // 3 bytes, matching the file the server holds.
        assertEquals(3, apk.length());
    }

    @Test
    public void licenseRefusalShowsItsReasonRetryAsksAgainCancelEndsTheProcess() throws Exception {
        // A user with the camera permission opens the bundled packet from the menu: the engine
        // refuses the empty key of License.DEFAULT (code 0), which starts the license update.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScreensTest.runSplash();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        settle();
        // Position 0 is the first packet in the list.
        Intent playback = TestSupport.tapThroughDexter(menu, 0);
        assertEquals(VideoPlayback.class.getName(), playback.getComponent().getClassName());
        Robolectric.buildActivity(VideoPlayback.class, playback).setup();
        settle();
        // The expected dialog text: the app's own failure message, then the server's refusal
        // reason on the next line.
        String reason = app.getString(R.string.message_licnese_update_failed) + "\n" + AppServer.MSG_LICENSE_REFUSED;
        MaterialDialog failure = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(reason, failure.getContentView().getText().toString());
        // The positive button retries: a progress dialog replaces the failure dialog.
        failure.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_updating_license), progress.getContentView().getText().toString());
        // The retry is refused again, so a new failure dialog with the same reason appears.
        settle();
        MaterialDialog second = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(second != failure && second.isShowing());
        assertEquals(reason, second.getContentView().getText().toString());
        // Retrying does not end the process; only the negative button does.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        second.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void unreachableServerIsToldAndNothingIsStored() throws Exception {
        // Stopped before any request, so the first call cannot connect.
        server.stop();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        RegisterActivity activity = startRegister();
        submit(current(activity), R.id.edt_mobile, MOBILE);
        settle();
        assertEquals(app.getString(R.string.error_server_unreachable), toast());
        // The step does not advance.
        assertTrue(current(activity) instanceof RegisterFragment);
        // The mobile is still the empty string, so nothing was kept from the failed attempt.
        assertEquals("", ApiService.getInstance().getUserMobile());
    }

    @Test
    public void aTimeoutAndOtherFailuresGetTheirOwnMessages() {
        assertEquals(app.getString(R.string.error_timeout),
                Result.failure(new IOException(new SocketTimeoutException())).getMessage());
        // An EOFException is itself an IOException but gets the generic message.
        assertEquals(app.getString(R.string.error_unknown), Result.failure(new EOFException()).getMessage());
    }
}
