/*
 * Plays the intro video from the assets. Each start of playback marks the intro as visited in
 * AppConfig, and when playback completes MenuActivity is started; the other player callbacks do
 * nothing.
 */
package com.fendenia.ar.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.fendenia.ar.darsyar6.R;

public class PlayActivity extends BaseActivity implements EasyVideoCallback {
    private EasyVideoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        player = (EasyVideoPlayer) findViewById(R.id.player);
        // Player events come back to this activity through its EasyVideoCallback methods.
        player.setCallback(this);
        player.setSource(Uri.parse("file:///android_assets/intro.mp4"));

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing along with the activity stops the video from playing in the background.
        player.pause();
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
        // This activity is not finished here, so it stays on the back stack below the menu.
        startActivity(new Intent(this, MenuActivity.class));
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {

    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    @Override
    public void onBuffering(int progress) {

    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {

    }

    @Override
    public void onPaused(EasyVideoPlayer player) {

    }

    @Override
    public void onStarted(EasyVideoPlayer player) {
        AppConfig.getInstance().markFirstVersionIntroVisited();
    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {

    }
}
