/*
 * Stands in for the DJI Mobile SDK class dji.sdk.gimbal.Gimbal, for tests and runs only. The
 * simulated aircraft (dji.sdk.products.Aircraft) turns it.
 */
package dji.sdk.gimbal;

import dji.common.gimbal.Rotation;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;

@SuppressWarnings("rawtypes")
public abstract class Gimbal extends BaseComponent {
    public Gimbal() {
    }

    public abstract void rotate(Rotation rotation, CommonCallbacks.CompletionCallback callback);
}
