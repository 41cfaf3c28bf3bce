/*
 * Downloads a URL to a file path on a background thread, writing into path + ".part" and renaming
 * it to the target once the stream ends. When resumable is set and a part file exists, it sends a
 * Range request from the part file's length and compares the server's Last-Modified with the value
 * ModifiedTimeStore keeps in path + ".lm", restarting from scratch if they differ. start submits
 * run to a one-shot executor, and interrupting through the returned Future ends the read loop and
 * leaves the part file for a later resume. Start, progress, completion, cancellation and
 * IOExceptions are reported to the optional DownloadListener on the download thread.
 */
package com.fendenia.ar.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Downloader implements Runnable {

    private boolean cancelled = false;
    /**
     * Set to true when run begins; setResumable refuses changes after that.
     */
    private Boolean running = false;
    private Future<?> future;
    private String url;
    private String path;
    private boolean resumable;
    private DownloadListener listener;

    public Downloader(String url, String path) {

        this.url = url;
        this.path = path;
    }

    /**
     * Must be called before the download runs; afterwards it throws IllegalStateException.
     */
    public Downloader setResumable(boolean resumable) {

        synchronized (running) {
            if (running) {
                throw new IllegalStateException("downlaod task is already started!");
            }
            else {
                this.resumable = resumable;
                return this;
            }
        }
    }

    /**
     * run reads the listener at every event, so it should be set before start.
     */
    public Downloader setListener(DownloadListener listener) {

        this.listener = listener;
        return this;
    }

    public synchronized Future<?> start() {

        // Every start gets its own single-thread executor, shut down once this task ends.
        // Cancelling the returned future with interruption stops the read loop.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        future = executor.submit(this);
        executor.shutdown();
        return future;
    }

    @Override
    public void run() {
        running = true;

        try {

            String parentPath = FilenameUtils.getFullPath(path);
            File parentDir = new File(parentPath);

            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            // An empty Accept-Encoding asks for an unencoded body, so Content-Length and byte
            // ranges refer to the file's own bytes.
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            //prevent GZIP
            connection.setRequestProperty("Accept-Encoding", "");

            File partFile = new File(path + ".part");
            // Resuming needs both the flag and an existing part file; otherwise any old part file
            // is deleted and the download starts at byte 0.
            boolean resuming = resumable && partFile.exists();

            if (resuming) {

                connection.setAllowUserInteraction(true);
                // Example: a 4096-byte part file sends "Range: bytes=4096-", asking only for the
                // remaining bytes.
                connection.setRequestProperty("Range", "bytes=" + partFile.length() + "-");
            }
            else {

                //delete previous temp file
                FileUtils.deleteQuietly(partFile);
            }

            // Make some settings
            connection.setConnectTimeout(14000);
            connection.setReadTimeout(20000);
            connection.setDoInput(true);

            // Now do the actual request
            connection.connect();

            // Store the info for the last-modified
            ModifiedTimeStore timeStore = new ModifiedTimeStore(path);

            // Last-Modified is checked only when resuming; a new download saves it so a later
            // resume can compare against it.
            if (resumable) {

                long lastModified = connection.getLastModified();

                if (resuming) {

                    // readSavedModified yields 0 when the marker cannot be read, and
                    // getLastModified gives 0 without the header, so a missing marker with no
                    // header counts as a match.
                    if (!timeStore.matches(lastModified)) {

                        // Retry without the range header
                        connection = (HttpURLConnection) u.openConnection();
                        connection.setRequestProperty("Accept-Encoding", "");

                        // Make some settings
                        connection.setConnectTimeout(14000);
                        connection.setReadTimeout(20000);
                        connection.setDoInput(true);
                        connection.setDoOutput(false);

                        connection.connect();
                        //do not resume from previous file
                        FileUtils.deleteQuietly(partFile);
                        resuming = false;
                        timeStore.saveModified(connection.getLastModified());
                    }
                }
                else {

                    timeStore.saveModified(lastModified);
                }
            }

            long downloaded = 0;
            String contentRange = connection.getHeaderField("content-range");

            if (contentRange != null) {
                // For "bytes 4096-9999/10000" the text after "bytes " splits on "-" into "4096",
                // the offset where this response starts.
                downloaded = Long.valueOf(contentRange.substring("bytes ".length()).split("-")[0]);
            }
            else {
                //server does not support range headers
                //start download at the very beginning!
                if (partFile.exists())
                    partFile.delete();
            }

            // getContentLength counts only this response's bytes, so adding the offset gives the
            // full size, e.g. 5904 + 4096 = 10000.
            long total = connection.getContentLength() + downloaded;
            File targetFile = new File(path);

            // A target file of exactly the full size from an earlier run is reported complete
            // without reading the body.
            if (!resuming && targetFile.exists() && targetFile.length() == total) {
                //entire download is completed from previous instance
                if (listener != null)
                    listener.onComplete(targetFile);

                if (timeStore != null)
                    timeStore.delete();

                return;
            }

            if (listener != null)
                listener.onStart(total);

            // Start streaming data
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());

            // seek places writes at the resume offset, keeping the bytes already in the part file
            // before it.
            RandomAccessFile outputStream = new RandomAccessFile(partFile, "rw");

            outputStream.seek(downloaded);

            byte data[] = new byte[1024];

            int count;

            // Each 1024-byte chunk is written and reported before interruption is checked.
            while (!cancelled && ((count = inputStream.read(data, 0, 1024)) != -1)) {

                downloaded += count;

                outputStream.write(data, 0, count);

                if (listener != null)
                    listener.onProgress(downloaded, total);

                // Thread.interrupted clears the flag while reading it, so OR-ing keeps the
                // cancellation once seen; Future.cancel(true) sets that flag.
                cancelled |= Thread.interrupted();
            }

            // Close streams
            outputStream.close();
            inputStream.close();

            // On cancel the part file and marker are kept, so a resumable download can continue
            // from them.
            if (cancelled) {

                if (listener != null)
                    listener.onCancelled();

                return;
            }

            // The old target is removed first so the part file can take its name.
            if (targetFile.exists()) {
                FileUtils.deleteQuietly(targetFile);
            }

            targetFile = new File(path);
            partFile.renameTo(targetFile);

            if (listener != null) {

                listener.onComplete(targetFile);

                if (timeStore != null)
                    timeStore.delete();
            }

        }
        catch (IOException e) {

            e.printStackTrace();

            if (listener != null)
                listener.onError(e);
        }
    }

    /**
     * All callbacks run on the download thread, so UI work in them needs its own hand-off to the
     * main thread.
     */
    public interface DownloadListener {

        public abstract void onCancelled();

        public abstract void onStart(long downloadSize);

        public abstract void onProgress(long downloaded, long total);

        public abstract void onComplete(File file);

        public abstract void onError(Exception ex);
    }

    /**
     * Keeps the server's last-modified time of a download next to the file.
     */
    private static class ModifiedTimeStore {

        private File markerFile;

        public ModifiedTimeStore(String filePath) {
            // Example: a target of /data/file.zip gets its marker at /data/file.zip.lm.
            markerFile = new File(filePath + ".lm");
        }

        public boolean matches(long lastModified) {
            return readSavedModified() == lastModified;
        }

        public void delete() {
            FileUtils.deleteQuietly(markerFile);
        }

        private Long readSavedModified() {
            Long modified;

            try {
                // Reads the whole marker as text and parses it as a long; a missing or unreadable
                // file yields 0.
                modified = Long.parseLong(FileUtils.readFileToString(markerFile));
            }
            catch (IOException e) {
                e.printStackTrace();
                modified = 0L;
            }

            return modified;
        }

        public void saveModified(long lastModified) {
            try {
                // Any old marker is removed, then the value is written as decimal text.
                String path = markerFile.getPath();
                delete();
                markerFile = new File(path);
                FileUtils.writeStringToFile(markerFile, String.valueOf(lastModified));
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
