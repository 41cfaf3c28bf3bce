package com.fendenia.ar.videoplayback;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;

import com.fendenia.ar.service.GsonProvider;

/**
 * The player of one content. Videos play full screen in FullscreenPlayback (request code 1): the
 * page shows only the placeholder, as no video texture is drawn here. While FullscreenPlayback has
 * the video the state is PLAYING_FULLSCREEN, not PLAYING, so VideoPlayback.setFullScreen leaves it.
 */
public class VideoPlayer {

    public enum PlayerState {
        NOT_READY, READY, REACHED_END, PAUSED, STOPPED, PLAYING, PLAYING_FULLSCREEN, ERROR
    }

    public interface PlayerListener {
        void onPlayerStateChanged(VideoPlayer player, PlayerState state);
    }

    private Activity activity;
    private PlayerListener listener;
    private VideoSource source;
    private PlayerState state;
    private int position;
    /** SystemClock.uptimeMillis of the last play, so the renderer starts a page once per sighting. */
    long playedAt;

    /** Starts empty: nothing loaded. */
    public void init() {
        setState(PlayerState.NOT_READY);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public PlayerState getState() {
        return state;
    }

    /** A source is loaded that can be played. */
    public boolean isPrepared() {
        return state != PlayerState.NOT_READY && state != PlayerState.ERROR;
    }

    /** Loaded and not playing. */
    public boolean isReadyToPlay() {
        return isPrepared() && state != PlayerState.PLAYING && state != PlayerState.PLAYING_FULLSCREEN;
    }

    public int getPosition() {
        return position;
    }

    /** READY when the video's file or bundled asset is there, ERROR otherwise. */
    public void load(VideoSource source) {
        this.source = source;
        position = Math.max(0, source.getPosition());
        setState(source.isAvailable() ? PlayerState.READY : PlayerState.ERROR);
    }

    /** Starts FullscreenPlayback at seekPosition (-1: where it stood); without a texture, always full screen. */
    public boolean play(boolean fullScreen, int seekPosition) {
        if (!isPrepared()) {
            return false;
        }
        if (seekPosition >= 0) {
            position = seekPosition;
        }
        source.setPosition(position);
        Intent intent = new Intent(activity, FullscreenPlayback.class)
                .putExtra("media", GsonProvider.getGson().toJson(source))
                .putExtra("shouldPlayImmediately", true)
                .putExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        activity.startActivityForResult(intent, 1);
        playedAt = SystemClock.uptimeMillis();
        setState(PlayerState.PLAYING_FULLSCREEN);
        return true;
    }

    public boolean pausePlayback() {
        if (state != PlayerState.PLAYING) {
            return false;
        }
        setState(PlayerState.PAUSED);
        return true;
    }

    public boolean stop() {
        if (!isPrepared()) {
            return false;
        }
        setState(PlayerState.STOPPED);
        return true;
    }

    public void release() {
        listener = null;
        activity = null;
        source = null;
        setState(PlayerState.NOT_READY);
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (listener != null) {
            listener.onPlayerStateChanged(this, state);
        }
    }
}
