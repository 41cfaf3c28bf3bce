/*
 * Runs an augmented-reality video screen. A Vuforia session tracks the image targets in the
 * packet's data set, and a renderer on a GL surface draws one video per packet content. The
 * player, the media source and the packet content for one video share the same array index.
 * onCreate builds the players, starts the session and checks local files in the background. The
 * session then calls back into the tracker and data-set methods here and into onVuforiaInit, which
 * adds the surface and starts AR. Playback starts from a tap hit-test or from renderer events on
 * EventBus, and the playbackAllowed flag gates both. That flag is cleared while an activation or
 * download overlay holds the user.
 */
package com.fendenia.ar.videoplayback;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendenia.ar.app.AppConfig;
import com.fendenia.ar.app.BaseActivity;
import com.fendenia.ar.app.DarsyarProduct;
import com.fendenia.ar.app.PackageDownloader;
import com.fendenia.ar.authenticate.RegisterActivity;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.download.Downloader;
import com.fendenia.ar.io.AssetFiles;
import com.fendenia.ar.io.ViewUtils;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.LicenseHolder;
import com.fendenia.ar.service.LicenseManager;
import com.fendenia.ar.service.PacketManager;
import com.fendenia.ar.service.ServiceError;
import com.fendenia.ar.service.StringHolder;
import com.fendenia.ar.service.packet.Packet;
import com.fendenia.ar.service.packet.PacketContent;
import com.fendenia.ar.task.ProgressTask;
import com.fendenia.ar.task.Result;
import com.fendenia.ar.task.ResultCallback;
import com.fendenia.ar.videoplayback.ui.LoadingHandler;
import com.fendenia.ar.videoplayback.ui.VideoSurfaceView;
import com.fendenia.ar.widget.WaveProgressBar;
import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.HINT;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

import io.codetail.animation.ViewAnimationUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the VuforiaCallback methods that the session calls: tracker init, start and stop,
 * data-set load and destroy, and the init result.
 */
public class VideoPlayback extends BaseActivity implements VuforiaCallback {

    private final static String TAG = "VideoPlayback";
    /**
     * Holds this activity once onCreate has run.
     */
    Activity activity;

    VuforiaSession vuforiaSession;
    protected PacketManager packet;
    /**
     * Parallel to players: slot i describes the video of packet content i and keeps its saved
     * position and was-playing flag across pause and resume.
     */
    protected VideoSource[] mediaItems;

    /**
     * Shows and removes the loading view; showLoadingOverlay sends it message 1 and onVuforiaInit
     * sends message 0 once AR is ready.
     */
    private LoadingHandler loadingHandler = new LoadingHandler(this);
    private VideoSurfaceView videoSurface;
    private VideoRenderer renderer;
    private RelativeLayout overlayLayout;
    private AlertDialog errorDialog;

    private GestureDetector gestureDetector = null;
    private GestureDetector.SimpleOnGestureListener gestureListener = null;
    private boolean flashOn;
    private ImageView flashButton;
    private View downloadAllButton;
    /**
     * Mirrors the full-screen button's visibility; while it is true, render events do not
     * auto-start a video.
     */
    private boolean fullScreenButtonVisible = false;

    private VideoPlayer[] players = null;
    /**
     * False while an overlay or another screen has the user; playVideo and the render-event
     * handler both require it to be true.
     */
    private boolean playbackAllowed = true;
    /**
     * Set when a full-screen result comes back and cleared in onPause.
     */
    private boolean reloadPending = false;

    DataSet dataSet = null;
    private boolean fullScreenMode = false;
    boolean trackingStarted = false;
    private View activationOverlay;
    private View downloadOverlay;
    /**
     * Kept so checkDataSets runs at most one check at a time and onDestroy can cancel a running
     * one.
     */
    private DataSetCheckTask loadTask;

