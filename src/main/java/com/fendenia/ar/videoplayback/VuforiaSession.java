package com.fendenia.ar.videoplayback;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fendenia.ar.app.AppConfig;
import com.fendenia.ar.darsyar6.R;
import com.vuforia.CameraDevice;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Vuforia;

/**
 * Runs the AR engine for one screen: its start, the camera and tracker, and each frame's state.
 * Failures carry a code: 0 the engine, 1 the tracker, 2 the data set, 3 the camera.
 */
public class VuforiaSession {

    private final VuforiaCallback callback;
    private Activity activity;
    private InitTask initTask;
    private boolean started;
    private boolean cameraRunning;
    private int camera;
    private int flags;
    private String licenseKey;
    int screenWidth;
    int screenHeight;

    public VuforiaSession(VuforiaCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the engine, tracker and data set off the UI thread; onVuforiaInit hears the outcome on
     * the UI thread. It starts from the message queue, once the caller's onCreate has set up what
     * loadDataSet reads. The engine gets the flags and the license key of AppConfig as they are now.
     */
    public void init(Activity activity, int flags) {
        this.activity = activity;
        this.flags = flags;
        licenseKey = AppConfig.getInstance().getLicense().getLicenseKey();
        updateConfiguration();
        initTask = new InitTask();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!initTask.isCancelled()) {
                    initTask.execute();
                }
            }
        });
    }

    private class InitTask extends AsyncTask<Void, Void, PlaybackException> {
        @Override
        protected PlaybackException doInBackground(Void... params) {
            Vuforia.setInitParameters(activity, flags, licenseKey);
            if (Vuforia.init() < 0) {
                return new PlaybackException(0, activity.getString(R.string.message_ar_engine_failed));
            } else if (!callback.initTracker()) {
                return new PlaybackException(1, activity.getString(R.string.message_ar_tracker_failed));
            } else if (!callback.loadDataSet()) {
                return new PlaybackException(2, activity.getString(R.string.message_ar_data_set_failed));
            }
            return null;
        }

        @Override
        protected void onPostExecute(PlaybackException exception) {
            callback.onVuforiaInit(exception);
        }
    }

    public void startAR(int camera) throws PlaybackException {
        this.camera = camera;
        startCamera();
        started = true;
    }

    public void pauseAR() throws PlaybackException {
        if (cameraRunning) {
            stopCamera();
        }
    }

    public void resumeAR() throws PlaybackException {
        if (started) {
            startCamera();
        }
    }

    /** Stops the camera and unloads the data set, the tracker and the engine. */
    public void stopAR() throws PlaybackException {
        if (initTask != null) {
            initTask.cancel(true);
        }
        started = false;
        if (cameraRunning) {
            stopCamera();
        }
        boolean unloaded = callback.destroyDataSet() & callback.deinitTracker();
        Vuforia.deinit();
        if (!unloaded) {
            throw new PlaybackException(1, activity.getString(R.string.message_ar_tracker_failed));
        }
    }

    /** Takes the screen's size, which the renderer lays the targets out on. */
    public void updateConfiguration() {
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
    }

    /** The license key this session was started with. */
    public String getLicenseKey() {
        return licenseKey;
    }

    /** The current camera frame, which the screen hears of too. */
    State update() {
        State state = Renderer.getInstance().begin();
        callback.onVuforiaUpdate(state);
        return state;
    }

    private void startCamera() throws PlaybackException {
        if (!CameraDevice.getInstance().init(camera) || !CameraDevice.getInstance().start()) {
            throw new PlaybackException(3, activity.getString(R.string.message_ar_camera_failed));
        }
        cameraRunning = true;
        callback.startTracker();
    }

    private void stopCamera() throws PlaybackException {
        cameraRunning = false;
        callback.stopTracker();
        if (!CameraDevice.getInstance().stop() | !CameraDevice.getInstance().deinit()) { // both run
            throw new PlaybackException(3, activity.getString(R.string.message_ar_camera_failed));
        }
    }
}
