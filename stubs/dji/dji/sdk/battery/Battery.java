/*
 * Stands in for the DJI Mobile SDK class dji.sdk.battery.Battery, for tests and runs only. It keeps
 * the state callback; the simulated aircraft (dji.sdk.products.Aircraft) sends it the readings.
 */
package dji.sdk.battery;

import dji.common.battery.BatteryState;
import dji.sdk.base.BaseComponent;

public abstract class Battery extends BaseComponent {
    protected volatile BatteryState.Callback stateCallback;

    public Battery() {
    }

    public void setStateCallback(BatteryState.Callback callback) {
        this.stateCallback = callback;
    }
}
