package com.fendenia.ar.videoplayback.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.fendenia.ar.videoplayback.VideoRenderer;

/**
 * The AR screen's surface. Like a GLSurfaceView it renders continuously from setRenderer on, about
 * 30 frames a second, while resumed and while the renderer has rendering enabled; the frames run on
 * the UI thread and draw with a Canvas.
 */
public class VideoSurfaceView extends SurfaceView {

    private static final long FRAME_MILLIS = 33;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoRenderer renderer;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (renderer.renderingEnabled) {
                Canvas canvas = getHolder().lockCanvas();
                renderer.renderFrame(canvas);
                if (canvas != null) {
                    getHolder().unlockCanvasAndPost(canvas);
                }
            }
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public VideoSurfaceView(Context context) {
        super(context);
    }

    /** A translucent surface when the engine needs alpha. Depth and stencil sizes are for GL; a Canvas has none. */
    public void setupEgl(boolean translucent, int depth, int stencil) {
        getHolder().setFormat(translucent ? PixelFormat.TRANSLUCENT : PixelFormat.RGB_565);
    }

    public void setRenderer(VideoRenderer renderer) {
        this.renderer = renderer;
        onResume();
    }

    public void onResume() {
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    public void onPause() {
        handler.removeCallbacks(frame);
    }
}
