package com.fendenia.ar.videoplayback;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The pictures embedded in audio contents (an MP3's cover art), kept once read.
 */
public class VideoTextures {

    private static final Map<String, Bitmap> cache = new HashMap<>();

    /** The embedded picture of the source's file, or else of its bundled asset; null when it has none. */
    public static synchronized Bitmap loadEmbeddedPicture(Context context, VideoSource source) {
        if (cache.containsKey(source.getPath())) {
            return cache.get(source.getPath());
        }
        Bitmap picture = null;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            if (new File(source.getPath()).isFile()) {
                retriever.setDataSource(source.getPath());
            } else {
                try (AssetFileDescriptor fd = context.getAssets().openFd(source.getAssetPath())) {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            byte[] data = retriever.getEmbeddedPicture();
            if (data != null) {
                picture = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            picture = null;
        }
        cache.put(source.getPath(), picture);
        return picture;
    }

    public static synchronized void clearCache() {
        cache.clear();
    }
}
