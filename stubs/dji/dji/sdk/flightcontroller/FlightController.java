/*
 * Stands in for the DJI Mobile SDK class dji.sdk.flightcontroller.FlightController, for tests and
 * runs only. The virtual-stick mode setters record into the fields below (as the SDK's do); the
 * abstract commands are flown by the simulated aircraft (dji.sdk.products.Aircraft).
 */
package dji.sdk.flightcontroller;

import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;

/**
 * Keeps the four virtual-stick mode settings and the advanced-mode flag in volatile fields, so a
 * subclass on any thread reads whatever was set last. Every command is left abstract. getState
 * returns currentState as stored, and this class never assigns it.
 */
@SuppressWarnings("rawtypes")
public abstract class FlightController extends BaseComponent {
    protected volatile FlightControllerState currentState;
    protected volatile VerticalControlMode verticalControlMode;
    protected volatile RollPitchControlMode rollPitchControlMode;
    protected volatile YawControlMode yawControlMode;
    protected volatile boolean virtualStickAdvancedModeEnabled;
    protected volatile FlightCoordinateSystem rollPitchCoordinateSystem;

    public FlightController() {
    }

    public FlightControllerState getState() {
        return currentState;
    }

    public void setVerticalControlMode(VerticalControlMode mode) {
        this.verticalControlMode = mode;
    }

    public void setRollPitchControlMode(RollPitchControlMode mode) {
        this.rollPitchControlMode = mode;
    }

    public void setYawControlMode(YawControlMode mode) {
        this.yawControlMode = mode;
    }

    public void setRollPitchCoordinateSystem(FlightCoordinateSystem system) {
        this.rollPitchCoordinateSystem = system;
    }

    public void setVirtualStickAdvancedModeEnabled(boolean enabled) {
        this.virtualStickAdvancedModeEnabled = enabled;
    }

    public abstract void setConnectionFailSafeBehavior(ConnectionFailSafeBehavior behavior,
                                                       CommonCallbacks.CompletionCallback callback);

    public abstract void startTakeoff(CommonCallbacks.CompletionCallback callback);

    public abstract void startGoHome(CommonCallbacks.CompletionCallback callback);

    public abstract void setGoHomeHeightInMeters(int height, CommonCallbacks.CompletionCallback callback);

    public abstract boolean isVirtualStickControlModeAvailable();

    public abstract void sendVirtualStickFlightControlData(FlightControlData data,
                                                           CommonCallbacks.CompletionCallback callback);

    public abstract void setVirtualStickModeEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback);

    public abstract void setSmartReturnToHomeEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback);

    public abstract void confirmSmartReturnToHomeRequest(boolean confirmed,
                                                         CommonCallbacks.CompletionCallback callback);
}
