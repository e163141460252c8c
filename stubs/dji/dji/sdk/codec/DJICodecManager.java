/*
 * Stands in for the DJI Mobile SDK class dji.sdk.codec.DJICodecManager (the video decoder and
 * renderer), for tests and runs only. It decodes and renders nothing: it counts the bytes it is
 * given and records being cleaned and destroyed.
 */
package dji.sdk.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;

import java.util.concurrent.atomic.AtomicLong;

public class DJICodecManager {
    private final AtomicLong bytesReceived = new AtomicLong();
    private volatile boolean surfaceCleaned;
    private volatile boolean codecDestroyed;

    public DJICodecManager(Context context, SurfaceTexture surface, int width, int height) {
    }

    public void sendDataToDecoder(byte[] videoBuffer, int size) {
        if (!codecDestroyed && videoBuffer != null && size > 0) {
            bytesReceived.addAndGet(Math.min(size, videoBuffer.length));
        }
    }

    public void cleanSurface() {
        surfaceCleaned = true;
    }

    public void destroyCodec() {
        codecDestroyed = true;
    }

    // --- Stand-in only (for tests) ---

    /** Bytes given to sendDataToDecoder before the codec was destroyed. */
    public long getBytesReceived() {
        return bytesReceived.get();
    }

    /** Whether cleanSurface was called. */
    public boolean isSurfaceCleaned() {
        return surfaceCleaned;
    }

    /** Whether destroyCodec was called. */
    public boolean isCodecDestroyed() {
        return codecDestroyed;
    }
}
