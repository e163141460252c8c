/*
 * Stands in for the DJI Mobile SDK enum
 * dji.common.flightcontroller.virtualstick.FlightCoordinateSystem, for tests and runs only.
 * Only the constant the app uses is kept.
 */
package dji.common.flightcontroller.virtualstick;

public enum FlightCoordinateSystem {
    BODY
}
