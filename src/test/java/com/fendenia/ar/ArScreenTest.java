/*
 * Robolectric tests of the AR screen VideoPlayback and of FullscreenPlayback, run against a local
 * AppServer and the bundled packet. Before each test, setUp resets TestSupport, grants the camera
 * permission, makes every media file report 2000 ms, copies the asset database and stores a
 * license. The vuforia.camera.targets system property names the pages the camera sees, and idling
 * the main looper lets frames pass. Events subscribes to the EventBus to collect the page indices
 * the renderer reports.
 */
package com.fendenia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.ar.app.DarsyarProduct;
import com.fendenia.ar.app.MenuActivity;
import com.fendenia.ar.authenticate.RegisterActivity;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.AssetFiles;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.GsonProvider;
import com.fendenia.ar.service.PacketManager;
import com.fendenia.ar.service.UserInfo;
import com.fendenia.ar.videoplayback.FullscreenPlayback;
import com.fendenia.ar.videoplayback.VideoPlayback;
import com.fendenia.ar.videoplayback.VideoRenderer;
import com.fendenia.ar.videoplayback.VideoSource;
import com.fendenia.ar.widget.WaveProgressBar;
import com.fendenia.server.AppServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The AR screen (VideoPlayback over the Vuforia stand-in) and FullscreenPlayback. Two
 * host differences are bridged by letting Robolectric instrument the classes: Dexter's classes have
 * no stack map frames (the JVM's verifier refuses them), and EventBus calls the public methods of
 * the screen's anonymous subscriber, which ART allows and the JVM only for a public class
 * (instrumented classes are made public).
 */
@RunWith(RobolectricTestRunner.class)
public class ArScreenTest {
    /**
     * UID names the packet every test opens. ACCESS is a user JSON whose subscription lists that
     * packet, and grantAccess turns it into access to the packet.
     */
    private static final String UID = "darsyar6_mathematical";
    private static final String NAME = "ریاضی ششم";
    private static final String ACCESS = "{\"subscription_info\":{\"packets\":[\"" + UID + "\"]}}";
    private Application app;
    private AppServer server;
    private ActivityController<VideoPlayback> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Job7 relies on this 2000 ms duration: its playback ends within the time it idles, with a
        // position past 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AssetFiles.copyAsset(app.getAssets(), "data/ar.db", ApiService.getDatabasePath(app)); // as the splash does
        server = TestSupport.startServer();
        TestSupport.storeLicense(); // the tests begin behind the engine's license check
    }

    @After
    public void tearDown() {
        // The controller is set only when a test built the AR screen. Taking it through pause,
        // stop and destroy runs the session's teardown before the server goes down.
        if (controller != null)
            controller.pause().stop().destroy(); // stopAR: the engine stand-in starts afresh
        server.stop();
    }

    private Intent start() {
        return new Intent(app, VideoPlayback.class).putExtra("packet_uid", UID);
    }

    /** The bundled packet's AR screen, started as the menu starts it, once tracking runs. */
    private VideoPlayback open() throws Exception {
        ApiService api = ApiService.getInstance();
        api.createPacketManager(api.findPacketByUid(UID)).extractPacket(app);
        // setup runs create, start and resume. The session then initialises off the UI thread, so
        // the test waits until the loading view is hidden.
        controller = Robolectric.buildActivity(VideoPlayback.class, start()).setup();
        VideoPlayback ar = controller.get();
        TestSupport.waitFor(() -> ar.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        return ar;
    }

    /** Holds pages in front of the camera ("" for none) while some frames pass. */
    private static void show(String targets) {
        System.setProperty("vuforia.camera.targets", targets);
        // With the surface drawing about every 33 ms, 300 ms of main-looper time gives roughly
        // nine frames that see the new targets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static Intent fullscreenStarted(Activity ar) throws Exception {
        Intent next = TestSupport.waitForStartedActivity(ar);
        assertEquals(FullscreenPlayback.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static VideoSource media(Intent intent) {
        return GsonProvider.getGson().fromJson(intent.getStringExtra("media"), VideoSource.class);
    }

    private static boolean wasPlaying(Intent intent) {
        // The loaded flag is read straight from the media JSON and taken as whether playback was
        // under way.
        return GsonProvider.getGson().fromJson(intent.getStringExtra("media"), JsonObject.class).get("loaded").getAsBoolean();
    }

    /** Starts FullscreenPlayback and lets the host create its surface. */
    private static ActivityController<FullscreenPlayback> playFullscreen(Intent intent) {
        ActivityController<FullscreenPlayback> full = Robolectric.buildActivity(FullscreenPlayback.class, intent).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(
                full.get().findViewById(R.id.surface_view))).getFakeSurfaceHolder();
        // The fake holder never creates the surface itself, so each registered callback is told of
        // it here. The callbacks are copied into a list first, so that changes to the
        // registrations during the loop do not disturb it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        // 700 ms lets playback start and move forward before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return full;
    }

    private static View downloadOverlay(View downloadButton) {
        // The download button sits three parents below the overlay that covers the page.
        return (View) downloadButton.getParent().getParent().getParent();
    }

    private PorterDuffColorFilter tint(int color) {
        // Builds the filter expected on the flash button for a colour resource, in SRC_IN mode.
        return new PorterDuffColorFilter(ContextCompat.getColor(app, color), PorterDuff.Mode.SRC_IN);
    }

    /** A token as ApiService.activate stores it, and the user's subscription info. */
    private void grantAccess(String userJson) {
        ApiService.getInstance().setUserInfo(GsonProvider.getGson().fromJson(userJson, UserInfo.class));
        app.getSharedPreferences("service_preferences", Context.MODE_PRIVATE).edit().putString("security_token", "t1").commit();
    }

    /** What the screen hears on the EventBus: the pages the renderer reports. */
    public static class Events {
        final List<Integer> indices = new ArrayList<>();

        public void onEventMainThread(VideoRenderer.RenderEvent event) {
            indices.add(event.getIndex());
        }
    }

    @Test
    public void job1_menuOpensTheArScreenAndTrackingStarts() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The screen starts with the intent that TestSupport.tapThroughDexter gets from the menu's
        // first entry, rather than with a hand-built one.
        controller = Robolectric.buildActivity(VideoPlayback.class, TestSupport.tapThroughDexter(menu, 0)).setup();
        VideoPlayback ar = controller.get();
        TestSupport.waitFor(() -> ar.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        Events events = new Events();
        EventBus.getDefault().register(events);
        // Both pages are held in view together, and each must be reported, as indices 3 and 1.
        show("page_2,free_2");
        assertTrue(events.indices.contains(3) && events.indices.contains(1));
    }

    @Test
    public void job1_missingDataSetShowsInitErrorAndOkCloses() throws Exception {
        ApiService api = ApiService.getInstance();
        PacketManager packet = api.createPacketManager(api.findPacketByUid(UID));
        packet.extractPacket(app);
        // Without the extracted XML the data set cannot load, and the screen answers with its init
        // error dialog.
        assertTrue(packet.getContentFile(PacketManager.PacketFileType.XML).delete());
        controller = Robolectric.buildActivity(VideoPlayback.class, start()).setup();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.INIT_ERROR), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's effects, which finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void job2_samplePagePlaysFullscreenAndItsPositionIsKept() throws Exception {
        VideoPlayback ar = open();
        show("free_1");
        Intent play = fullscreenStarted(ar);
        assertEquals("data/1/m1_v1.mp4", media(play).getAssetPath());
        // The AR screen is paused, as the host pauses it while the fullscreen activity covers it.
        controller.pause();
        ActivityController<FullscreenPlayback> full = playFullscreen(play);
        full.get().onBackPressed();
        Intent back = shadowOf(full.get()).getResultIntent();
        full.pause().stop().destroy();
        int position = media(back).getPosition();
        // The 700 ms of playback leave a position above zero, and the back press reports that the
        // video was playing.
        assertTrue(position > 0 && wasPlaying(back));
        // Handing the result back stores the returned position for that page.
        shadowOf(ar).receiveResult(play, Activity.RESULT_OK, back);
        controller.resume();
        show("free_1");
        assertNull(shadowOf(ar).getNextStartedActivity()); // the page still in view: no restart
        // Losing the page and finding it again must start fullscreen afresh, from the stored
        // position.
        show("");
        show("free_1");
        assertEquals(position, media(fullscreenStarted(ar)).getPosition());
    }

    @Test
    public void job3_lockedPageAsksForActivationAndPlaysWithAccess() throws Exception {
        VideoPlayback ar = open();
        show("page_1");
        View activate = ar.findViewById(R.id.btn_activate);
        // The activation prompt's overlay is two parents above the button.
        View overlay = (View) activate.getParent().getParent();
        TextView message = (TextView) ((View) activate.getParent()).findViewById(R.id.txt_message);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(ar.getString(R.string.message_cafe_bazar_registeration_required, NAME), message.getText().toString());
        show("");
        // Back first closes the prompt instead of leaving the screen.
        ar.onBackPressed();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertFalse(ar.isFinishing());

        // With a logged-in user who has no subscription, the prompt switches from the registration
        // text to the activation text.
        grantAccess("{}"); // logged in, no subscription
        show("page_1");
        assertEquals(ar.getString(R.string.message_cafe_bazar_activation_required, NAME), message.getText().toString());
        activate.performClick();
        Intent register = TestSupport.waitForStartedActivity(ar);
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(DarsyarProduct.DARSYAR_MATHEMATICAL, register.getSerializableExtra("product"));
        // Starting registration also hides the prompt.
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        grantAccess(ACCESS);
        // With access granted, the screen is paused and resumed, and the page leaves view and
        // returns before it plays the locked video.
        controller.pause().resume();
        show("");
        show("page_1");
        assertEquals("data/1/m1_v3.mp4", media(fullscreenStarted(ar)).getAssetPath());
    }

    @Test
    public void job4_videoDownloadsWithProgressThenPlays() throws Exception {
        VideoPlayback ar = open();
        show("free_2");
        View download = ar.findViewById(R.id.btn_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        System.setProperty("vuforia.camera.targets", ""); // the download itself starts the video
        Intent play = fullscreenStarted(ar);
        assertTrue(new File(media(play).getPath()).isFile());
        // After a successful download the progress bar stays at its clamped maximum, 100.
        assertEquals(100, ((WaveProgressBar) ar.findViewById(R.id.loading_progress)).getProgress());
        assertEquals(View.INVISIBLE, downloadOverlay(download).getVisibility());
    }

    @Test
    public void job4_failedDownloadShowsItsMessageAndKeepsThePrompt() throws Exception {
        VideoPlayback ar = open();
        show("free_2");
        // Stopping the server makes the download fail. A new server is started at the end so that
        // tearDown has one to stop.
        server.stop();
        View download = ar.findViewById(R.id.btn_download);
        download.performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ar.getString(R.string.error_server_unreachable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(View.VISIBLE, downloadOverlay(download).getVisibility());
        server = TestSupport.startServer();
    }

    @Test
    public void job5_downloadAllFetchesEveryContentAndHidesTheButton() throws Exception {
        grantAccess(ACCESS);
        VideoPlayback ar = open();
        View button = ar.findViewById(R.id.btn_download_all);
        // The button turns visible only after some asynchronous work, so the test waits for it.
        TestSupport.waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        List<String> texts = new ArrayList<>();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                texts.add(text.toString());
            }

            public void afterTextChanged(Editable text) {
            }
        });
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ar.getString(R.string.message_data_received_successfully), ShadowToast.getTextOfLatestToast());
        // Each of the four contents is announced as n of 4, in order.
        for (int n = 1; n <= 4; n++)
            assertEquals(ar.getString(R.string.message_receiving_package_augmented_data, n, 4), texts.get(n - 1));
        show("free_2"); // playback is allowed again, from the downloaded file
        assertTrue(new File(media(fullscreenStarted(ar)).getPath()).isFile());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void downloadAllWithoutAccessAsksForActivation() throws Exception {
        VideoPlayback ar = open();
        View button = ar.findViewById(R.id.btn_download_all);
        TestSupport.waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // Without access the button opens the activation prompt instead of a progress dialog, so
        // no dialog was ever shown.
        assertEquals(View.VISIBLE, ((View) ar.findViewById(R.id.btn_activate).getParent().getParent()).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void job6_flashTogglesTheTorch() throws Exception {
        // The flash feature decides whether the button works; with it, taps alternate the tint
        // between accent and white.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ImageView flash = (ImageView) open().findViewById(R.id.btn_light_on);
        flash.performClick();
        assertEquals(tint(R.color.accent), flash.getColorFilter());
        flash.performClick();
        assertEquals(tint(R.color.white), flash.getColorFilter());
    }

    @Test
    public void job6_noFlashGreysAndDisablesTheButton() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        // Without the flash feature, open returns a screen whose flash button is disabled and
        // tinted grey.
        ImageView flash = (ImageView) open().findViewById(R.id.btn_light_on);
        assertFalse(flash.isEnabled());
        assertEquals(tint(R.color.grey_200), flash.getColorFilter());
    }

    @Test
    public void job7_fullscreenPlaysAndReturnsItsPositionOnCompletion() throws Exception {
        VideoSource mp4 = new VideoSource("/nowhere/m1_v1.mp4", "data/1/m1_v1.mp4", "mp4");
        // The 2000 ms duration and 700 ms plus 2 s of idling let playback complete. The screen
        // then finishes with RESULT_OK, a position past 1000 ms and loaded false.
        ActivityController<FullscreenPlayback> full = playFullscreen(new Intent(app, FullscreenPlayback.class)
                .putExtra("media", GsonProvider.getGson().toJson(mp4)).putExtra("shouldPlayImmediately", true));
        assertEquals(View.VISIBLE, full.get().findViewById(R.id.artwork_view).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(full.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(full.get()).getResultCode());
        Intent back = shadowOf(full.get()).getResultIntent();
        assertTrue(media(back).getPosition() > 1000 && !wasPlaying(back));

        // The audio screen is started without the play-immediately extra, and only its artwork
        // view is checked.
        VideoSource mp3 = new VideoSource(new File(app.getFilesDir(), "a.mp3").getPath(), "data/a.mp3", "mp3");
        FullscreenPlayback audio = Robolectric.buildActivity(FullscreenPlayback.class, new Intent(app, FullscreenPlayback.class)
                .putExtra("media", GsonProvider.getGson().toJson(mp3))).setup().get();
        assertEquals(View.GONE, audio.findViewById(R.id.artwork_view).getVisibility()); // no embedded picture
    }
}
