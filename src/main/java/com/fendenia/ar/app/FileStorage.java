/*
 * Resolves directories for app files and creates them when they do not exist. getStorageDir
 * prefers the app-specific external files directory and falls back to the internal files
 * directory. This happens when external storage returns null or the directory cannot be created.
 * getDownloadDir uses that choice for the standard downloads subfolder and places a .nomedia
 * marker in it.
 */
package com.fendenia.ar.app;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileStorage {
    public static File getInternalDir(Context context) {
        // Passing null selects the files directory itself.
        return getInternalSubDir(context, null);
    }

    public static File getInternalSubDir(Context context, String name) {
        File path = context.getFilesDir();
        // When org.apache.commons.lang3.StringUtils.isBlank(name) is true, the files directory itself is returned.
        if (!org.apache.commons.lang3.StringUtils.isBlank(name))
            path = new File(path.getAbsolutePath() + File.separator + name);
        // The result of mkdirs is ignored, so the path is returned even if creation failed.
        if (path != null && !path.exists())
            path.mkdirs();
        return path;
    }

    public static File getExternalSubDir(Context context, String name) {
        // Returns null when external storage is not available, which getStorageDir checks.
        File path = context.getExternalFilesDir(name);
        if (path != null && !path.exists())
            path.mkdirs();
        return path;
    }

    public static File getStorageDir(Context context, String name) {
        File path = getExternalSubDir(context, name);
        // Example: with no external storage, path is null, and the internal files/<name> folder is
        // used instead.
        if (path == null || !path.exists())
            path = getInternalSubDir(context, name);
        return path;
    }

    public static File getDownloadDir(Context context) {
        File path = getStorageDir(context, Environment.DIRECTORY_DOWNLOADS);
        if (path != null) {
            if (!path.exists())
                path.mkdirs();
            createNoMediaFile(path);
        }
        return path;
    }

    // Prevent showing downloaded files by media scanner
    private static void createNoMediaFile(File directory) {
        // A failed creation is ignored, so the directory still works without the marker.
        File noMedia = new File(directory.getAbsolutePath() + File.separator + ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
