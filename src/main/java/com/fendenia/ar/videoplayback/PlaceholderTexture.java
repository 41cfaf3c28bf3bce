package com.fendenia.ar.videoplayback;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * The play sign the renderer draws over a page whose video is not playing: the asset
 * textures/play.png.
 */
public class PlaceholderTexture {

    private static Bitmap play;

    public static void loadTextures(AssetManager assets) {
        try (InputStream in = assets.open("textures/play.png")) {
            play = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("PlaceholderTexture", "No textures/play.png", e);
        }
    }

    public static void releaseTextures() {
        if (play != null) {
            play.recycle();
            play = null;
        }
    }

    /** The texture for a player's state, null while it plays. */
    static Bitmap forState(VideoPlayer.PlayerState state) {
        boolean playing = state == VideoPlayer.PlayerState.PLAYING || state == VideoPlayer.PlayerState.PLAYING_FULLSCREEN;
        return playing ? null : play;
    }
}
