/*
 * Bound service that downloads a file into the app's download directory. Clients bind, get the
 * instance through UpdateBinder.getService, and optionally set a progress listener. They then call
 * startDownload. Only one download runs at a time, tracked through the Future returned by
 * Downloader.start.
 */
package com.fendenia.ar.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.fendenia.ar.download.Downloader;

import java.io.File;
import java.util.concurrent.Future;

public class UpdateService extends Service {
    private final IBinder binder = new UpdateBinder();
    private Downloader.DownloadListener progressListener;
    private Future<?> downloadTask;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Synchronized with isDownloading, so two calls cannot both start a download. A call made
     * while one is running is ignored. The listener is handed over at start, so set it first.
     */
    public synchronized void startDownload(String url) {
        if (!isDownloading()) {
            // The file name is the last path segment of the url. For example, ".../files/app.apk"
            // becomes "app.apk".
            String name = org.apache.commons.io.FilenameUtils.getName(url);
            File downloadDir = FileStorage.getDownloadDir(ProjApp.getContext());
            String outputPath = downloadDir.getAbsolutePath() + File.separator + name;
            Downloader downloader = new Downloader(url, outputPath);
            // Resumable, so an existing partial file at outputPath can be continued rather than
            // restarted.
            downloadTask = downloader.setResumable(true).setListener(progressListener)
                    .start();
        }
    }

    public synchronized boolean isDownloading() {
        // False before the first download and after the task completes, fails or is cancelled,
        // which allows a new start.
        return downloadTask != null && !downloadTask.isCancelled() && !downloadTask.isDone();
    }

    public void setProgressListener(Downloader.DownloadListener listener) {
        progressListener = listener;
    }

    public class UpdateBinder extends Binder {
        /**
         * Bound clients call the service's methods directly through this instance.
         */
        public UpdateService getService() {
            return UpdateService.this;
        }
    }
}
