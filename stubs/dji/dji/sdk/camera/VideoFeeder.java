/*
 * Stands in for the DJI Mobile SDK class dji.sdk.camera.VideoFeeder, for tests and runs only.
 * One primary feed that keeps its data listeners as a set. No frames come from the simulated
 * aircraft, so no listener is ever called.
 */
package dji.sdk.camera;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class VideoFeeder {
    private static VideoFeeder instance;

    protected VideoFeed primaryVideoFeed;

    protected VideoFeeder() {
    }

    public static synchronized VideoFeeder getInstance() {
        if (instance == null) {
            instance = new StandInVideoFeeder();
        }
        return instance;
    }

    public VideoFeed getPrimaryVideoFeed() {
        return primaryVideoFeed;
    }

    public interface VideoFeed {
        /** True when the listener was not there yet. */
        boolean addVideoDataListener(VideoDataListener listener);

        /** True when the listener was there. */
        boolean removeVideoDataListener(VideoDataListener listener);

        /** The listeners now added (a copy). Not called by the app; tests read it. */
        Set<VideoDataListener> getListeners();
    }

    public interface VideoDataListener {
        void onReceive(byte[] videoBuffer, int size);
    }

    private static final class StandInVideoFeeder extends VideoFeeder {
        StandInVideoFeeder() {
            primaryVideoFeed = new StandInVideoFeed();
        }
    }

    private static final class StandInVideoFeed implements VideoFeed {
        private final Set<VideoDataListener> listeners = new CopyOnWriteArraySet<>();

        @Override
        public boolean addVideoDataListener(VideoDataListener listener) {
            return listener != null && listeners.add(listener);
        }

        @Override
        public boolean removeVideoDataListener(VideoDataListener listener) {
            return listeners.remove(listener);
        }

        @Override
        public Set<VideoDataListener> getListeners() {
            return Collections.unmodifiableSet(new LinkedHashSet<>(listeners));
        }
    }
}
