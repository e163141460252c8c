/*
 * Stands in for the DJI Mobile SDK class dji.common.camera.SettingsDefinitions, for tests and runs only.
 * Only the shoot-photo mode the app sets is kept.
 */
package dji.common.camera;

public class SettingsDefinitions {
    public SettingsDefinitions() {
    }

    public enum ShootPhotoMode {
        SINGLE
    }
}
