package com.fendenia.ar.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.AssetFiles;
import com.fendenia.ar.io.ViewUtils;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.ServiceError;
import com.fendenia.ar.service.packet.Packet;
import com.fendenia.util.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

/**
 * Shows the splash images, copies the default data on a background thread, and opens the next
 * screen only after that thread has ended and at least 2 seconds have passed since resume.
 */
public class SplashActivity extends AppCompatActivity {
    private Handler handler;
    private Thread loadThread;
    private View progressView;
    /**
     * Re-posts itself every 200 ms until the loader has ended. PlayActivity opens while the
     * first-version intro flag is unset, MenuActivity once it is set, and the splash finishes.
     */
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLoadThreadFinished()) {
                if (!AppConfig.getInstance().isFirstVersionIntroVisited())
                    startActivity(new Intent(SplashActivity.this, PlayActivity.class));
                else
                    startActivity(new Intent(SplashActivity.this, MenuActivity.class));
                finish();
            } else
                handler.postDelayed(launchRunnable, 200);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        ImageView splashView = (ImageView) findViewById(R.id.img_splash);
        Point size = ViewUtils.getScreenSize(this);
        ImageSize imageSize = new ImageSize(size.x, size.y);
        // The .jpg asset is tried first, and the .png only when that call returns null. If both
        // return null, the view keeps its layout background or image.
        Bitmap bg = ImageLoader.getInstance().loadImageSync("assets://splash_bg.jpg", imageSize);
        if (bg == null) {
            bg = ImageLoader.getInstance().loadImageSync("assets://splash_bg.png", imageSize);
        }
        if (bg != null)
            splashView.setBackgroundDrawable(new BitmapDrawable(bg));

        Bitmap splash = ImageLoader.getInstance().loadImageSync("assets://splash.jpg", imageSize);
        if (splash == null) {
            splash = ImageLoader.getInstance().loadImageSync("assets://splash.png", imageSize);
        }
        if (splash != null)
            splashView.setImageBitmap(splash);
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loader starts once per activity instance. Later resumes only post the launch check
        // again.
        if (loadThread == null) {
            if (progressView != null)
                progressView.setVisibility(View.VISIBLE);
            loadThread = new Thread(new DataLoader());
            loadThread.start();
        }
        // If all resources loaded, then launch next activity after 2 seconds
        handler.postDelayed(launchRunnable, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(launchRunnable);
    }

    private boolean isLoadThreadFinished() {
        // This is false before onResume creates the thread, so the launch check keeps polling
        // until loading has started and ended.
        return loadThread != null && !loadThread.isAlive();
    }

    private class DataLoader implements Runnable {
        @Override
        public void run() {
            String dbFile = ApiService.getDatabasePath(SplashActivity.this);
            // Shall we copy default DB file
            boolean copyData = !new File(dbFile).exists()
                    || !AppConfig.getInstance().isAssetDataCopied();
            // The copy runs when the database file is missing or the flag is unset. The flag is
            // set only when the copy ends without an exception, so a failure repeats the whole copy
            // on the next start.
            if (copyData) {
                try {
                    AssetFiles.copyAsset(getAssets(), "data/ar.db", dbFile);
                    for (Packet packet : ApiService.getInstance().getPackets()) {
                        // false only tells that the packet has no bundled zip (it is downloaded later)
                        ApiService.getInstance().createPacketManager(packet)
                                .extractPacket(SplashActivity.this);
                    }
                    AppConfig.getInstance().markAssetDataCopied();
                } catch (final Exception e) {
                    final String message = ServiceError.fromException(e).getMessage();
                    if (StringUtils.hasText(message)) {
                        // Toast and finish run on the main thread. When the message is empty, the
                        // error is dropped and the launch goes ahead because the thread still
                        // ends.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.makeLongToast(SplashActivity.this, message).show();
                                finish();
                            }
                        });
                    }
                }
            }
        }
    }
}
