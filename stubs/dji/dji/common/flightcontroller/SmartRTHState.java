/*
 * Stands in for the DJI Mobile SDK enum dji.common.flightcontroller.SmartRTHState, for tests and
 * runs only. IDLE: no request; COUNTING_DOWN: the aircraft asks to return home (low battery).
 */
package dji.common.flightcontroller;

public enum SmartRTHState {
    IDLE,
    COUNTING_DOWN
}
