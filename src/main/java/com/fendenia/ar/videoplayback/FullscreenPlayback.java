/*
 * Plays one media item full screen, using a MediaPlayer drawn on a VideoView surface with a
 * MediaController on top. The item arrives as JSON in the "media" extra and goes back as the
 * activity result with its position and playing state. Creating the surface calls preparePlayer,
 * which sets the source and prepares it asynchronously; onPrepared then attaches the controller,
 * seeks to the saved position and may start playback. Pause, back, completion and errors all call
 * saveState, and pause and errors also call releasePlayer. Two reentrant locks guard the player
 * and the controller shared by touch, surface, lifecycle and controller callbacks.
 */
package com.fendenia.ar.videoplayback;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.VideoView;

import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.service.GsonProvider;

import java.io.FileNotFoundException;
import java.util.concurrent.locks.ReentrantLock;

public class FullscreenPlayback extends Activity implements
        OnCompletionListener, OnErrorListener, OnPreparedListener,
        OnVideoSizeChangedListener, SurfaceHolder.Callback {

    private static final String LOGTAG = "FullscreenPlayback";

    private VideoView videoView = null;
    private ImageView artworkView = null;
    private MediaPlayer mediaPlayer = null;
    private SurfaceHolder surfaceHolder = null;
    private VideoSource mediaItem;
    private MediaController mediaController = null;
    /**
     * Applied in initViews; onCreate replaces it with the "requestedOrientation" intent extra,
     * which defaults to landscape.
     */
    private int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private GestureDetector gestureDetector = null;
    /**
     * onPrepared starts playback while this is true and clears it after a successful start, so
     * later prepares only seek to the saved position.
     */
    private boolean shouldPlayImmediately = false;
    private SimpleOnGestureListener gestureListener = null;
    ScreenOffReceiver screenOffReceiver;
    /**
     * Sets a flag when the screen turns off; onResume reads the flag to rebuild the player, then
     * clears it.
     */
    class ScreenOffReceiver extends BroadcastReceiver {
        boolean screenOff = false;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOff = true;
            }

        }

        public boolean getScreenOff() {
            return screenOff;
        }

        public void setScreenOff(boolean screenOff) {
            this.screenOff = screenOff;
        }
    }
    /**
     * Lock which protects the mediaPlayer. Only one of the touch callbacks, the
     * surface callbacks and the media controller callbacks may touch mediaPlayer
     * at a time. Set it to null when you stop/release the player so that no
     * other calls can be issued on mediaPlayer.
     */
    private ReentrantLock playerLock = null;

    /**
     * Lock which protects the mediaController. Only one of the touch callbacks,
     * the surface callbacks and the media controller callbacks may touch
     * mediaController at a time. Release all the views and set it to null when
     * you stop/release the player so that no other calls can be issued on
     * mediaController.
     */
    private ReentrantLock controllerLock = null;
    
    /**
     * Also registers this activity for surface callbacks, which is how surfaceCreated later leads
     * to preparePlayer.
     */
    protected void initViews()
    {
        videoView = (VideoView) findViewById(R.id.surface_view);
        artworkView = (ImageView) findViewById(R.id.artwork_view);
        setRequestedOrientation(requestedOrientation);

        surfaceHolder = videoView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOGTAG, "Fullscreen.onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fullscreen_layout);
        // The locks are created before the views and the receiver, because every later callback
        // locks them.
        controllerLock = new ReentrantLock();
        playerLock = new ReentrantLock();

        initViews();

        // The same JSON form is written back in saveState, so the caller gets its updated position
        // and loaded flag.
        mediaItem = GsonProvider.getGson().fromJson(getIntent().getStringExtra("media"), VideoSource.class);
        // Audio-only items show artwork instead of video. An MP3 uses its embedded picture and
        // hides the view if there is none; the other type accepted by isMp3OrAmr gets
        // default_artwork.
        if (mediaItem.isMp3OrAmr()) {
        	if (mediaItem.isMp3()) {
	            Bitmap bitmap = VideoTextures.loadEmbeddedPicture(this, mediaItem);
	            artworkView.setVisibility((bitmap != null) ? View.VISIBLE : View.GONE);
	            artworkView.setImageBitmap(bitmap);
        	} else {
        		artworkView.setVisibility(View.VISIBLE);
        		artworkView.setImageResource(R.drawable.default_artwork);
        	}
        }

        requestedOrientation = getIntent().getIntExtra("requestedOrientation",
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        shouldPlayImmediately = getIntent().getBooleanExtra(
                "shouldPlayImmediately", false);
        gestureListener = new SimpleOnGestureListener();
        gestureDetector = new GestureDetector(getApplicationContext(),
                gestureListener);
        gestureDetector
                .setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return false;
                    }

                    // Toggles the controller's visibility. It returns true only when a controller
                    // exists, so taps before preparation or after release are reported as
                    // unhandled.
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        boolean tapStatus = false;
                        controllerLock.lock();
                        if (mediaController != null) {
                            if (mediaController.isShowing()) {
                                mediaController.hide();
                            } else {
                                mediaController.show();
                            }
                            tapStatus = true;
                        }
                        controllerLock.unlock();
                        return tapStatus;
                    }
                });

        // Registered for the life of the activity and unregistered in onDestroy.
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver();
        registerReceiver(screenOffReceiver, screenOffFilter);


    }

    /**
     * This method creates a new instance of the media player and media
     * controller. It also sets the source of the video to be played.
     */
    private void preparePlayer() {
        // Both locks are held so that touch and controller callbacks never see the new player or
        // controller half set up.
        playerLock.lock();
        controllerLock.lock();
        try {
            mediaPlayer = new MediaPlayer();
            mediaController = new MediaController(this);

            // Tries the item's asset file descriptor first; a FileNotFoundException falls back to
            // loading by path.
            try { // try to load through an asset file descriptor
                AssetFileDescriptor fd = mediaItem.openAssetFd();
                mediaPlayer.setDataSource(fd.getFileDescriptor(),
                        fd.getStartOffset(), fd.getLength());
                fd.close();
                fd.close();
            } catch (FileNotFoundException e) { // fall back to the media path
                mediaPlayer.setDataSource(mediaItem.getPath());
            }
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Returns at once; onPrepared finishes the setup once the source is ready.
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            Log.e(LOGTAG,
                    "Error while creating the MediaPlayer: " + e.toString());
            saveState();
            releasePlayer();
            finish();
        }
        controllerLock.unlock();
        playerLock.unlock();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the gesture detector, whose single-tap handler toggles the controller.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        controllerLock.lock();
        playerLock.lock();
        // These checks skip the setup if releasePlayer nulled the player or controller before
        // preparation finished.
        if ((mediaController != null) && (videoView != null) && (mediaPlayer != null)
                && (videoView.getParent() != null)) {
            mediaController.setMediaPlayer(playerControl);

            // Anchors the controller to the parent of the VideoView when that parent is a View,
            // and otherwise to the VideoView itself.
            View anchorView = videoView.getParent() instanceof View ? (View) videoView
                    .getParent() : videoView;
            mediaController.setAnchorView(anchorView);

            videoView.setMediaController(mediaController);
            mediaController.setEnabled(true);
            try {
                // Resumes from the position saveState stored. For example, a pause at 42000 ms
                // stores 42000, and the next prepare seeks there.
                mediaPlayer.seekTo(mediaItem.getPosition());
            } catch (Exception e) {
                playerLock.unlock();
                controllerLock.unlock();
                Log.e(LOGTAG, "Could not seek to a position");
            }

            if (shouldPlayImmediately) {
                try {
                    mediaPlayer.start();
                    shouldPlayImmediately = false;
                } catch (Exception e) {
                    playerLock.unlock();
                    controllerLock.unlock();
                    Log.e(LOGTAG, "Could not start playback");
                }
            }
            mediaController.show();
        }
        playerLock.unlock();
        controllerLock.unlock();
    }

    /**
     * The controller's views are removed and its reference cleared first, and the player is then
     * stopped and released. The nulled fields turn later controller and touch callbacks into
     * no-ops. A failed stop is only logged, so release still runs.
     */
    private void releasePlayer() {
        controllerLock.lock();
        if (mediaController != null) {
            mediaController.removeAllViews();
            mediaController = null;
        }

        controllerLock.unlock();
        playerLock.lock();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                Log.e(LOGTAG, "Could not stop playback");
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playerLock.unlock();
    }

    /**
     * The locks are nulled only after the final saveState and releasePlayer calls, which still
     * need them.
     */
    @Override
    protected void onDestroy() {
        saveState();
        super.onDestroy();
        unregisterReceiver(screenOffReceiver);
        releasePlayer();
        playerLock = null;
        controllerLock = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On most resumes, player creation is left to surfaceCreated. Here it is rebuilt directly
        // only after a screen-off broadcast was seen.
        initViews();
        if (screenOffReceiver.getScreenOff()) {

            preparePlayer();

            // Null when preparePlayer failed and released everything.
            if(mediaController != null){ 
            mediaController.show();
            }

            screenOffReceiver.setScreenOff(false);
        }
        

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * This method saves the state of the mediaItem which includes saving the
     * current state and the loaded state.
     */
    private void saveState() {
        controllerLock.lock();
        if (mediaController != null) {
            mediaController.hide();
            mediaController.removeAllViews();
        }
        controllerLock.unlock();
        playerLock.lock();
        if (mediaPlayer != null) {

            mediaItem.setPosition(mediaPlayer.getCurrentPosition());

            boolean playing = mediaPlayer.isPlaying();
            if (playing) {
                try {
                    mediaPlayer.pause();
                } catch (Exception e) {
                    playerLock.unlock();
                    Log.e(LOGTAG, "Could not pause playback");
                }
            }

            Intent resultIntent = new Intent();
            // The loaded flag holds whether playback was running at save time. For example, a
            // video playing at 10000 ms is saved with position 10000 and loaded true.
            mediaItem.setLoaded(playing);
            resultIntent.putExtra("media", GsonProvider.getGson().toJson(mediaItem));
            setResult(RESULT_OK, resultIntent);
        }
        playerLock.unlock();
    }

    @Override
    public void onBackPressed() {
        // Saves before super.onBackPressed finishes the activity, so the result is set in time to
        // reach the caller.
        saveState();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Saves and then releases; a new player is built when the surface is created again or,
        // after a screen-off, in onResume.
        super.onPause();
        saveState();
        releasePlayer();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        preparePlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    /**
     * Handles only errors from the current player. It maps the error code to a readable name for
     * the log, then saves, releases and finishes. Returning true stops MediaPlayer from also
     * calling onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean handled = false;
        if (mp == mediaPlayer) {
            String errorName = "";
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errorName = "Unspecified media player error";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errorName = "Media server died";
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    errorName = "The video is streamed and its container is not valid for progressive playback";
                    break;
            default:
                errorName = "Unknown error " + what;
			}
            Log.e(LOGTAG, "Error while opening the file for fullscreen. Unloading the media player (" + errorName + ", " + extra + ")");
            saveState();
            releasePlayer();
            finish();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Finishes with the saved position so the caller can pick up where playback ended.
        saveState();
        finish();
    }

    /**
     * Bridge the MediaController calls into. Each player query takes playerLock and returns 0 or
     * false once the player has been released. It reports every seek and pause capability as
     * available and the buffer as full.
     */
    private MediaPlayerControl playerControl = new MediaPlayerControl() {

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getBufferPercentage() {
            return 100;
        }

        @Override
        public int getCurrentPosition() {
            int pos = 0;
            playerLock.lock();
            if (mediaPlayer != null) {
                pos = mediaPlayer.getCurrentPosition();
            }
            playerLock.unlock();
            return pos;
        }

        @Override
        public int getDuration() {
            int duration = 0;
            playerLock.lock();
            if (mediaPlayer != null) {
                duration = mediaPlayer.getDuration();
            }
            playerLock.unlock();
            return duration;
        }

        @Override
        public boolean isPlaying() {
            boolean isPlaying = false;
            playerLock.lock();
            if (mediaPlayer != null) {
                isPlaying = mediaPlayer.isPlaying();
            }
            playerLock.unlock();
            return isPlaying;
        }

        @Override
        public void pause() {
            playerLock.lock();
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.pause();
                } catch (Exception e) {
                    playerLock.unlock();
                    Log.e(LOGTAG, "Could not pause playback");
                }
            }
            playerLock.unlock();
        }

        @Override
        public void seekTo(int pos) {
            playerLock.lock();
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.seekTo(pos);
                } catch (Exception e) {
                    playerLock.unlock();
                    Log.e(LOGTAG, "Could not seek to position");
                }
            }
            playerLock.unlock();
        }

        @Override
        public void start() {
            playerLock.lock();
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.start();
                } catch (Exception e) {
                    playerLock.unlock();
                    Log.e(LOGTAG, "Could not start playback");
                }
            }
            playerLock.unlock();
        }

		@Override
		public int getAudioSessionId() {
			return 0;
		}
    };

}
