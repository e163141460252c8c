/*
 * Stands in for the DJI Mobile SDK class dji.sdk.base.BaseComponent, for tests and runs only.
 * A part of a product (flight controller, camera, gimbal, battery).
 */
package dji.sdk.base;

public abstract class BaseComponent {
    private volatile ComponentListener componentListener;

    public BaseComponent() {
    }

    /** Kept; the simulated components never change connectivity, so it is never called. */
    public void setComponentListener(ComponentListener listener) {
        this.componentListener = listener;
    }

    public interface ComponentListener {
        void onConnectivityChange(boolean isConnected);
    }
}
