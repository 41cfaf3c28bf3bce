/*
 * Downloads a packet's zip, unpacks it into the packet's directory, and separately downloads each
 * content file of the packet, all behind one progress dialog with a cancel button. Work runs on a
 * single-thread executor, so submitted tasks run one at a time in submission order, while dialog
 * text and toasts are posted through a Handler. That Handler is created inside downloadPackage and
 * downloadAugmentedPackages, so one of them must be called first, from a thread with a Looper. A
 * shared cancelled flag stops further submissions; it is never reset, so a cancelled instance does
 * no more work.
 */
package com.fendenia.ar.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.download.Downloader;
import com.fendenia.ar.download.Downloader.DownloadListener;
import com.fendenia.ar.io.AssetFiles;
import com.fendenia.ar.io.ViewUtils;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.PacketManager;
import com.fendenia.ar.service.ServiceError;
import com.fendenia.ar.service.packet.Packet;
import com.fendenia.ar.service.packet.PacketContent;
import com.fendenia.ar.task.ResultCallback;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PackageDownloader {
    private Packet packetInfo;
    private Context context;
    private MaterialDialog progressDialog;
    /**
     * Set to the content count, then decremented by each complete, error or cancel callback of the
     * augmented downloads.
     */
    private int remainingDownloads;
    private ExecutorService executor;
    private Handler handler;
    /**
     * Futures of submitted work, kept so cancellation can interrupt them.
     */
    private List<Future<?>> pendingTasks;

    public PackageDownloader(Context context, Packet packet) {
        packetInfo = packet;
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
        pendingTasks = new ArrayList<>();
    }

    private void submitTask(Runnable task) {
        // Tasks are only submitted while the flag is false; after cancellation new submissions are
        // dropped without notice.
        synchronized (cancelled) {
            if (!cancelled) {
                pendingTasks.add(executor.submit(task));
            }
        }
    }

    /**
     * Turns the exception into a user-facing message through ServiceError and stops all remaining
     * work.
     */
    private synchronized void showError(Exception error) {
        cancelDownloads(ServiceError.fromException(error).getMessage());
    }

    // Stops all pending work, closes the dialog and shows the message if there is one.
    private void cancelDownloads(String message) {
        synchronized (cancelled) {
            cancelled = true;
        }
        for (Future<?> task : pendingTasks) {
            // True interrupts a task that is already running, not only ones still queued.
            task.cancel(true);
        }
        pendingTasks.clear();

        progressDialog.dismiss();
        // The cancel button passes an empty message, so a user cancel closes the dialog without a
        // toast.
        showToast(message);
    }

    private void showProgressMessage(@StringRes int messageResId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted updates can arrive after the dialog is closed; the isShowing check makes
                // those late updates no-ops.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.getContentView().setText(messageResId);
                }
            }
        });
    }

    private void updateProgressMessage(String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.getContentView().setText(message);
                }
            }
        });
    }

    private MaterialDialog.SingleButtonCallback cancelCallback = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            cancelDownloads("");
        }
    };

    private void showToast(final String message) {
        // Null or empty messages are skipped, which is how silent cancellations avoid an empty
        // toast.
        if (!StringUtils.isNotEmpty(message)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.makeToast(context, message).show();
            }
        });
    }

    /**
     * Runs on the executor after the zip download finishes, unpacking into the packet directory.
     */
    private class ZipExtractTask implements Runnable {
        private File zipFile;
        private String destinationPath;

        public ZipExtractTask(File zipFile, String destinationPath) {
            this.zipFile = zipFile;
            this.destinationPath = destinationPath;
        }

        @Override
        public void run() {
            try {
                showProgressMessage(R.string.message_extracting_package_zip);
                AssetFiles.unzip(context, Uri.fromFile(zipFile).toString(), destinationPath);
                // A successful extraction only closes the dialog, so augmented downloads can still
                // follow on this instance.
                progressDialog.dismiss();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed unzip cancels everything still queued and shows the error as a toast.
                showError(e);
            }
        }
    }

    /**
     * Used as the lock object for submitTask and cancelDownloads as well as the flag.
     */
    private Boolean cancelled = false;

    public void downloadPackage() {
        handler = new Handler();
        // Progress is shown as a percentage, hence the maximum of 100.
        progressDialog = AppDialogs.createCallbackDialog(context, R.string.message_receiving_package_data, false, cancelCallback);
        progressDialog.setMaxProgress(100);

        DownloadListener listener = new DownloadListener() {

            @Override
            public void onStart(long fileSize) {

            }

            @Override
            public void onProgress(long downloadedSize, long totalSize) {
                // Multiplying before dividing keeps the percentage from truncating to 0; for
                // example, 512 of 2048 bytes gives 100*512/2048 = 25.
                progressDialog.setProgress((int) (100 * downloadedSize / totalSize));
            }

            @Override
            public void onComplete(File file) {
                progressDialog.setProgress(100);

                // The extraction target comes from the packet's manager, and the unzip is queued
                // behind any work still on the executor.
                PacketManager contentManager = ApiService.getInstance().createPacketManager(packetInfo);
                File packetDir = contentManager.getPacketDir();
                submitTask(new ZipExtractTask(file, packetDir.getAbsolutePath()));
            }

            @Override
            public void onError(Exception error) {
                showError(error);
            }

            @Override
            public void onCancelled() {
                cancelDownloads("");
            }
        };

        String url = ApiService.getInstance().getPacketDataUrl(packetInfo.getId());
        // The zip path depends only on the packet id, e.g. id 42 gives the download directory plus
        // "42.zip", so repeated calls reuse one file.
        String path = FileStorage.getDownloadDir(context).getAbsolutePath() + File.separator + packetInfo.getId() + ".zip";

        Downloader downloader = new Downloader(url, path).setResumable(true);
        submitTask(downloader.setListener(listener));

    }

    public void downloadAugmentedPackages(final ResultCallback<Void> callback) {
        handler = new Handler();
        // A dialog still open from an earlier step is reused; otherwise a new one is made whose
        // cancel also reports failure to the callback with a null exception.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = AppDialogs.createCallbackDialog(context, R.string.message_receiving_augmented_data, false, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    cancelDownloads("");
                    if (callback != null) {
                        callback.onError(null, "");
                    }
                }
            });
            progressDialog.setMaxProgress(100);
        }

        PacketManager contentManager = ApiService.getInstance().createPacketManager(packetInfo);
        final List<PacketContent> list = contentManager.getContents();

        // With no contents the dialog closes and the method returns without calling the callback
        // at all.
        if (list == null || list.size() == 0) {
            progressDialog.dismiss();
            return;
        }
        updateProgressMessage(context.getString(R.string.message_receiving_package_augmented_data, 1, list.size()));

        // The counter must be set before any download is submitted, since the listener decrements
        // it.
        remainingDownloads = list.size();

        DownloadListener listener = new DownloadListener() {
            @Override
            public void onStart(long length) {
                progressDialog.setProgress(0);
            }

            @Override
            public void onProgress(long downloaded, long contentLength) {
                progressDialog.setProgress((int) (100 * downloaded / contentLength));
            }

            @Override
            public void onComplete(File file) {
                remainingDownloads--;

                // The label counts items finished plus one; with 3 items, the first completion
                // leaves 2 remaining and shows item 3 - 2 + 1 = 2 of 3.
                updateProgressMessage(context.getString(R.string.message_receiving_package_augmented_data, list.size() - remainingDownloads + 1, list.size()));
                progressDialog.setProgress(100);
                // Success is reported only when the counter reaches zero, with the callback posted
                // through the handler.
                if (remainingDownloads == 0) {
                    progressDialog.dismiss();
                    showToast(context.getString(R.string.message_data_received_successfully));
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(null);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(final Exception error) {
                // showError cancels every queued download, so once one fails the success branch is
                // never reached.
                remainingDownloads--;
                showError(error);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error, "");
                        }
                    });
                }
            }

            @Override
            public void onCancelled() {
                // A cancelled download only lowers the count; closing the dialog is left to
                // cancelDownloads.
                remainingDownloads--;
            }
        };

        // All contents share one listener, and the single-thread executor downloads them in list
        // order.
        for (PacketContent content : list) {
            File destination = contentManager.getContentFile(content);
            Downloader downloader = new Downloader(ApiService.getInstance().getVideoUrl(packetInfo, content), destination.getAbsolutePath()).setResumable(true);
            submitTask(downloader.setListener(listener));
        }
    }
}
