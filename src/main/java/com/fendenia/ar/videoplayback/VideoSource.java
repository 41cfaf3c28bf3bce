package com.fendenia.ar.videoplayback;

import android.content.res.AssetFileDescriptor;

import com.fendenia.ar.service.GsonProvider;
import com.fendenia.core.AppContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One content's video: its file, the bundled asset it may come from, and where its playback stands.
 * It travels to FullscreenPlayback and back as the Gson "media" extra.
 */
public class VideoSource {

    private String path;
    private String assetPath;
    private String extension;
    /** The playback position (ms), and whether it was playing when that was saved. */
    private int position;
    private boolean loaded;

    public VideoSource(String path, String assetPath, String extension) {
        this.path = path;
        this.assetPath = assetPath;
        this.extension = extension;
    }

    /** Reads back a VideoSource written as the "media" extra. */
    public static VideoSource fromJson(String json) {
        return GsonProvider.getGson().fromJson(json, VideoSource.class);
    }

    public String getPath() {
        return path;
    }

    public String getAssetPath() {
        return assetPath;
    }

    /** True when its file is there, or its asset is bundled with the app. */
    public boolean isAvailable() {
        if (new File(path).isFile()) {
            return true;
        }
        try (InputStream in = AppContext.getContext().getAssets().open(assetPath)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** @throws IOException (FileNotFoundException) when the asset is not bundled or is compressed */
    public AssetFileDescriptor openAssetFd() throws IOException {
        return AppContext.getContext().getAssets().openFd(assetPath);
    }

    public boolean isMp3() {
        return "mp3".equalsIgnoreCase(extension);
    }

    public boolean isMp3OrAmr() {
        return isMp3() || "amr".equalsIgnoreCase(extension);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VideoSource && path.equals(((VideoSource) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
