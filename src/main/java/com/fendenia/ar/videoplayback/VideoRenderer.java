package com.fendenia.ar.videoplayback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.SystemClock;

import com.fendenia.ar.service.PacketManager;
import com.fendenia.ar.service.packet.PacketContent;
import com.vuforia.State;
import com.vuforia.Vec3F;

import java.util.Arrays;

import de.greenrobot.event.EventBus;

/**
 * Renders the AR screen's camera frames. Each frame the targets in view become content indices:
 * targetIndices lists them (-1 in free slots), translations holds where each content shows (its
 * slot's centre on the screen, zero out of view), a RenderEvent with the time its target came into
 * view goes out on the EventBus until its video has been played in this sighting, and the page
 * shows the placeholder while its video does not play.
 */
public class VideoRenderer {

    public boolean renderingEnabled = false;
    public Vec3F[] translations;
    public int[] targetIndices;

    private final PacketManager packetManager;
    private final VuforiaSession session;
    private final VideoPlayer[] players;
    private final long[] firstSeen;

    public VideoRenderer(PacketManager packetManager, VuforiaSession session) {
        this.packetManager = packetManager;
        this.session = session;
        int count = packetManager.getContentCount();
        players = new VideoPlayer[count];
        firstSeen = new long[count];
        targetIndices = new int[count];
        translations = new Vec3F[count];
        for (int i = 0; i < count; i++) {
            translations[i] = new Vec3F();
        }
    }

    public void setPlayer(int index, VideoPlayer player) {
        players[index] = player;
    }

    /** Loads the content's video into its player; in3D is unused: VideoPlayer plays full screen. */
    public void setVideoState(int index, VideoSource source, boolean in3D) {
        players[index].load(source);
    }

    /** A tap on the surface hits each content whose target is in view. */
    public boolean hitTest(int index, float x, float y) {
        if (x < 0 || y < 0 || x >= session.screenWidth || y >= session.screenHeight) {
            return false;
        }
        for (int tracked : targetIndices) {
            if (tracked == index) {
                return true;
            }
        }
        return false;
    }

    /** One frame; canvas is null when the surface can't be drawn on. */
    public void renderFrame(Canvas canvas) {
        State state = session.update();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        boolean[] inView = new boolean[players.length];
        Arrays.fill(targetIndices, -1);
        int slot = 0;
        for (int i = 0; i < state.getNumTrackables(); i++) {
            PacketContent content = packetManager.findContentByTargetName(state.getTrackable(i).getName());
            int index = content == null ? -1 : packetManager.getContents().indexOf(content);
            if (index < 0 || inView[index]) {
                continue;
            }
            inView[index] = true;
            targetIndices[slot] = index;
            float x = (slot++ + 0.5f) * session.screenWidth / state.getNumTrackables();
            float y = session.screenHeight / 2f;
            translations[index].setData(new float[]{x, y, 0f});
            if (firstSeen[index] == 0) {
                firstSeen[index] = SystemClock.uptimeMillis();
            }
            Bitmap placeholder = PlaceholderTexture.forState(players[index].getState());
            if (canvas != null && placeholder != null) {
                canvas.drawBitmap(placeholder, x - placeholder.getWidth() / 2f, y - placeholder.getHeight() / 2f, null);
            }
            if (players[index].playedAt < firstSeen[index]) {
                EventBus.getDefault().post(new RenderEvent(index, firstSeen[index]));
            }
        }
        for (int i = 0; i < players.length; i++) {
            if (!inView[i]) {
                firstSeen[i] = 0;
                translations[i].setData(new float[3]);
            }
        }
    }

    /** A content's target is in view since the time given (SystemClock.uptimeMillis). */
    public static class RenderEvent {
        private final int index;
        private final long timestamp;

        public RenderEvent(int index, long timestamp) {
            this.index = index;
            this.timestamp = timestamp;
        }

        public int getIndex() {
            return index;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
