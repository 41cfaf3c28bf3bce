/*
 * Stand-in for EasyVideoPlayer's callback interface (the library is not served): the events of
 * the EasyVideoPlayer stand-in, as PlayActivity implements them.
 */
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface EasyVideoCallback {

    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    void onPreparing(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);

    void onCompletion(EasyVideoPlayer player);

    /** The library's retry button; this stand-in has none. */
    void onRetry(EasyVideoPlayer player, Uri source);

    /** The library's submit button; this stand-in has none. */
    void onSubmit(EasyVideoPlayer player, Uri source);
}
