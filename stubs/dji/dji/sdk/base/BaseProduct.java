/*
 * Stands in for the DJI Mobile SDK class dji.sdk.base.BaseProduct, for tests and runs only.
 * A connected DJI product; the one product made here is the simulated dji.sdk.products.Aircraft.
 */
package dji.sdk.base;

import dji.common.product.Model;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.sdkmanager.DJISDKManager;

public abstract class BaseProduct {
    // Stand-in only: what the product is made of, filled in by the subclass.
    protected Model model;
    protected volatile boolean connected;
    protected Camera camera;
    protected Gimbal gimbal;
    protected Battery battery;

    public BaseProduct(DJISDKManager.SDKManagerCallback callback) {
    }

    public Model getModel() {
        return model;
    }

    public boolean isConnected() {
        return connected;
    }

    public Camera getCamera() {
        return camera;
    }

    public Battery getBattery() {
        return battery;
    }

    public Gimbal getGimbal() {
        return gimbal;
    }

    /** Disconnects the product; the SDK manager calls it when it replaces or drops the product. */
    public void destroy() {
        connected = false;
    }

    /**
     * The SDK names a product's parts with these keys in SDKManagerCallback.onComponentChange. The
     * stand-in never changes a component, so it needs none of the constants.
     */
    public enum ComponentKey {
    }
}
