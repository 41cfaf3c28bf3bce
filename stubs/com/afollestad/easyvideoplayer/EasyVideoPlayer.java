/*
 * Stand-in for EasyVideoPlayer (the library is not served): a view that plays one video with the
 * platform MediaPlayer on a TextureView. It starts playing as soon as the source is prepared and
 * has no controls of its own.
 */
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * setSource resets the single MediaPlayer built in the constructor and prepares it asynchronously,
 * and onPrepared then starts it. The TextureView's surface is attached when it becomes available
 * and cleared when it is destroyed. Detaching the view releases the player, and no new one is
 * made. Each player event, and each failure in setSource, goes straight to the callback without a
 * null check, so setCallback has to come before setSource.
 */
public class EasyVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

    private MediaPlayer player;
    private EasyVideoCallback callback;

    public EasyVideoPlayer(Context context) {
        this(context, null);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnErrorListener(this);
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    /**
     * Prepares the source and plays it once prepared. "file:///android_asset/NAME" (or
     * "android_assets") is read from the app's assets.
     */
    public void setSource(Uri source) {
        try {
            player.reset();
            String path = source.getPath();
            if ("file".equals(source.getScheme()) && path != null && path.matches("/android_assets?/.+")) {
                AssetFileDescriptor asset = getContext().getAssets().openFd(path.substring(path.indexOf('/', 1) + 1));
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(getContext(), source);
            }
            callback.onPreparing(this);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            callback.onError(this, e);
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            callback.onPaused(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        callback.onPrepared(this);
        mp.start();
        callback.onStarted(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callback.onCompletion(this);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        callback.onBuffering(percent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        callback.onError(this, new Exception("MediaPlayer error " + what + " (" + extra + ")"));
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (player != null) {
            player.setSurface(new Surface(surface));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The video is scaled to the view by the texture itself.
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            player.setSurface(null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Frames are drawn by the TextureView.
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (player != null) {
            player.release();
            player = null;
        }
    }
}
