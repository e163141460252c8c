/*
 * Stands in for the DJI Mobile SDK class dji.sdk.camera.Camera, for tests and runs only; the
 * simulated aircraft's camera. It records the shoot-photo mode and counts the photos it takes.
 */
package dji.sdk.camera;

import dji.common.camera.SettingsDefinitions;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class Camera extends BaseComponent {
    // Stand-in only: what the camera was told, read by the simulated aircraft.
    protected volatile SettingsDefinitions.ShootPhotoMode shootPhotoMode;
    protected final AtomicInteger photosTaken = new AtomicInteger();

    public Camera() {
    }

    public void setShootPhotoMode(SettingsDefinitions.ShootPhotoMode mode,
                                  CommonCallbacks.CompletionCallback callback) {
        this.shootPhotoMode = mode;
        if (callback != null) {
            callback.onResult(null);
        }
    }

    public void startShootPhoto(CommonCallbacks.CompletionCallback callback) {
        photosTaken.incrementAndGet();
        if (callback != null) {
            callback.onResult(null);
        }
    }
}
