package com.fendenia.ar.io;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * read file from following uris
 * <p/>
 * "file:///android_asset/xxx/yyy.exr"
 * "file://xxx/yyy.exr"
 * "asset://xxx/yyy.exr"
 */
public class AssetFiles {
    public static InputStream openStream(String from, Context context) throws IOException {
        Uri uri = Uri.parse(from);

        String scheme = uri.getScheme();
        InputStream stream;
        if ("file".equals(scheme)) {
            // This is checked on the raw string because the parsed path would keep a leading
            // "/android_asset/", while AssetManager expects a path relative to the assets root.
            if (from.startsWith("file:///android_asset/")) {
                stream = openAssetStream(from.substring("file:///android_asset/".length()), context);
            } else {
                stream = openFileStream(uri.getPath(), context);
            }
        } else if ("asset".equals(scheme)) {
            stream = openAssetStream(from.substring("asset://".length()), context);
        } else {
            throw new UnsupportedOperationException("input uri is not supported: " + scheme);
        }

        return stream;
    }

    /**
     * Extracts every entry of the archive at zipPath into the directory destDir, creating it if
     * missing; files written before a failure are left in place.
     */
    public static void unzip(Context context, String zipPath, String destDir) throws IOException {
        ZipInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new ZipInputStream(openStream(zipPath, context));
            ZipEntry entry;

            //create location directory
            File outDir = new File(destDir);
            if (!outDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outDir.mkdirs();
            }
            // This is resolved once, after the directory exists, so each entry's canonical path is
            // compared against the same fully resolved prefix.
            String outDirPath = outDir.getCanonicalPath();
            while ((entry = is.getNextEntry()) != null) {
                String name = entry.getName();
                String target = destDir + File.separator + name;
                // reject entries that would be written outside the target directory
                String targetPath = new File(target).getCanonicalPath();
                // The separator is appended so that a sibling such as "/data/out2" does not pass
                // as being inside "/data/out". An entry like "../x.txt" resolves outside and
                // aborts the whole extraction.
                if (!targetPath.equals(outDirPath) && !targetPath.startsWith(outDirPath + File.separator)) {
                    throw new IOException("zip entry outside target directory: " + name);
                }
                if (entry.isDirectory()) {
                    File dir = new File(target);
                    if (!dir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                    }
                    continue;
                }
                // An archive need not list a file's folders as entries of their own.
                //noinspection ResultOfMethodCallIgnored
                new File(target).getParentFile().mkdirs();
                // The stream is closed per entry, so the finally block only closes the last one
                // when copying fails midway.
                os = new FileOutputStream(target);
                // ZipInputStream reports end of stream at the end of the current entry, so only
                // this entry's bytes are copied.
                org.apache.commons.io.IOUtils.copy(is, os);
                os.close();
                is.closeEntry();
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * Returns true once the asset is written, and false after logging any IOException; it never
     * throws one.
     */
    public static boolean copyAsset(AssetManager assetManager,
                                    String fromAssetPath, String targetPath) {
        InputStream in = null;
        boolean copied = false;
        try {
            in = assetManager.open(fromAssetPath);
            File outFile = new File(targetPath);
            org.apache.commons.io.FileUtils.copyInputStreamToFile(in, outFile);
            copied = true;
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + fromAssetPath, e);
            copied = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
        return copied;
    }

    private static InputStream openFileStream(String absPath, Context context) throws IOException {
        return new BufferedInputStream(new FileInputStream(absPath), 8192);
    }

    private static InputStream openAssetStream(String relativeAssetPath, Context context) throws IOException {
        return context.getAssets().open(relativeAssetPath);
    }
}