    /**
     * Shared by every player. The full-screen button is shown only while the reporting player is
     * prepared and PLAYING; any other state from any player hides it.
     */
    private VideoPlayer.PlayerListener playerListener = new VideoPlayer.PlayerListener() {
        public void onPlayerStateChanged(final VideoPlayer player, final VideoPlayer.PlayerState state) {
            // The change is posted to the UI thread because it touches a view.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == VideoPlayer.PlayerState.PLAYING && player.isPrepared()) {
                        fullScreenButtonVisible = true;
                        findViewById(R.id.btn_full_screen).setVisibility(View.VISIBLE);
                    } else {
                        fullScreenButtonVisible = false;
                        findViewById(R.id.btn_full_screen).setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    };

    /**
     * Order matters here: the overlay must be inflated before the flash button lookup, and the
     * arrays must be filled before the data-set check reads mediaItems.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        vuforiaSession = new VuforiaSession(this);
        activity=this;
        // Creates overlayLayout, which the flash button lookup further down depends on.
        showLoadingOverlay();
        vuforiaSession.init(this, 1);
        PlaceholderTexture.loadTextures(getAssets());

        String packetUid =   getIntent().getStringExtra("packet_uid");
        // The packet comes from the uid passed in the "packet_uid" intent extra.
        packet = ApiService.getInstance().createPacketManager(ApiService.getInstance().findPacketByUid(packetUid));

        List<PacketContent> contents = packet.getContents();
        int contentCount = contents.size();
        // With no contents the activity is finished and a toast explains why; finish() does not
        // return from onCreate, so the setup below still runs with zero-length arrays.
        if (contentCount == 0) {
            VideoPlayback.this.finish();
            ViewUtils.makeLongToast(this, R.string.message_packet_content_empty).show();
        }

        // Both arrays are sized by the content count, so index i in players, mediaItems and packet
        // contents always refers to the same video.
        this.players = new VideoPlayer[contentCount];
        this.mediaItems = new VideoSource[contentCount];
        for (int i = 0; i < contentCount; i++) {
            PacketContent content = contents.get(i);
            // Each source knows the local file path, the asset path and the file extension of its
            // content, so playVideo can fall back from one to the other.
            this.mediaItems[i] = new VideoSource(packet.getContentFile(content).getAbsolutePath(), packet.getContentPath(content), content.getExtension());
            this.players[i] = new VideoPlayer();
            this.players[i].init();
            this.players[i].setActivity(this);
            this.players[i].setPlayerListener(playerListener);
        }

        // Set double tap listener:
        gestureListener = new GestureDetector.SimpleOnGestureListener();
        // The detector only feeds the tap listener below; onTouchEvent forwards every touch to it.
        gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            public boolean onDoubleTap(android.view.MotionEvent e) {
                return false;
            }

            public boolean onDoubleTapEvent(android.view.MotionEvent e) {
                return false;
            }

            // Contents are tested in index order and the first hit wins; if targets 0 and 2 both
            // cover the tap point, only video 0 is toggled.
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Toggle playback of the first target hit by the tap
                boolean result = false;
                for (int i = 0; i < packet.getContentCount(); i++) {
                    if (renderer != null && renderer.hitTest(i, e.getX(), e.getY())) {
                        togglePlayback(i);
                        result = true;
                        break;
                    }
                }

                return result;
            }
        });


        // The flash button lives in the overlay layout. Without camera flash hardware it is
        // disabled, tinted grey and given no listener.
        flashButton = (ImageView) overlayLayout.findViewById(R.id.btn_light_on);
        if (!AppConfig.getInstance().hasCameraFlash()) {
            flashButton.setEnabled(false);
            ViewUtils.tintImage(flashButton, R.color.grey_200);
        }
        else {
            flashButton.setOnClickListener(clickListener);
        }

        findViewById(R.id.btn_full_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFullScreen(true);
            }
        });

        downloadAllButton = findViewById(R.id.btn_download_all);
        downloadAllButton.setOnClickListener(clickListener);

        // Hides the download-all button until the background check decides whether any source is
        // missing.
        checkDataSets();

    }

    /**
     * Releases the players, AR and textures, then cancels a data-set check that is still running.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        releaseResources();

        if (loadTask!=null) {
            loadTask.cancel(true);
        }

    }

    /**
     * Resumes AR and shows the GL surface again, registers the event subscriber that onPause
     * unregisters, and re-enables playback.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        // AR resume failures are only logged, so the activity stays open.
        try {
            vuforiaSession.resumeAR();
        } catch (PlaybackException e) {
            Log.e(TAG, e.getErrorMessage());
        }

        if (videoSurface != null) {
            videoSurface.setVisibility(View.VISIBLE);
            videoSurface.onResume();
        }

        // Must stay paired with the unregister in onPause; registering twice or never
        // unregistering would break the EventBus pairing.
        de.greenrobot.event.EventBus.getDefault().register(eventSubscriber);

        setPlaybackAllowed(true);
    }

    /**
     * Request 1 returns the full-screen player's media as JSON. Request 1002 only lifts the
     * playback block.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode)
        {
            case 1:
                if (resultCode==Activity.RESULT_OK) {
                    // The returned source carries the position reached in full screen; replacing
                    // every equal entry lets the next in-AR play resume there.
                    VideoSource mediaItem = VideoSource.fromJson(data.getStringExtra("media"));
                    reloadPending = true;
                    for (int i=0; i<packet.getContentCount(); i++) {
                        if (mediaItem.equals(this.mediaItems[i])) {
                            this.mediaItems[i] = mediaItem;
                        }
                    }
                    // Leaves full-screen mode so later plays go back to in-scene rendering.
                    setFullScreen(false);
                }
                break;

            case 1002:
                setPlaybackAllowed(true);
                break;
        }

    }

    /**
     * The single place the playback gate is changed; overlays close it and their dismiss paths
     * reopen it.
     */
    protected void setPlaybackAllowed(boolean playbackAllowed) {
        this.playbackAllowed = playbackAllowed;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(config);

        // Lets the session adapt the camera and rendering to the new orientation or size.
        vuforiaSession.updateConfiguration();
    }

    /**
     * Hides and pauses the surface, saves each player's state, stops AR and drops cached video
     * textures.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        if (videoSurface != null) {
            videoSurface.setVisibility(View.INVISIBLE);
            videoSurface.onPause();
        }

        // Pause all video players and save their current position:
        for (int i = 0; i < packet.getContentCount(); i++) {
            if (this.players[i] != null)
            {
                // Only prepared players have a meaningful position; unprepared ones are just
                // stopped.
                if (this.players[i].isPrepared()) {
                    mediaItems[i].setPosition(this.players[i].getPosition());

                    // Remember if the movie was playing when we paused:
                    mediaItems[i].setLoaded(this.players[i].getState() == VideoPlayer.PlayerState.PLAYING);
                }

                // The movie needs to be stopped no matter what:
                this.players[i].stop();
            }
        }

        // A pause discards any pending reload requested by a full-screen result.
        reloadPending = false;

        try {
            vuforiaSession.pauseAR();
        } catch (PlaybackException e) {
            Log.e(TAG, e.getErrorMessage());
        }

        // Cached video textures are cleared after AR is paused, so they are rebuilt when rendering
        // resumes.
        VideoTextures.clearCache();

        de.greenrobot.event.EventBus.getDefault().unregister(eventSubscriber);
    }

    /**
     * Releases each player and empties its slot, then stops AR and frees the placeholder textures.
     */
    private void releaseResources() {
        for (int i=0; i< packet.getContentCount(); i++) {
            if (this.players[i]!=null) {
                this.players[i].release();
            }

            this.players[i]=null;
        }

        // Any failure while stopping AR is logged or swallowed so the texture release below still
        // runs.
        try {
            vuforiaSession.stopAR();
        } catch (PlaybackException e) {
            Log.e(TAG, e.getErrorMessage());
        } catch (Exception ex){}

        // Unload texture:
        PlaceholderTexture.releaseTextures();

        System.gc();
    }

    /**
     * A visible activation overlay closes first, then a visible download overlay; only when
     * neither is shown does Back pause the videos and leave.
     */
    @Override
    public void onBackPressed() {
        if (activationOverlay!=null && activationOverlay.getVisibility()==View.VISIBLE) {
            activationOverlay.setVisibility(View.INVISIBLE);
            setPlaybackAllowed(true);
        }
        else if (downloadOverlay!=null && downloadOverlay.getVisibility()==View.VISIBLE) {
            downloadOverlay.setVisibility(View.INVISIBLE);
            setPlaybackAllowed(true);
        }
        else {
            // -1 matches no index, so every prepared player is paused before the activity closes.
            pauseOtherVideos(-1);
            super.onBackPressed();
        }
    }


    /**
     * View loading animation stuff
     */
    private void showLoadingOverlay() {
        overlayLayout = (RelativeLayout) View.inflate(this, R.layout.camera_overlay, null);
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.setBackgroundColor(Color.BLACK);

        // The handler needs the view set before message 1 is sent.
        loadingHandler.loadingView = overlayLayout.findViewById(R.id.loading_view);
        loadingHandler.sendEmptyMessage(1);
        // The black background hides the screen until onVuforiaInit turns it transparent.
        addContentView(overlayLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * Creates the GL surface and renderer and gives the renderer one player per content. It is
     * called from onVuforiaInit, after the session is up.
     */
    private void initRenderer() {
        boolean requiresAlpha = Vuforia.requiresAlpha();

        videoSurface = new VideoSurfaceView(this);
        // Alpha is requested only when Vuforia reports that it needs it.
        videoSurface.setupEgl(requiresAlpha, 16, 0);
        renderer = new VideoRenderer(packet, vuforiaSession);
        for (int i=0; i<packet.getContentCount(); i++) {
            renderer.setPlayer(i, this.players[i]);
        }

        videoSurface.setRenderer(renderer);
        for (int i=0; i<packet.getContentCount(); i++) {
            // Every content starts with a zero translation and -1 as its target index, before any
            // frame has been tracked.
            renderer.translations[i].setData(new float[]{0.0f, 0.0f, 0.0f});
            renderer.targetIndices[i] = -1;
        }

    }

    /**
     * Passes touches to the gesture detector, which reports single taps through the listener set
     * in onCreate.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Process the Gestures
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Returns false when the ObjectTracker cannot be initialised; the session decides what to do
     * next.
     */
    @Override
    public boolean initTracker() {
        boolean result = true;

        TrackerManager trackerManager = TrackerManager.getInstance();
        Tracker tracker = trackerManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null) {
            Log.d(TAG, "Failed to initialize ObjectTracker.");
            result = false;
        }
        return result;
    }

    /**
     * Each step stops with false at the first failure: tracker lookup, data-set creation, loading
     * the packet's XML file from its absolute path, then activation.
     */
    @Override
    public boolean loadDataSet() {
        ObjectTracker objectTracker = null;

        TrackerManager trackerManager = TrackerManager.getInstance();
        objectTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());
        if (objectTracker == null) {
            Log.d(TAG, "Failed to load tracking data set because the ObjectTracker has not been initialized.");
            return false;
        }

        // The field is assigned before the load, so a data set that fails to load is still
        // released later by destroyDataSet.
        this.dataSet = objectTracker.createDataSet();
        if (this.dataSet == null) {
            Log.d(TAG, "Failed to create a new tracking data.");
            return false;
        }

        if (!this.dataSet.load(packet.getContentFile(PacketManager.PacketFileType.XML).getAbsolutePath(), DataSet.STORAGE_TYPE.STORAGE_ABSOLUTE)) {
            Log.d(TAG, "Failed to load data set.");
            return false;
        }

        if (!objectTracker.activateDataSet(dataSet)) {
            Log.d(TAG, "Failed to activate data set.");
            return false;
        }
        Log.d(TAG, "Successfully loaded and activated data set.");
        return true;
    }

    /**
     * Starts the object tracker and allows up to 2 image targets to be tracked at the same time.
     */
    @Override
    public boolean startTracker() {
        boolean result = true;
        Tracker objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker != null) {
            objectTracker.start();
            Vuforia.setHint(HINT.HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS, 2);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns false when no ObjectTracker exists to stop.
     */
    @Override
    public boolean stopTracker() {
        boolean result = true;
        Tracker objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker != null) {
            objectTracker.stop();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Releases the data set loaded by loadDataSet. A null dataSet counts as success.
     */
    @Override
    public boolean destroyDataSet() {
        boolean result = true;
        ObjectTracker objectTracker = null;

        TrackerManager trackerManager = TrackerManager.getInstance();
        objectTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());
        if (objectTracker == null) {
            Log.d(TAG, "Failed to destroy the tracking data set because the ObjectTracker has not been initialized.");
            return false;
        }

        if (dataSet != null) {
            // An active data set is deactivated first; it is destroyed only when deactivation
            // succeeds.
            if (objectTracker.getActiveDataSet() == dataSet) {
                if (!objectTracker.deactivateDataSet(dataSet)) {
                    Log.d(TAG, "Failed to destroy the tracking data set because the data set could not be deactivated.");
                    result = false;

                } else if (!objectTracker.destroyDataSet(dataSet)) {
                    Log.d(TAG, "Failed to destroy the tracking data set.");
                    result = false;
                }

            } else if (!objectTracker.destroyDataSet(dataSet)) {
                Log.d(TAG, "Failed to destroy the tracking data set.");
                result = false;
            } else {
                result = true;
            }

            // The field is cleared even after a failure, so a later call will not try to destroy
            // the same set again.
            dataSet = null;

        }

        return result;
    }

    /**
     * Always reports success and ignores the result of the deinit call.
     */
    @Override
    public boolean deinitTracker() {
        TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType());
        return true;
    }

    /**
     * Called when the AR engine initialization has finished, with the error if it failed.
     */
    @Override
    public void onVuforiaInit(PlaybackException exception) {
        // The success path has a fixed order: build the renderer, enable drawing, add the surface,
        // raise the overlay above it, drop the loading view, then start AR and set focus.
        if (exception == null) {

            initRenderer();
            // Should only be called after Vuforia is initialized
            renderer.renderingEnabled = true;

            addContentView(videoSurface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The surface was added after the overlay, so this keeps the buttons drawn above the
            // video.
            overlayLayout.bringToFront();

            // ask the application thread to remove the overlay
            loadingHandler.sendEmptyMessage(0);
            // A transparent background lets the camera image show through the overlay.
            overlayLayout.setBackgroundColor(Color.TRANSPARENT);

            try {
                // A startAR failure is only logged; the focus mode and trackingStarted below are
                // still set.
                vuforiaSession.startAR(0);
            } catch (PlaybackException e) {
                Log.e(TAG, e.getErrorMessage());
            }

            // Continuous autofocus is optional; failure is only logged.
            boolean result = CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
            if (!result)
                Log.e(TAG, "Unable to enable continuous autofocus");

            trackingStarted = true;

        } else {
            Log.e(TAG, exception.getErrorMessage());
            // Error code 0 posts a StringHolder with a null value, which the subscriber below
            // passes to the license check; any other code shows an error dialog.
            if (exception.getErrorCode() == 0) {
                de.greenrobot.event.EventBus.getDefault().post(new StringHolder(null));
            }
            else {
                showErrorDialog(exception.getErrorMessage());
            }
        }
    }

    /**
     * Helper method to show error messages on UI
     * @param message error Message
     */
    public void showErrorDialog(final String message) {
        // Replaces any dialog already shown. The dialog cannot be cancelled, so the user must
        // press OK, which finishes the activity.
        runOnUiThread(new Runnable() {
            public void run() {
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayback.this);
                builder
                        .setMessage(message)
                        .setTitle(getString(R.string.INIT_ERROR))
                        .setCancelable(false)
                        .setIcon(0)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                VideoPlayback.this.finish();
                            }
                        });

                errorDialog = builder.create();
                errorDialog.show();
            }
        });
    }

    @Override
    public void onVuforiaUpdate(State state) {

    }

    /**
     * Shared by the flash, download-all and activate buttons, and dispatched by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            DarsyarProduct darsyarProduct = DarsyarProduct.fromPacket(packet.getPacket());
            switch (view.getId()) {
                case R.id.btn_light_on:
                    // The flag and the icon tint change only when the camera accepts the torch
                    // change, so the icon follows the real torch state.
                    if (CameraDevice.getInstance().setFlashTorchMode(!flashOn)) {
                        flashOn = !flashOn;
                        ViewUtils.tintImage(flashButton, flashOn?R.color.accent:R.color.white);
                    }
                    break;

                case R.id.btn_download_all:
                {

                    Packet targetPacket = packet.getPacket();
                    // Content index -1 together with prompting asks for access to the whole packet
                    // and shows the activation overlay when it is missing.
                    if (checkActivation(targetPacket, -1, true)) {
                        // Playback stays blocked until the download callback runs; success and
                        // error both re-check the files and re-enable playback.
                        setPlaybackAllowed(false);

                        ResultCallback<Void> resultCallback = new ResultCallback<Void>() {

                            @Override
                            public void onSuccess(Void result) {
                                checkDataSets();

                                setPlaybackAllowed(true);
                            }

                            @Override
                            public void onError(Throwable error, String errorMessage) {
                                checkDataSets();

                                setPlaybackAllowed(true);
                            }
                        };

                        try {
                            PackageDownloader downloader = new PackageDownloader(VideoPlayback.this, packet.getPacket());
                            downloader.downloadAugmentedPackages(resultCallback);
                        }
                        catch (Exception ex){}
                    }
                }
                    break;

                // Hides the overlay, blocks playback and opens registration with the product
                // extra; returning with request code 1002 re-enables playback.
                case R.id.btn_activate:
                    setPlaybackAllowed(false);
                    activationOverlay.setVisibility(View.INVISIBLE);

                    Intent registerIntent = new Intent(VideoPlayback.this, RegisterActivity.class)
                                    .putExtra("product", darsyarProduct);
                    startActivity(registerIntent);

                    activationOverlay.setVisibility(View.INVISIBLE);

                    break;
            }
        }
    };

    /**
     * EventBus finds these onEventMainThread methods by event type and calls them on the main
     * thread while the object is registered (between onResume and onPause).
     */
    private Object eventSubscriber = new Object() {

        public void onEventMainThread(VideoRenderer.RenderEvent event) {
            // Auto-play needs playback allowed, no full-screen button shown, and an event
            // timestamp that is positive and more than 100 ms older than now. For example, with
            // timestamp 5000 it plays at uptime 5150 (150 > 100) but not at 5050.
            if (playbackAllowed && !fullScreenButtonVisible && event.getTimestamp()>0 && SystemClock.uptimeMillis() - event.getTimestamp() > 100) {
                playVideo(event.getIndex());
            }


        }


        public void onEventMainThread(StringHolder stringHolder) {

            // The license check runs only while the session uses the key that matches the
            // configured license.
            if (vuforiaSession!=null && vuforiaSession.getLicenseKey().equals(AppConfig.getInstance().getLicense().getLicenseKey())) {
                LicenseManager.getInstance().checkLicense(VideoPlayback.this, stringHolder.getValue());
            }
        }

        // Rebuilds AR after a license change: stops the old session, creates a new one, shows the
        // loading overlay and starts init, which ends again in onVuforiaInit.
        public void onEventMainThread(LicenseHolder licenseHolder) {
            try {
                vuforiaSession.stopAR();
            } catch (PlaybackException e) {
                Log.e(TAG, e.getErrorMessage());
            }
            catch (Exception e){

            }

            vuforiaSession = new VuforiaSession(VideoPlayback.this);
            showLoadingOverlay();
            vuforiaSession.init(VideoPlayback.this, 1);
        }
    };

    /**
     * Pauses a playing video; any other state goes through playVideo with its access and file
     * checks.
     */
    protected void togglePlayback(int index) {
        if (players[index].getState() == VideoPlayer.PlayerState.PLAYING) {
            pauseVideo(index);
        }
        else
        {
            playVideo(index);
        }
    }

    /**
     * Does nothing unless the content is accessible (prompting if not) and playback is allowed. A
     * missing local file is handled first: an openable asset is accepted as is, a listed asset is
     * copied, and otherwise a download is offered.
     */
    protected void playVideo(final int index) {
        if (checkActivation(packet.getPacket(), index, true) && playbackAllowed) {

            //Load the url or the asset, if necessary:
            final PacketContent content = packet.getContentAt(index);
            Log.d(TAG,"packet video: " + content.getVideo());
            if (!packet.getContentFile(content).exists()) {
                boolean assetExist = false;

                try {
                    Log.d(TAG, "asset path: " + mediaItems[index].getAssetPath());
                    // The descriptor is opened only to test whether the asset exists and is closed
                    // right away.
                    AssetFileDescriptor fileDescriptor=mediaItems[index].openAssetFd();
                    assetExist = fileDescriptor != null;
                    fileDescriptor.close();

                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                // When the asset cannot be opened, the asset directory listing decides between
                // copying the file and offering a download.
                if (!assetExist) {
                    try {
                        String assetPath = mediaItems[index].getAssetPath();
                        String assetDirectory = org.apache.commons.io.FilenameUtils.getFullPathNoEndSeparator(assetPath);
                        if (Arrays.asList(getAssets().list(assetDirectory)).contains(org.apache.commons.io.FilenameUtils.getName(assetPath))) {
                            AssetCopyTask assetCopyTask = new AssetCopyTask(assetPath, packet.getContentFile(content).getAbsolutePath());
                            // The copy runs in the background. On success the video state is set
                            // to 3D and playback starts in full screen with seek -1; a false
                            // result or an error falls back to the download prompt.
                            assetCopyTask.start(this, R.string.message_waiting, new ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean success) {
                                    if (!success) {
                                        showDownloadPrompt(content, index);
                                        return;
                                    }
                                    updateVideoState(index, true);
                                    startPlayer(index, true, -1);
                                }

                                @Override
                                public void onError(Throwable error, String errorMessage) {
                                    showDownloadPrompt(content, index);
                                }
                            });
                            // Returns here because the copy finishes later and its callback starts
                            // playback.
                            return;
                        }
                        else {
                            showDownloadPrompt(content, index);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDownloadPrompt(content, index);
                        return;
                    }
                }
            }

            // In-scene playback uses the current full-screen mode; position 0 is the default when
            // nothing is saved.
            boolean playFullscreen = fullScreenMode;
            int currentPosition = 0;

            // A player that is not ready yet first has its renderer state set for 3D.
            if (players[index].getState() == VideoPlayer.PlayerState.NOT_READY) {
                updateVideoState(index, true);
            }

            // A prepared player resumes from the saved position, unless it reached the end, in
            // which case it starts at 0.
            if (players[index].isPrepared()) {
                if (players[index].getState() != VideoPlayer.PlayerState.REACHED_END) {
                    currentPosition = mediaItems[index].getPosition();
                } else {
                    currentPosition = 0;
                }

                startPlayer(index, playFullscreen, currentPosition);

            } else if (players[index].isReadyToPlay()) {
                playFullscreen = true;
                currentPosition = -1;
                startPlayer(index, playFullscreen, currentPosition);
            }
        }
    }

    /**
     * Starts a new check only when none exists or the last one finished; a running check is left
     * alone.
     */
    private void checkDataSets() {
        if (loadTask==null || loadTask.getStatus()== AsyncTask.Status.FINISHED) {
            loadTask = new DataSetCheckTask();
            loadTask.execute();
        }
    }

    /**
     * Copies one asset to the content's local path in the background and returns copyAsset's
     * boolean as a success result.
     */
    private class AssetCopyTask extends ProgressTask<Boolean> {
        private String sourcePath;
        private String destinationPath;

        public AssetCopyTask(String sourcePath, String destinationPath) {
            this.sourcePath=sourcePath;
            this.destinationPath=destinationPath;
        }

        @Override
        protected Result<Boolean> doInBackground(Object... params) {
            return Result.success(AssetFiles.copyAsset(getAssets(), sourcePath, destinationPath));
        }

    }

    /**
     * Reports false as soon as any source is unavailable; a null or empty mediaItems counts as
     * available.
     */
    private class DataSetCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dataSetAvailable=true;

            if (mediaItems != null) {
                for (VideoSource videoSource : mediaItems) {
                    if (!videoSource.isAvailable()) {
                        dataSetAvailable = false;

                        break;
                    }
                }
            }
            return dataSetAvailable;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The button stays hidden while the check runs, so it never shows a stale state.
            downloadAllButton.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Boolean available) {
            super.onPostExecute(available);

            // Shown only when at least one source is missing.
            downloadAllButton.setVisibility(available ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The overlay is inflated once and reused. Each call binds the download button to this content
     * and index, blocks playback and plays a reveal animation.
     */
    protected void showDownloadPrompt(final PacketContent content, final int index) {
        if (downloadOverlay == null) {
            downloadOverlay = LayoutInflater.from(this).inflate(R.layout.download_reveal_layout, null);
            addContentView(downloadOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        final WaveProgressBar progressBar = (WaveProgressBar) downloadOverlay.findViewById(R.id.loading_progress);
        final View downloadButton = downloadOverlay.findViewById(R.id.btn_download);
        downloadButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        // The listener is set again on every call, so the button always downloads the content that
        // was asked for last.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                downloadButton.setVisibility(View.INVISIBLE);

                Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {

                    @Override
                    public void onStart(long total) {

                    }

                    @Override
                    public void onProgress(final long downloaded, final long total) {
                            // Progress arrives from the downloader and is posted to the activity
                            // handler before touching the bar.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The percentage is computed in long arithmetic before the
                                    // cast; 2,500,000 of 10,000,000 bytes gives 25.
                                    int progress = (int)(100 * downloaded / total);
                                    progressBar.setProgress(progress);
                                }
                            });
                    }

                    @Override
                    public void onComplete(File file) {
                        // Completion closes the overlay and starts playback only if the overlay is
                        // still visible; after Back the file is kept but not played.
                        if (downloadOverlay.getVisibility()==View.VISIBLE) {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(100);
                                    finishDownload(true);
                                    playVideo(index);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        // The exception is turned into a user message first; an empty message
                        // shows no toast, but the overlay is reset either way.
                        final String errorMessage = ServiceError.fromException(error).getMessage();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if(org.apache.commons.lang3.StringUtils.isNotEmpty(errorMessage)) {
                                    ViewUtils.makeToast(VideoPlayback.this, errorMessage).show();
                                }

                                // An error leaves the overlay open so the user can retry, and
                                // playback stays blocked.
                                finishDownload(false);
                            }
                        });
                    }

                    @Override
                    public void onCancelled() {
                        // Cancellation resets the views and closes the overlay, which also
                        // re-enables playback.
                        finishDownload(true);
                    }


                    // Shows the download button again and hides the bar; only when closing the
                    // overlay does it lift the playback block.
                    void finishDownload(boolean closeOverlay) {
                        downloadButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        if (closeOverlay) {
                            downloadOverlay.setVisibility(View.INVISIBLE);

                            setPlaybackAllowed(true);
                        }
                    }
                };

                File saveFile = packet.getContentFile(content);
                // The resumable download writes to the content's local file path, the same file
                // playVideo checks for.
                final Downloader videoDownloader = new Downloader(
                                    ApiService.getInstance().getVideoUrl(packet.getPacket(), content), saveFile.getAbsolutePath())
                        .setResumable(true)
                        .setListener(downloadListener);
                videoDownloader.start();

            }
        });

        // Playback is blocked as long as the prompt is shown; Back or a finished download lifts
        // the block.
        setPlaybackAllowed(false);

        final View bottomLayout = downloadOverlay.findViewById(R.id.bottom_layout);
        bottomLayout.setVisibility(View.INVISIBLE);

        downloadOverlay.setVisibility(View.VISIBLE);
        String downloadMessage = getString(R.string.message_download_package_confirm);
        ((TextView)downloadOverlay.findViewById(R.id.txt_message)).setText(downloadMessage);

        // The reveal circle is centred at the bottom middle and grows to the diagonal; for a
        // 400×300 layout that is centre (200, 300) and radius 500.
        int cx = (bottomLayout.getWidth()) / 2;
        int cy = bottomLayout.getHeight();
        int finalRadius = (int) Math.hypot(bottomLayout.getWidth(), bottomLayout.getHeight());
        Animator anim = ViewAnimationUtils.createCircularReveal(bottomLayout, cx, cy, 0, finalRadius);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(500);

        bottomLayout.setVisibility(View.VISIBLE);

        anim.start();

    }

    /**
     * Stores the mode for later plays and restarts each playing video at its current position in
     * the new mode.
     */
    public void setFullScreen(boolean fullScreen) {
        fullScreenMode = fullScreen;

        for (int i = 0; i < players.length; i++) {
            if (players[i].getState() == VideoPlayer.PlayerState.PLAYING) {
                pauseVideo(i);
                // Pausing first lets play switch between full screen and in-scene on the same
                // player.
                players[i].play(fullScreen, players[i].getPosition());
            }
        }
    }

    /**
     * Hands the renderer the source for this index and whether it is drawn in 3D.
     */
    private void updateVideoState(int mediaIndex, boolean in3D) {
        renderer.setVideoState(mediaIndex, mediaItems[mediaIndex], in3D);
    }

    /**
     * Pauses every other prepared video first, so only this one plays. The saved position is reset
     * to -1 after play so it is not used again; any exception yields false.
     */
    public boolean startPlayer(int index, boolean fullscreen, int seekPosition) {

        pauseOtherVideos(index);

        boolean result;
        try {
            result = players[index].play(fullscreen, seekPosition);
            this.mediaItems[index].setPosition(-1);
        } catch (Exception ex)
        {
            result = false;
        }

        return result;
    }

    /**
     * Always hides the full-screen button; returns false without touching the player unless it is
     * PLAYING.
     */
    public boolean pauseVideo(int index) {
        boolean result;

        findViewById(R.id.btn_full_screen).setVisibility(View.INVISIBLE);

        if (players[index].getState() == VideoPlayer.PlayerState.PLAYING) {
            result = players[index].pausePlayback();
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Pauses every prepared player except exceptIndex; passing -1 pauses them all.
     */
    private void pauseOtherVideos(int exceptIndex)
    {
        // Pause all other media:

        for (int i = 0; i < packet.getContentCount(); i++) {
            if (i != exceptIndex && this.players[i].isPrepared()) {
                pauseVideo(i);
            }
        }

    }

    /**
     * Returns true when the user has access to the packet's product or the content is a sample.
     * Otherwise it returns false, and when showPrompt is true it blocks playback and shows the
     * activation overlay.
     */
    protected boolean checkActivation(Packet targetPacket, int contentIndex, boolean showPrompt) {

        DarsyarProduct darsyarProduct = DarsyarProduct.fromPacket(targetPacket);
        boolean sampleContent = false;
        final boolean promptMode = showPrompt;

        try
        {
            // A content counts as a sample when its target is "free_" followed by a number below
            // 10: "free_3" passes, "free_12" does not, and "free_x" throws and stays false.
            PacketContent content = packet.getContentAt(contentIndex);
            sampleContent = content.getTarget().startsWith("free_") &&
                                Integer.parseInt(content.getTarget().substring("free_".length())) < 10;
        }
        catch (Exception ignore) {}

        if(!ApiService.getInstance().hasAccess(darsyarProduct) && !sampleContent) {

            if (promptMode) {

                setPlaybackAllowed(false);

                // The overlay is inflated once, with its activate button wired to the shared click
                // listener.
                if (activationOverlay==null) {
                    activationOverlay = LayoutInflater.from(this).inflate(R.layout.activation_reveal_layout, null);
                    addContentView(activationOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    activationOverlay.findViewById(R.id.btn_activate).setOnClickListener(clickListener);
                }
                activationOverlay.setVisibility(View.VISIBLE);

                // The message depends on login state: a logged-in user is asked to activate,
                // otherwise to register, and both include the packet name.
                String message = ApiService.getInstance().isLoggedIn() ?
                                    String.format(getString(R.string.message_cafe_bazar_activation_required), targetPacket.getName()) :
                                    String.format(getString(R.string.message_cafe_bazar_registeration_required), targetPacket.getName());
                ((TextView)activationOverlay.findViewById(R.id.txt_message))
                        .setText(message);

                final ViewGroup rootView = (ViewGroup) activationOverlay.findViewById(R.id.bottom_layout);
                // Posted so the reveal runs after layout, when the bottom view's width and height
                // are known.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        int cx = (rootView.getWidth()) / 2;
                        int cy = rootView.getHeight();
                        int finalRadius = (int) Math.hypot(rootView.getWidth(), rootView.getHeight());
                        Animator anim = ViewAnimationUtils.createCircularReveal(rootView, cx, cy, 0, finalRadius);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.setDuration(500);

                        rootView.setVisibility(View.VISIBLE);

                        anim.start();
                    }
                });


            }

            return false;
        }

        return true;
    }

}
