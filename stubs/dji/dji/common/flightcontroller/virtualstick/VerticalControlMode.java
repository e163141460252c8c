/*
 * Stands in for the DJI Mobile SDK enum dji.common.flightcontroller.virtualstick.VerticalControlMode, for tests and
 * runs only. Only the constant the app uses is kept.
 */
package dji.common.flightcontroller.virtualstick;

public enum VerticalControlMode {
    VELOCITY
}
