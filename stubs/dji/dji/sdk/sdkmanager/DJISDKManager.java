/*
 * Stands in for the DJI Mobile SDK class dji.sdk.sdkmanager.DJISDKManager, for tests and runs only;
 * its product is the simulated aircraft (dji.sdk.products.Aircraft).
 *
 * Registration is DJI's licence check of the app key against DJI's server. It is never passed here
 * and no key is made: registerApp always answers with a refusal. Tests and runs that fly start
 * "behind" the check, as the app does once registered: they call startConnectionToProduct, which
 * works whether or not registerApp was called.
 */
package dji.sdk.sdkmanager;

import android.content.Context;

import dji.common.error.DJIError;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;
import dji.sdk.products.Aircraft;

public class DJISDKManager {
    private static DJISDKManager instance;

    private volatile SDKManagerCallback callback;
    private volatile Aircraft product;

    private DJISDKManager() {
    }

    public static synchronized DJISDKManager getInstance() {
        if (instance == null) {
            instance = new DJISDKManager();
        }
        return instance;
    }

    /** Keeps the callback and answers onRegister with a refusal, on the calling thread. */
    public void registerApp(Context context, SDKManagerCallback callback) {
        this.callback = callback;
        if (callback != null) {
            callback.onRegister(new RegistrationRefused());
        }
    }

    /** The connected aircraft, or null. */
    public BaseProduct getProduct() {
        Aircraft aircraft = product;
        return aircraft != null && aircraft.isConnected() ? aircraft : null;
    }

    /**
     * Powers on a fresh simulated aircraft (its start state is read from the system properties now,
     * see Aircraft), connects it in place of any earlier one and tells the kept callback, if any,
     * onProductConnect.
     */
    public boolean startConnectionToProduct() {
        Aircraft aircraft;
        synchronized (this) {
            Aircraft old = product;
            if (old != null) {
                old.destroy();
            }
            aircraft = new Aircraft(callback);
            product = aircraft;
        }
        SDKManagerCallback cb = callback;
        if (cb != null) {
            cb.onProductConnect(aircraft);
        }
        return true;
    }

    public interface SDKManagerCallback {
        void onRegister(DJIError error);

        void onProductDisconnect();

        void onProductConnect(BaseProduct product);

        void onProductChanged(BaseProduct product);

        void onComponentChange(BaseProduct.ComponentKey key, BaseComponent oldComponent, BaseComponent newComponent);

        void onInitProcess(DJISDKInitEvent event, int totalProcess);

        void onDatabaseDownloadProgress(long current, long total);
    }

    /** The answer registerApp always gives. */
    private static final class RegistrationRefused extends DJIError {
        RegistrationRefused() {
            super("App registration refused: no valid DJI app key (DJI's licence check is not passed"
                + " by this stand-in for the DJI SDK)");
        }
    }
}
